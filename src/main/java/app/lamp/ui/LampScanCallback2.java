/*
 * A legacy BLE scan callback that keeps only devices whose name contains a fixed marker and hands
 * each match to the UI thread as a DeviceConnectTask.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class LampScanCallback2 implements BluetoothAdapter.LeScanCallback {
  final RQ_LampSingle4 lamp;
  
  public LampScanCallback2(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    // getName can return null for a device with no known name, hence the null check.
    String name = device.getName();
    if (name != null && name.contains("RqBleLight"))
      this.lamp.getActivity().runOnUiThread(new DeviceConnectTask(this, device)); 
  }
}
