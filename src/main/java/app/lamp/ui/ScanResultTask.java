/*
 * On the UI thread, compares a scan result's device address with the mac of the lamp being added.
 * On a match, it stops the scan first and then asks the BLE service to connect.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampAdd;

final class ScanResultTask implements Runnable {

    final ScanResultHandler owner;
    private final ScanResult result;

    ScanResultTask(ScanResultHandler owner, ScanResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        if (result.getDevice().getAddress().equals(RQ_LampAdd.getLamp(owner.activity).mac)) {
            RQ_LampAdd.toggleScan(owner.activity, false);
            RQ_LampAdd.getBleService(owner.activity).connect(RQ_LampAdd.getLamp(owner.activity).mac);
        }
    }
}
