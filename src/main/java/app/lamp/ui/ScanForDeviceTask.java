package app.lamp.ui;

/**
 * 对列表中状态为 7 且尚未尝试过的灯发起一次连接。
 */
final class ScanForDeviceTask implements Runnable {

    final LampSingleFragment2 owner;

    ScanForDeviceTask(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // reconnectOnDrop also records whether this pass started a connect.
        owner.reconnectOnDrop = false;
        for (int i = 0; i < AppState.lamps.size(); i++) {
            if (AppState.lamps.get(i).state == 7) {
                owner.targetLamp = AppState.lamps.get(i);
                // Each lamp gets one attempt per pass, and the screen-off handler resets
                // retryCount to 0.
                if (owner.targetLamp.retryCount <= 0) {
                    owner.targetLamp.retryCount++;
                    owner.hasTarget = true;
                    owner.currentIndex = i;
                    owner.reconnectOnDrop = true;
                    owner.startWaitTimer();
                    owner.service.connect(owner.targetLamp.mac);
                    // Only one lamp connects per run, and later runs pick the next one.
                    break;
                }
            }
        }
        // If no eligible lamp was found, the rescan request is cleared and the timer cancelled.
        if (!owner.reconnectOnDrop) {
            owner.rescanRequested = false;
            owner.cancelWaitTimer();
        }
    }
}
