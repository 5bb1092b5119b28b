package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class DeviceNotFoundTask implements Runnable {

    final MultiLampFragment owner;

    DeviceNotFoundTask(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        // An active scan is stopped before the lamp list is refreshed.
        if (this.owner.scanning) {
            MultiLampFragment.access$7400(this.owner, false);
        }
        this.owner.updateLampList();
        // The user is told only when no lamp was found. The progress dialog, if shown, is then
        // dismissed.
        if (this.owner.foundLamps == 0) {
            LampRegistry.showToast(this.owner.getActivity(), R.string.toast_device_allnotfind);
            if (this.owner.progressDialog != null) {
                this.owner.progressDialog.dismiss();
                MultiLampFragment.access$2300(this.owner);
            }
        }
    }
}
