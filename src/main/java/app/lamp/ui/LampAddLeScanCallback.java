/*
 * Receives BLE scan results and hands each device to its own DeviceMatchTask on the UI thread.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddLeScanCallback implements BluetoothAdapter.LeScanCallback {
	final RQ_LampAdd activity;
	
	public LampAddLeScanCallback(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void onLeScan(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		// onLeScan arrives off the UI thread, so the match work is posted with runOnUiThread.
		activity.runOnUiThread(new DeviceMatchTask(this, device));
	}
}
