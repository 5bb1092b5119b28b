/*
 * Passes the device inside a ScanResult to onDeviceFound on the UI thread, the same entry point
 * ScanDeviceTask3 uses; the rest of the result is not forwarded.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

/**
 * 在UI线程处理扫描结果的设备。
 */
final class ScanResultDeviceTask implements Runnable {

    private final ScanResult result;
    final ScanResultCallback3 scanCallback;

    ScanResultDeviceTask(ScanResultCallback3 callback, ScanResult result) {
        this.scanCallback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        scanCallback.owner.onDeviceFound(result.getDevice());
    }
}
