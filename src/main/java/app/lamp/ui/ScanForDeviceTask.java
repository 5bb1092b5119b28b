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
        // showFailure doubles as the flag for whether this pass started a connect.
        owner.showFailure = false;
        for (int i = 0; i < AppState.lamps.size(); i++) {
            if (((LampDevice) AppState.lamps.get(i)).status == 7) {
                owner.targetLamp = (LampDevice) AppState.lamps.get(i);
                // Each lamp gets one attempt per pass, and the screen-off handler resets
                // connectAttempts to 0.
                if (owner.targetLamp.connectAttempts <= 0) {
                    owner.targetLamp.connectAttempts++;
                    owner.hasTarget = true;
                    owner.currentIndex = i;
                    owner.showFailure = true;
                    owner.startSaveTimer();
                    owner.service.connect(owner.targetLamp.address);
                    // Only one lamp connects per run, and later runs pick the next one.
                    break;
                }
            }
        }
        // If no eligible lamp was found, the rescan request is cleared and the timer cancelled.
        if (!owner.showFailure) {
            owner.rescanRequested = false;
            owner.cancelSaveTimer();
        }
    }
}
