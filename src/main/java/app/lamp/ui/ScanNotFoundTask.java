/*
 * Stops any active scan on LampSingleFragment2, recounts lamps, and reports that no device was
 * found when pendingCount is zero.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;

/**
 * 扫描结束后检查是否找到设备，未找到时提示并关闭进度框。
 */
final class ScanNotFoundTask implements Runnable {

    final LampSingleFragment2 owner;

    ScanNotFoundTask(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.scanning) {
            owner.setScanning(false);
        }
        owner.countLamps();
        // Only a zero pendingCount shows the toast; with even 1 pending lamp the dialog stays
        // open.
        if (owner.pendingCount == 0) {
            AppState.showToast(owner.getActivity(), R.string.toast_device_allnotfind);
            if (owner.progressDialog != null) {
                // Clearing the reference after dismissing means a second run skips the dismiss.
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
        }
    }
}
