/*
 * Carries one matched BLE device from BleScanCallback3 onto the UI thread and passes it to the
 * fragment's onDeviceFound.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

final class DeviceFoundRunnable implements Runnable {
    private final BluetoothDevice device;
    final BleScanCallback3 owner;

    DeviceFoundRunnable(BleScanCallback3 callback, BluetoothDevice device) {
        super();
        owner = callback;
        this.device = device;
    }

    public final void run() {
        owner.owner.onDeviceFound(device);
    }
}
