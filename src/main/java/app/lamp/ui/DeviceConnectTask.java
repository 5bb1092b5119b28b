/*
 * A Runnable that carries a device found by LampScanCallback2 onto the UI thread and passes it,
 * with the callback's lamp, to RQ_LampSingle4.onDeviceFound.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSingle4;

final class DeviceConnectTask implements Runnable {
  final LampScanCallback2 owner;
  
  private final BluetoothDevice device;
  
  DeviceConnectTask(LampScanCallback2 callback, BluetoothDevice device) {
    this.owner = callback;
    this.device = device;
  }
  
  @Override
  public final void run() { RQ_LampSingle4.onDeviceFound(this.owner.lamp, this.device); }
}
