/*
 * Starts a reconnect for one lamp. It searches AppState.lamps for the first lamp in state 7 whose
 * retryCount is still 0 or less and counts the attempt. It then records that lamp as focusedLamp
 * and lampPosition, starts the wait timer and asks the service to connect. refreshPending ends up
 * true only if such a connect was started.
 */
package app.lamp.ui;

final class FindLampRunnable implements Runnable {
    final LampSingleFragment3 owner;

    FindLampRunnable(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void run() {
        owner.refreshPending = false;
        int i = 0;
        do {
            if(i >= AppState.lamps.size()) {
                break;
            }
            if(AppState.lamps.get(i).state == 7) {
                // focusedLamp changes for every state-7 lamp examined, so when none qualifies it
                // is left on the last one seen.
                owner.focusedLamp = AppState.lamps.get(i);
                if(owner.focusedLamp.retryCount <= 0) {
                    owner.focusedLamp.retryCount++;
                    owner.lampFound = true;
                    owner.lampPosition = i;
                    owner.refreshPending = true;
                    owner.startWaitTimer();
                    owner.service.connect(owner.focusedLamp.mac);
                    break;
                }
            }
            i++;
        } while (true);
        // No untried lamp was left, so reconnect mode ends and the wait timer stops.
        if(!owner.refreshPending) {
            owner.reconnecting = false;
            owner.cancelWaitTimer();
        }
    }
}
