/*
 * Filters legacy BLE scan results by device name and hands each matching device to onDeviceFound
 * of LampControlFragment on the UI thread. A device with no name is skipped.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    final LampControlFragment owner;

    BleScanCallback(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (name != null && name.contains("RqBleLight")) {
            // onLeScan may be called off the UI thread, so the fragment call is posted through
            // runOnUiThread rather than made directly.
            this.owner.getActivity().runOnUiThread(new ScanDeviceTask(this, device));
        }
    }
}
