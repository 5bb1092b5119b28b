/*
 * Legacy LE scan callback that keeps only devices whose name contains RqBleLight, dropping unnamed
 * ones. It posts each match to the UI thread through LegacyDeviceTask and ignores RSSI and the
 * scan record.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_SceneIndex;

//扫描回调
public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

	final RQ_SceneIndex sceneIndex;

	public LegacyScanCallback(RQ_SceneIndex ref) {
		sceneIndex = ref;
	}

	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device.getName() == null || !device.getName().contains("RqBleLight")) {
			return;
		}
		sceneIndex.getActivity().runOnUiThread(new LegacyDeviceTask(this, device));
	}

}
