/*
 * Does the same timeout handling for RQ_LampSingle4 through its static accessors. It stops the BLE
 * timer and disconnects the selected lamp unless its state is 80 or 21, then refreshes counts.
 * While lamps remain offline it connects a found lamp, rescans, or continues with connectFrom.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 连接超时后断开目标灯并继续处理剩余的灯。
 */
public final class ConnectRetryTask2 implements Runnable {

    final RQ_LampSingle4 lamp;

    public ConnectRetryTask2(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        RQ_LampSingle4.stopBleTimer(lamp);
        // Any state other than 80 or 21 is disconnected and then overwritten with 21, the code the
        // disconnect broadcast posts.
        if (RQ_LampSingle4.getSelectedLamp(lamp).state != 80 && RQ_LampSingle4.getSelectedLamp(lamp).state != 21) {
            RQ_LampSingle4.getService(lamp).disconnect(RQ_LampSingle4.getSelectedLamp(lamp).mac);
            RQ_LampSingle4.getSelectedLamp(lamp).state = 21;
        }
        RQ_LampSingle4.refreshCounts(lamp);
        if (RQ_LampSingle4.getOnlineCount(lamp) < RQ_LampSingle4.getListSize(lamp)) {
            // While the connecting flag is set, the next found lamp is connected before any rescan
            // is considered.
            if (RQ_LampSingle4.isConnecting(lamp)) {
                RQ_LampSingle4.connectFoundLampOf(lamp);
            } else if (RQ_LampSingle4.getOfflineCount(lamp) + RQ_LampSingle4.getOnlineCount(lamp) + RQ_LampSingle4.getFoundCount(lamp) >= RQ_LampSingle4.getListSize(lamp)) {
                RQ_LampSingle4.resetScanRetries(lamp);
                RQ_LampSingle4.setRescanning(lamp, true);
                RQ_LampSingle4.setScanningOf(lamp, true);
            } else {
                RQ_LampSingle4.connectFrom(lamp, true);
            }
        } else if (RQ_LampSingle4.isConnecting(lamp)) {
            // With every lamp online, the connecting flag from the finished pass is cleared.
            RQ_LampSingle4.setConnecting(lamp, false);
        }
    }
}
