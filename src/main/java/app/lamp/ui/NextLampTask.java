package app.lamp.ui;

final class NextLampTask implements Runnable {
    final LampSingleFragment owner;

    NextLampTask(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        // Ends a connect attempt. A target lamp at neither status 80 nor 21 is disconnected and
        // set to 21.
        this.owner.stopWaitTimer();
        if (this.owner.targetLamp.status != 80 && this.owner.targetLamp.status != 21) {
            this.owner.bleService.disconnect(this.owner.targetLamp.key);
            this.owner.targetLamp.status = 21;
        }
        this.owner.countLamps();
        if (this.owner.connectedCount < this.owner.totalCount) {
            if (this.owner.rescanOnDrop) {
                this.owner.refreshUi();
                return;
            } else if (this.owner.idleCount + this.owner.connectedCount + this.owner.foundCount >= this.owner.totalCount) {
                LampSingleFragment.access$5100(this.owner);
                this.owner.restartScan = true;
                LampSingleFragment.access$7200(this.owner, true);
                return;
            } else {
                LampSingleFragment.access$7800(this.owner, true);
                return;
            }
        }
        if (this.owner.rescanOnDrop) {
            this.owner.rescanOnDrop = false;
        }
    }
}
