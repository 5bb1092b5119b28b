/*
 * Runnable posted to the UI thread by ModernScanCallback; it takes the device from the stored scan
 * result and passes it to RQ_SceneIndex.onDeviceFound.
 */
package app.lamp.ui;

import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_SceneIndex;

final class ModernScanTask implements Runnable {
    ModernScanTask(ModernScanCallback scanCallback, ScanResult result) {
        callback = scanCallback;
        this.result = result;
    }

    @Override
    public final void run() {
        RQ_SceneIndex.onDeviceFound(callback.sceneIndex, result.getDevice());
    }

    final ModernScanCallback callback;
    private final ScanResult result;
}
