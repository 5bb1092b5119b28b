package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

final class ScanResultCallback implements ScanCallback {
    final MultiLampFragment owner;

    ScanResultCallback(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        String name = result.getDevice().getName();
        if (name != null && name.contains("RqBleLight")) {
            this.owner.getHostActivity().runOnUiThread(new ScanResultTask2(this, result));
        }
    }
}
