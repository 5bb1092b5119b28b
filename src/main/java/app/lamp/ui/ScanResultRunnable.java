/*
 * Moves one matched ScanResult onto the UI thread and passes its BluetoothDevice to the fragment's
 * onDeviceFound, as DeviceFoundRunnable does for the legacy callback.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

final class ScanResultRunnable implements Runnable {
    private final ScanResult result;
    final ScanResultCallback5 owner;

    ScanResultRunnable(ScanResultCallback5 callback, ScanResult result) {
        super();
        owner = callback;
        this.result = result;
    }

    public final void run() {
        owner.owner.onDeviceFound(result.getDevice());
    }
}
