package app.lamp.ui;

final class FindLampTask2 implements Runnable {
    final LampSingleFragment owner;

    FindLampTask2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        // reconnectOnDrop also records here whether a connect was started in this pass.
        this.owner.reconnectOnDrop = false;
        int index = 0;
        // Connect to the first lamp with status 7 that has not been tried yet
        while (true) {
            if (index >= AppState.lamps.size()) {
                break;
            }
            if (((LampInfo) AppState.lamps.get(index)).state == 7) {
                this.owner.targetLamp = (LampInfo) AppState.lamps.get(index);
                // Each status-7 lamp is tried once, since retryCount stays above 0 until reset, as
                // on screen off. Example: statuses [7 tried, 7 untried] pick index 1.
                if (this.owner.targetLamp.retryCount <= 0) {
                    this.owner.targetLamp.retryCount++;
                    this.owner.lampPending = true;
                    this.owner.currentIndex = index;
                    this.owner.reconnectOnDrop = true;
                    // The wait timer starts before connect, so it covers the whole connect
                    // attempt.
                    this.owner.startWaitTimer();
                    this.owner.bleService.connect(this.owner.targetLamp.mac);
                    break;
                }
                index++;
            } else {
                index++;
            }
        }
        // With no candidate, the timer stops and scanning is not restarted.
        if (!this.owner.reconnectOnDrop) {
            this.owner.restartScan = false;
            this.owner.stopWaitTimer();
        }
    }
}
