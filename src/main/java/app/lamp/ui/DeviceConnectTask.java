package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * Runs onDeviceFound on the UI thread for a device seen by the legacy scanner.
 */
final class DeviceConnectTask implements Runnable {
  final LampScanCallback2 owner;
  
  private final BluetoothDevice device;
  
  DeviceConnectTask(LampScanCallback2 paramLampScanCallback2, BluetoothDevice paramBluetoothDevice) {
    this.owner = paramLampScanCallback2;
    this.device = paramBluetoothDevice;
  }
  
  @Override
  public final void run() { RQ_LampSingle4.onDeviceFound(this.owner.lamp, this.device); }
}
