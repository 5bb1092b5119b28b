/*
 * Ends a device search for the control fragment. It stops a scan that is still running and
 * recounts lamps. When none were found, it shows a toast and dismisses the progress dialog,
 * nulling the field so the dismiss cannot run twice.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class DeviceNotFoundTask implements Runnable {

    final LampControlFragment owner;

    DeviceNotFoundTask(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        if (this.owner.scanning) {
            this.owner.scanDevices(false);
        }
        this.owner.countLamps();
        if (this.owner.foundLamps == 0) {
            AppState.showToast(this.owner.getActivity(), R.string.toast_device_allnotfind);
            if (this.owner.progressDialog != null) {
                this.owner.progressDialog.dismiss();
                this.owner.progressDialog = null;
            }
        }
    }
}
