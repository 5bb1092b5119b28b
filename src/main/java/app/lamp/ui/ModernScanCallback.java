/*
 * API 21 scan listener that drops unnamed devices and those whose name lacks RqBleLight. It posts
 * each match to the UI thread through ModernScanTask, so device handling never runs on the scan
 * thread.
 */
package app.lamp.ui;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanResult;

import com.normevo.ble.lamp.RQ_SceneIndex;

//扫描回调

public final class ModernScanCallback implements ScanListener {
    final RQ_SceneIndex sceneIndex;

    public ModernScanCallback(RQ_SceneIndex ref) {
        sceneIndex = ref;
    }

    @Override
    @TargetApi(21)
    public final void onScanResult(ScanResult result) {
        if (result.getDevice().getName() == null || !result.getDevice().getName().contains("RqBleLight")) {
            return;
        }
        sceneIndex.getActivity().runOnUiThread(new ModernScanTask(this, result));
    }

}
