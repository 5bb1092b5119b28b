/*
 * Passes on only those results from the API 21 scanner whose device name contains "RqBleLight".
 * Each match is posted to the UI thread, where ScanResultRunnable hands its device to the
 * fragment.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

final class ScanResultCallback5 implements ScanListener {
    final LampSingleFragment3 owner;

    ScanResultCallback5(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        // Unnamed devices return a null name and are skipped before contains() is called.
        if(result.getDevice().getName() != null && result.getDevice().getName().contains("RqBleLight")) {
            owner.getActivity().runOnUiThread(new ScanResultRunnable(this, result));
        }
    }
}
