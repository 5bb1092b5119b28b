/*
 * Runs one step of the RQ_LampTime connect sequence through its static accessors. It disarms the
 * timeout, disconnects the selected lamp unless its state is 80 or 21 and marks it 21, then
 * recounts lamp states. If every lamp is done, connecting is cleared. While connecting, a found
 * lamp is connected next. If pending, done and discovered lamps together reach the lamp count, a
 * fresh scan starts. Otherwise the next lamp is scanned.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampTime;

public final class ConnectRunnable implements Runnable {
    final RQ_LampTime time;

    public ConnectRunnable(RQ_LampTime time) {
        super();
        this.time = time;
    }

    public final void run() {
        RQ_LampTime.disarmTimeoutOf(time);
        if(RQ_LampTime.getSelectedLamp(time).state != 80 && RQ_LampTime.getSelectedLamp(time).state != 21) {
            RQ_LampTime.getBleService(time).disconnect(RQ_LampTime.getSelectedLamp(time).mac);
            RQ_LampTime.getSelectedLamp(time).state = 21;
        }
        RQ_LampTime.countLampStatesOf(time);
        if(RQ_LampTime.getDoneCount(time) >= RQ_LampTime.getLampCount(time)) {
            if(RQ_LampTime.isConnecting(time)) {
                RQ_LampTime.setConnecting(time, false);
            }
        } else if(RQ_LampTime.isConnecting(time)) {
            RQ_LampTime.connectFoundLampOf(time);
        } else if(RQ_LampTime.getPendingCount(time) + RQ_LampTime.getDoneCount(time) + RQ_LampTime.getDiscoveredCount(time) >= RQ_LampTime.getLampCount(time)) {
            // Retries are reset before the retry scan is enabled, so that scan counts its attempts
            // from zero.
            RQ_LampTime.resetScanRetries(time);
            RQ_LampTime.setRetryScan(time, true);
            RQ_LampTime.setScanningOf(time, true);
        } else {
            RQ_LampTime.scanNextOf(time, true);
        }
    }
}
