package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class ScanTimeoutTask implements Runnable {
    final LampSingleFragment owner;

    ScanTimeoutTask(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        // Stops a scan that is still running when this fires.
        if (this.owner.scanning) {
            this.owner.setScanning(false);
        }
        this.owner.countLamps();
        // With no lamp found, a toast is shown. The dialog is dismissed, and the dialog field
        // cleared, only when a dialog exists.
        if (this.owner.foundCount == 0) {
            AppState.showToast(this.owner.getActivity(), R.string.toast_device_allnotfind);
            if (this.owner.progressDialog != null) {
                this.owner.progressDialog.dismiss();
                this.owner.progressDialog = null;
            }
        }
    }
}
