package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SearchScanResultCallback implements ScanListener {
    final RQ_LampSearch activity;

    public SearchScanResultCallback(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        // API 21 counterpart of SearchScanCallback, with the same name and -75 dBm filter; the
        // record is parsed only for a result that passes it.
        if (result.getDevice().getName() != null && result.getDevice().getName().contains("RqBleLight") && result.getRssi() >= -75) {
            String record = AppState.parseScanRecord(result.getScanRecord().getBytes());
            activity.getActivity().runOnUiThread(new SearchResultTask(this, result, record));
        }
    }
}
