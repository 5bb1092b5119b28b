/*
 * Runnable posted to the UI thread by LegacyScanCallback; it hands the scanned device to
 * RQ_SceneIndex.onDeviceFound with the callback's scene index.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_SceneIndex;

final class LegacyDeviceTask implements Runnable {

    LegacyDeviceTask(LegacyScanCallback scanCallback, BluetoothDevice device) {
        callback = scanCallback;
        this.device = device;
    }

    @Override
    public final void run() {
        RQ_SceneIndex.onDeviceFound(callback.sceneIndex, device);
    }

    final LegacyScanCallback callback;
    private final BluetoothDevice device;
}
