/*
 * Carries one legacy-scan device and its parsed record to the UI thread, where
 * RQ_LampSearch.addDevice adds it to the search list.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSearch;

final class SearchDeviceTask implements Runnable {
    /**
     * The callback is kept only to reach its search page.
     */
    final SearchScanCallback callback;
    private final BluetoothDevice device;
    /**
     * Holds the string parsed from the scan record.
     */
    private final String record;

    SearchDeviceTask(SearchScanCallback callback, BluetoothDevice device, String record) {
        this.callback = callback;
        this.device = device;
        this.record = record;
    }

    @Override
    public final void run() {
        RQ_LampSearch.addDevice(callback.activity, device, record);
    }
}
