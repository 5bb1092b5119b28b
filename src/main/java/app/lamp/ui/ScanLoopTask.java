package app.lamp.ui;

final class ScanLoopTask implements Runnable {

    final LampControlFragment owner;

    ScanLoopTask(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.cancelWaitTimer();
        // A lamp that is in neither state 80 nor 21 when this runs is disconnected and marked 21.
        if ((this.owner.connectingLamp.state != 80) && (this.owner.connectingLamp.state != 21)) {
            this.owner.service.disconnect(this.owner.connectingLamp.mac);
            this.owner.connectingLamp.state = 21;
        }
        this.owner.countLamps();
        // While fewer lamps are finished than the total, it connects the next lamp, or rescans if
        // the pending, finished and found counts cover the total. Otherwise it connects from the list.
        if (this.owner.finishedCount < this.owner.totalLamps) {
            if (this.owner.reconnectOnDrop) {
                this.owner.connectNext();
            } else if (this.owner.pendingLamps + this.owner.finishedCount + this.owner.foundLamps >= this.owner.totalLamps) {
                this.owner.scanRetries = 0;
                this.owner.scanForConnect = true;
                this.owner.scanDevices(true);
            } else {
                this.owner.connectFromList(true);
            }
            return;
        }
        // Once every lamp is finished, reconnectOnDrop is cleared.
        if (this.owner.reconnectOnDrop) {
            this.owner.reconnectOnDrop = false;
        }
    }
}
