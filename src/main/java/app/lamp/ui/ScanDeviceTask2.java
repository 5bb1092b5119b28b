package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

/**
 * Carries one scanned device from the legacy scan callback to onDeviceFound on the UI thread.
 */
final class ScanDeviceTask2 implements Runnable {
    final LampScanCallback scanCallback;
    private final BluetoothDevice device;

    ScanDeviceTask2(LampScanCallback scanCallback, BluetoothDevice device) {
        this.scanCallback = scanCallback;
        this.device = device;
    }

    @Override
    public final void run() {
        scanCallback.controller.onDeviceFound(device);
    }
}
