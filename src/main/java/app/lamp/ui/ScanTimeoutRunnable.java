/*
 * Handles a scan timeout for RQ_LampTime: it stops the scan if it is still running and recounts
 * lamp states. If no lamp was discovered, it shows the not-found toast.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampTime;

public final class ScanTimeoutRunnable implements Runnable {
    final RQ_LampTime time;

    public ScanTimeoutRunnable(RQ_LampTime time) {
        super();
        this.time = time;
    }

    public final void run() {
        if(RQ_LampTime.isScanning(time)) {
            RQ_LampTime.setScanningOf(time, false);
        }
        RQ_LampTime.countLampStatesOf(time);
        if(RQ_LampTime.getDiscoveredCount(time) == 0) {
            AppState.showToast(time.getActivity(), R.string.toast_device_allnotfind);
        }
    }
}
