package app.lamp.ui;

import android.bluetooth.le.ScanResult;

/**
 * Passes the result's device to onDeviceFound, as ScanDeviceTask2 does for legacy scans.
 */
final class ScanResultTask3 implements Runnable {
    final ScanResultCallback2 scanCallback;
    private final ScanResult result;

    ScanResultTask3(ScanResultCallback2 scanCallback, ScanResult result) {
        this.scanCallback = scanCallback;
        this.result = result;
    }

    @Override
    public final void run() {
        scanCallback.controller.onDeviceFound(result.getDevice());
    }
}
