/*
 * Runs one connect step on the fragment, with the same logic as ConnectRunnable. After cancelling
 * the wait timer, it drops the focused lamp to state 21 unless it is already 80 or 21. It then
 * recounts the lamps and chooses the next action from the counts.
 */
package app.lamp.ui;

final class ConnectStepRunnable implements Runnable {
    final LampSingleFragment3 owner;

    ConnectStepRunnable(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void run() {
        owner.cancelWaitTimer();
        if(owner.focusedLamp.state != 80 && owner.focusedLamp.state != 21) {
            owner.service.disconnect(owner.focusedLamp.mac);
            owner.focusedLamp.state = 21;
        }
        owner.countLamps();
        if(owner.connectedCount >= owner.totalLamps) {
            if(owner.refreshPending) {
                owner.refreshPending = false;
            }
        } else if(owner.refreshPending) {
            owner.connectFoundLamp();
        } else if(owner.readyCount + owner.connectedCount + owner.foundCount >= owner.totalLamps) {
            owner.scanAttempts = 0;
            owner.reconnecting = true;
            owner.setScanning(true);
        } else {
            owner.connectNext(true);
        }
    }
}
