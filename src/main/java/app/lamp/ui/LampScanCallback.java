package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LampScanCallback implements BluetoothAdapter.LeScanCallback {
    final LampSingleFragment controller;

    LampScanCallback(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Nameless devices are skipped; matches go to the UI thread, where onDeviceFound runs.
        if (device.getName() != null && device.getName().contains("RqBleLight")) {
            controller.getActivity().runOnUiThread(new ScanDeviceTask2(this, device));
        }
    }
}
