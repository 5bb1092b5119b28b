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
            LampSingleFragment.access$7200(this.owner, false);
        }
        this.owner.countLamps();
        // With no lamp found, a toast is shown. The dialog is dismissed, and the follow-up call
        // made, only when a dialog exists.
        if (this.owner.foundCount == 0) {
            LampRegistry.showToast(this.owner.getHostActivity(), R.string.toast_device_allnotfind);
            if (this.owner.progressDialog != null) {
                this.owner.progressDialog.dismiss();
                LampSingleFragment.access$2100(this.owner);
            }
        }
    }
}
