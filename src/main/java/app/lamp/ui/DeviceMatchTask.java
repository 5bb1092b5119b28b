/*
 * Runs on a device found by LampAddLeScanCallback. When the device address equals the mac of the
 * lamp being added, it stops scanning before asking the BLE service to connect to that mac; any
 * other device is ignored.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampAdd;

final class DeviceMatchTask implements Runnable {

    final LampAddLeScanCallback owner;
    private final BluetoothDevice device;

    DeviceMatchTask(LampAddLeScanCallback owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        if (device.getAddress().equals(RQ_LampAdd.getLamp(owner.activity).mac)) {
            RQ_LampAdd.toggleScan(owner.activity, false);
            RQ_LampAdd.getBleService(owner.activity).connect(RQ_LampAdd.getLamp(owner.activity).mac);
        }
    }
}
