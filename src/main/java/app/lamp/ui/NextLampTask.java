/*
 * Runnable that ends a connect wait on LampSingleFragment. It stops the wait timer, disconnects
 * the target lamp and marks it 21 unless it already reached 80 or 21, then recounts the lamps.
 * When fewer lamps are connected than the total, it picks the next step in this order:
 * connectFoundLamp if reconnectOnDrop is set, a fresh scan if counts allow, otherwise
 * connectNext(true). When all lamps are connected, it clears reconnectOnDrop.
 */
package app.lamp.ui;

final class NextLampTask implements Runnable {
    final LampSingleFragment owner;

    NextLampTask(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        this.owner.stopWaitTimer();
        if (this.owner.targetLamp.state != 80 && this.owner.targetLamp.state != 21) {
            this.owner.bleService.disconnect(this.owner.targetLamp.mac);
            this.owner.targetLamp.state = 21;
        }
        this.owner.countLamps();
        if (this.owner.connectedCount < this.owner.totalCount) {
            if (this.owner.reconnectOnDrop) {
                this.owner.connectFoundLamp();
                return;
            } else if (this.owner.idleCount + this.owner.connectedCount + this.owner.foundCount >= this.owner.totalCount) {
                this.owner.scanAttempts = 0;
                this.owner.restartScan = true;
                this.owner.setScanning(true);
                return;
            } else {
                this.owner.connectNext(true);
                return;
            }
        }
        if (this.owner.reconnectOnDrop) {
            this.owner.reconnectOnDrop = false;
        }
    }
}
