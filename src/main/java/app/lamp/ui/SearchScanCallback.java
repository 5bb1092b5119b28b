/*
 * Legacy LE scan callback for the search page: named devices containing RqBleLight and heard at
 * -75 dBm or stronger are posted to the UI thread for addDevice.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SearchScanCallback implements BluetoothAdapter.LeScanCallback {
    final RQ_LampSearch activity;

    public SearchScanCallback(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The record is parsed for every result, including those the test below drops.
        String record = AppState.parseScanRecord(scanRecord);
        if (device.getName() != null && device.getName().contains("RqBleLight") && rssi >= -75) {
            activity.getActivity().runOnUiThread(new SearchDeviceTask(this, device, record));
        }
    }
}
