/*
 * Ends a scan on the fragment: it stops scanning if still active and recounts the lamps. When no
 * lamp was found, it shows the not-found toast and dismisses any progress dialog.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class DeviceNotFoundRunnable implements Runnable {
    final LampSingleFragment3 owner;

    DeviceNotFoundRunnable(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void run() {
        if(owner.scanning) {
            owner.setScanning(false);
        }
        owner.countLamps();
        if(owner.foundCount == 0) {
            AppState.showToast(owner.getActivity(), R.string.toast_device_allnotfind);
            if(owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                // Nulling the field makes the null check skip the dismiss on any later run.
                owner.progressDialog = null;
            }
        }
    }
}
