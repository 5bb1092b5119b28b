package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSearch;

final class SearchDeviceTask implements Runnable {
    final SearchScanCallback callback;
    private final BluetoothDevice device;
    /**
     * Holds the string parsed from the scan record, not the device name.
     */
    private final String name;

    SearchDeviceTask(SearchScanCallback callback, BluetoothDevice device, String name) {
        this.callback = callback;
        this.device = device;
        this.name = name;
    }

    @Override
    public final void run() {
        // Runs on the UI thread.
        RQ_LampSearch.addDevice(callback.activity, device, name);
    }
}
