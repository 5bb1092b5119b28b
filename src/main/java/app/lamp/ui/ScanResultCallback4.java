/*
 * A ScanListener for API 21 scan results that keeps devices whose name contains a fixed marker and
 * posts a ScanResultConnectTask to the UI thread.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class ScanResultCallback4 implements ScanListener {
  final RQ_LampSingle4 lamp;
  
  public ScanResultCallback4(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  @TargetApi(21)
  public final void onScanResult(ScanResult result) {
    // getName can return null for an unnamed device, so null names are skipped.
    String name = result.getDevice().getName();
    if (name != null && name.contains("RqBleLight"))
      this.lamp.getActivity().runOnUiThread(new ScanResultConnectTask(this, result)); 
  }
}
