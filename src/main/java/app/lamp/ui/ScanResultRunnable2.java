/*
 * Runs on the UI thread and hands the scanned device to RQ_LampTime.onDeviceFound, the same entry
 * point the legacy scan reaches through DeviceFoundRunnable2.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampTime;

final class ScanResultRunnable2 implements Runnable{
    final ScanResultCallback6 callback;
    private final ScanResult result;
    ScanResultRunnable2(ScanResultCallback6 callback,ScanResult result){
        this.callback=callback;
        this.result=result;
    }
    @Override
    public final void run() {
        RQ_LampTime.onDeviceFound(this.callback.lampTime, result.getDevice());
    }
}
