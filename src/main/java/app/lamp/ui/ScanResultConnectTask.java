/*
 * A Runnable run on the UI thread that passes the scan result's device and the owning callback's
 * lamp to RQ_LampSingle4.onDeviceFound, the same call DeviceConnectTask makes.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampSingle4;

final class ScanResultConnectTask implements Runnable {
  final ScanResultCallback4 owner;
  
  private final ScanResult result;
  
  ScanResultConnectTask(ScanResultCallback4 callback, ScanResult result) {
    this.owner = callback;
    this.result = result;
  }
  
  @Override
  public final void run() { RQ_LampSingle4.onDeviceFound(this.owner.lamp, this.result.getDevice()); }
}
