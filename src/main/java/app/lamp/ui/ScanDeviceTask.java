/*
 * Carries one found device from BleScanCallback to the UI thread, where run passes it to
 * onDeviceFound of the callback's fragment.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

final class ScanDeviceTask implements Runnable {
    final BleScanCallback parent;
    private final BluetoothDevice device;

    ScanDeviceTask(BleScanCallback parent, BluetoothDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public final void run() {
        parent.owner.onDeviceFound(device);
    }
}
