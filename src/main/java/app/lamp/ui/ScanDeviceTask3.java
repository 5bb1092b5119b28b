/*
 * Carries a scanned BluetoothDevice from BleScanCallback2 to the fragment's onDeviceFound when it
 * runs on the UI thread.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

/**
 * 在UI线程处理扫描到的设备。
 */
final class ScanDeviceTask3 implements Runnable {

    private final BluetoothDevice device;
    final BleScanCallback2 scanCallback;

    ScanDeviceTask3(BleScanCallback2 callback, BluetoothDevice device) {
        this.scanCallback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        // The fragment is reached through the callback's owner field.
        scanCallback.owner.onDeviceFound(device);
    }
}
