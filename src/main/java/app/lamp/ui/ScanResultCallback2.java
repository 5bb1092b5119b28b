/*
 * API 21 scan listener for the single-lamp page: results whose device name contains RqBleLight go
 * to the UI thread, where ScanResultTask3 passes them to onDeviceFound.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

final class ScanResultCallback2 implements ScanListener {
    final LampSingleFragment controller;

    ScanResultCallback2(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        if (result.getDevice().getName() != null && result.getDevice().getName().contains("RqBleLight")) {
            controller.getActivity().runOnUiThread(new ScanResultTask3(this, result));
        }
    }
}
