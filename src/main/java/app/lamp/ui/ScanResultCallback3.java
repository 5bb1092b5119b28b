/*
 * ScanListener for ScanResult-based scans, marked for API 21. It keeps devices whose name contains
 * the RqBleLight marker and posts each match to the UI thread.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

/**
 * ScanResult 形式的 BLE 扫描回调：只处理名称含 RqBleLight 的设备。
 */
final class ScanResultCallback3 implements ScanListener {

    final LampSingleFragment2 owner;

    ScanResultCallback3(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        String name = result.getDevice().getName();
        // Null names are skipped, and the whole ScanResult is handed on rather than just its
        // device.
        if (name != null && name.contains("RqBleLight")) {
            owner.getActivity().runOnUiThread(new ScanResultDeviceTask(this, result));
        }
    }
}
