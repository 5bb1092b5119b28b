/*
 * Picks the next lamp to connect. It takes the first lamp in AppState.lamps whose state is 7 and
 * whose retry count is 0, raises that count, starts the wait timer and connects. reconnectOnDrop
 * doubles as the found flag: if no lamp qualifies, scanning for connect is switched off and the
 * wait timer is cancelled. connectingLamp is left on the last state-7 lamp seen, even when that
 * lamp was skipped.
 */
package app.lamp.ui;

final class FindLampTask implements Runnable {

    final LampControlFragment owner;

    FindLampTask(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.reconnectOnDrop = false;
        for (int i = 0; i < AppState.lamps.size(); ++i) {
            if (((LampInfo) AppState.lamps.get(i)).state != 7) {
                continue;
            }
            this.owner.connectingLamp = ((LampInfo) AppState.lamps.get(i));
            if (this.owner.connectingLamp.retryCount > 0) {
                continue;
            }
            this.owner.connectingLamp.retryCount += 1;
            this.owner.connectPending = true;
            this.owner.foundIndex = i;
            this.owner.reconnectOnDrop = true;
            this.owner.startWaitTimer();
            this.owner.service.connect(this.owner.connectingLamp.mac);
            break;
        }
        if (!this.owner.reconnectOnDrop) {
            this.owner.scanForConnect = false;
            this.owner.cancelWaitTimer();
        }
    }
}
