/*
 * Ends a scan on RQ_LampSingle4 and refreshes its counts. When no lamp was found, it shows the
 * not-found toast and drops the progress dialog.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 扫描结束后检查是否找到设备，未找到时提示并关闭进度框。
 */
public final class LampScanNotFoundTask implements Runnable {

    final RQ_LampSingle4 lamp;

    public LampScanNotFoundTask(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        // The stop call is skipped when the scan has already ended.
        if (RQ_LampSingle4.isScanning(lamp)) {
            RQ_LampSingle4.setScanningOf(lamp, false);
        }
        RQ_LampSingle4.refreshCounts(lamp);
        if (RQ_LampSingle4.getFoundCount(lamp) == 0) {
            AppState.showToast(lamp.getActivity(), com.normevo.ble.lamp.R.string.toast_device_allnotfind);
            // Dismissing and clearing the reference together means a second run finds null and
            // does not dismiss again.
            if (RQ_LampSingle4.getProgressDialog(lamp) != null) {
                RQ_LampSingle4.getProgressDialog(lamp).dismiss();
                RQ_LampSingle4.clearProgressDialog(lamp);
            }
        }
    }
}
