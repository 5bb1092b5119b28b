/*
 * API 21 counterpart of SearchDeviceTask: the result's device and the record parsed from it go to
 * RQ_LampSearch.addDevice on the UI thread.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampSearch;

final class SearchResultTask implements Runnable {
    final SearchScanResultCallback callback;
    private final ScanResult result;
    /**
     * Parsed by SearchScanResultCallback before the task is posted.
     */
    private final String record;

    SearchResultTask(SearchScanResultCallback callback, ScanResult result, String record) {
        this.callback = callback;
        this.result = result;
        this.record = record;
    }

    @Override
    public final void run() {
        RQ_LampSearch.addDevice(callback.activity, result.getDevice(), record);
    }
}
