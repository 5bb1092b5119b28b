package app.lamp.ui;

import android.bluetooth.le.ScanResult;

/** Receives each advertisement that BleScanner sees. */
public interface ScanListener {
    void onScanResult(ScanResult result);
}
