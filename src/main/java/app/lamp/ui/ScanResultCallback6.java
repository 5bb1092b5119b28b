/*
 * API 21 counterpart of LeScanCallbackImpl: for each ScanResult whose device has a non-null name
 * containing the lamp name marker, it posts ScanResultRunnable2 to the UI thread; other result
 * fields are ignored.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampTime;

public final class ScanResultCallback6 implements ScanListener {
    final RQ_LampTime lampTime;
    public ScanResultCallback6(RQ_LampTime lampTime){
        this.lampTime=lampTime;
    }
    @TargetApi(value=21)
    @Override
    public final void onScanResult(ScanResult result) {
        if (result.getDevice().getName() != null && result.getDevice().getName().contains("RqBleLight")) {
            this.lampTime.getActivity().runOnUiThread(new ScanResultRunnable2(this,result));
        }
    }
}
