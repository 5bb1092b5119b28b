/*
 * Scan callback for the API 21 ScanResult type that filters results by device name, as
 * BleScanCallback does. Matching results are posted to the UI thread through ScanResultTask2, and
 * devices with no name are skipped.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

final class ScanResultCallback implements ScanListener {
    final LampControlFragment owner;

    ScanResultCallback(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        String name = result.getDevice().getName();
        if (name != null && name.contains("RqBleLight")) {
            this.owner.getActivity().runOnUiThread(new ScanResultTask2(this, result));
        }
    }
}
