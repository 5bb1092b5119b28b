/*
 * Receives scan results for the add screen and posts each one to the UI thread as a
 * ScanResultTask, where it is matched against the lamp's mac. TargetApi 21 matches the ScanResult
 * class it handles.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class ScanResultHandler implements ScanListener {

    final RQ_LampAdd activity;

    public ScanResultHandler(RQ_LampAdd activity) {
        this.activity = activity;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        this.activity.runOnUiThread(new ScanResultTask(this, result));
    }
}
