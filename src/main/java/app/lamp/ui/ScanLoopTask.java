package app.lamp.ui;

final class ScanLoopTask implements Runnable {

    final MultiLampFragment owner;

    ScanLoopTask(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.stopConnectTimeout();
        // A lamp that is in neither state 80 nor 21 when this runs is disconnected and marked 21.
        if ((this.owner.connectingLamp.state != 80) && (this.owner.connectingLamp.state != 21)) {
            this.owner.service.disconnect(this.owner.connectingLamp.address);
            this.owner.connectingLamp.state = 21;
        }
        this.owner.updateLampList();
        // While fewer lamps are finished than the total, it connects the next lamp, or rescans if
        // the pending, finished and found counts cover the total. Otherwise it calls access$8100.
        if (this.owner.finishedCount < this.owner.totalLamps) {
            if (this.owner.reconnectOnDrop) {
                this.owner.connectNext();
            } else if (this.owner.pendingLamps + this.owner.finishedCount + this.owner.foundLamps >= this.owner.totalLamps) {
                MultiLampFragment.access$5300(this.owner);
                this.owner.scanForConnect = true;
                MultiLampFragment.access$7400(this.owner, true);
            } else {
                MultiLampFragment.access$8100(this.owner, true);
            }
            return;
        }
        // Once every lamp is finished, reconnectOnDrop is cleared.
        if (this.owner.reconnectOnDrop) {
            this.owner.reconnectOnDrop = false;
        }
    }
}
