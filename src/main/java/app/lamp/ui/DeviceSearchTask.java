package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 对列表中状态为 7 且尚未尝试过的灯发起一次连接。
 */
public final class DeviceSearchTask implements Runnable {

    final RQ_LampSingle4 lamp;

    public DeviceSearchTask(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        // connecting starts false and becomes true only when a connect starts, so it records whether
        // this pass found a lamp.
        RQ_LampSingle4.setConnecting(lamp, false);

        for (int i = 0; i < AppState.lamps.size(); i++) {
            if (AppState.lamps.get(i).state == 7) {
                RQ_LampSingle4.setSelectedLamp(lamp, AppState.lamps.get(i));
                // Each lamp gets one attempt; lamps already tried are skipped.
                if (RQ_LampSingle4.getSelectedLamp(lamp).retryCount <= 0) {
                    RQ_LampSingle4.getSelectedLamp(lamp).retryCount++;
                    RQ_LampSingle4.setFound(lamp, true);
                    RQ_LampSingle4.setConnectIndex(lamp, i);
                    RQ_LampSingle4.setConnecting(lamp, true);
                    // The timer is armed before connect is called.
                    RQ_LampSingle4.armBleTimer(lamp);

                    RQ_LampSingle4.getService(lamp).connect(RQ_LampSingle4.getSelectedLamp(lamp).mac);
                    // Only one connect is started per run.
                    break;
                }
            }
        }
        // If there is no candidate, rescanning is cleared and the timer stopped.
        if (!RQ_LampSingle4.isConnecting(lamp)) {
            RQ_LampSingle4.setRescanning(lamp, false);
            RQ_LampSingle4.stopBleTimer(lamp);
        }
    }
}
