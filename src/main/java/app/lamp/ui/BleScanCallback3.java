/*
 * Passes on only those legacy BLE scan results whose device name contains "RqBleLight". Each match
 * goes to the owning fragment's onDeviceFound on the UI thread, through a DeviceFoundRunnable.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BleScanCallback3 implements BluetoothAdapter.LeScanCallback {
    final LampSingleFragment3 owner;

    BleScanCallback3(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // getName() returns null for unnamed devices, so the null check has to come before
        // contains().
        if(device.getName() != null && device.getName().contains("RqBleLight")) {
            owner.getActivity().runOnUiThread(new DeviceFoundRunnable(this, device));
        }
    }
}
