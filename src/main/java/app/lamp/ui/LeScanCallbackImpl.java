/*
 * Legacy BluetoothAdapter LE scan callback that keeps only devices with a non-null name containing
 * the lamp name marker and posts each one to the UI thread through DeviceFoundRunnable2; rssi and
 * the scan record are ignored, and repeated reports are posted again.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampTime;

public final class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback{
    final RQ_LampTime lampTime;
    public LeScanCallbackImpl(RQ_LampTime lampTime){
        this.lampTime=lampTime;
    }
    @Override
    public final void onLeScan(BluetoothDevice bDevice, int rssi, byte[] scanRecord) {
        if (bDevice.getName() != null && bDevice.getName().contains("RqBleLight")) {
            this.lampTime.getActivity().runOnUiThread(new DeviceFoundRunnable2(this,bDevice));
        }
    }
}
