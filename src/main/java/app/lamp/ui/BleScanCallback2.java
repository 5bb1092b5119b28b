/*
 * Filters legacy BLE scan hits by device name and hands each match to the owning fragment through
 * runOnUiThread, so onDeviceFound always runs on the UI thread.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * BluetoothAdapter.LeScanCallback 扫描回调：只处理名称含 RqBleLight 的设备。
 */
final class BleScanCallback2 implements BluetoothAdapter.LeScanCallback {

    final LampSingleFragment2 owner;

    BleScanCallback2(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
        String name = device.getName();
        // A device with no name returns null and is skipped; contains matches the marker anywhere
        // in the name, and rssi and the scan record are not read.
        if (name != null && name.contains("RqBleLight")) {
            owner.getActivity().runOnUiThread(new ScanDeviceTask3(this, device));
        }
    }
}
