/*
 * Holds one ScanResult and, when run on the UI thread, passes only its BluetoothDevice to
 * onDeviceFound of LampControlFragment.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

final class ScanResultTask2 implements Runnable {
    final ScanResultCallback parent;
    private final ScanResult scanResult;

    ScanResultTask2(ScanResultCallback parent, ScanResult scanResult) {
        this.parent = parent;
        this.scanResult = scanResult;
    }

    @Override
    public final void run() {
        parent.owner.onDeviceFound(scanResult.getDevice());
    }
}
