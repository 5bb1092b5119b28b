/*
 * Routes BLE service broadcasts to the lamp add screen by action string, most of them with the
 * lamp address extra. A disconnect and a discovery become status changes 21 and 10. WRITE1,
 * WRITE2, WRITE6 and READ6 become BLE results with codes 1, 2, 7 and 6. A listadd broadcast drops
 * a lamp from AppState.lamps after marking verification failed.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddReceiver extends BroadcastReceiver {
	final RQ_LampAdd activity;
	
	public LampAddReceiver(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void onReceive(final Context context, final Intent intent) {
		// Broadcasts that arrive after the screen is marked destroyed are ignored entirely.
		if (!RQ_LampAdd.isDestroyed(activity)) {
			final String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
			final String action = intent.getAction();
			if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
				
			} else if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
				RQ_LampAdd.onStatusChange(activity, 21, address);
			} else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
				RQ_LampAdd.onStatusChange(activity, 10, address);
			} else if ("com.normevo.ble.lamp.list".equals(action)) {
				int noResponse = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);
			} else if ("com.normevo.ble.lamp.listadd".equals(action)) {
				// The failure mark is set before the lamp is looked up; position defaults to -1
				// when the extra is missing and must index AppState.lamps.
				RQ_LampAdd.markVerifyFailed(activity);
				int position = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);
				// The lamp is read before removal so the position still indexes
				// AppState.lamps. It is disconnected by address and then removed.
				RQ_LampAdd.setLamp(activity, AppState.lamps.get(position));
				// The BLE service must be connected when this broadcast arrives.
				RQ_LampAdd.getBleService(activity).disconnect(RQ_LampAdd.getLamp(activity).mac);
				AppState.lamps.remove(position);
			} else if ("com.normevo.ble.lamp.listnamechange".equals(action)) {
			} else if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
				// WRITE1 and WRITE2 end any pending wait before their result is handled; WRITE6
				// and READ6 leave the wait flag alone.
				if (RQ_LampAdd.isWaiting(activity)) {
					RQ_LampAdd.clearWaiting(activity);
				}
				RQ_LampAdd.onBleResult(activity, 1, intent);
			} else if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
				if (RQ_LampAdd.isWaiting(activity)) {
					RQ_LampAdd.clearWaiting(activity);
				}
				RQ_LampAdd.onBleResult(activity, 2, intent);
			} else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
				RQ_LampAdd.onBleResult(activity, 7, intent);
			} else if ("com.normevo.ble.lamp.READ6".equals(action)) {
				RQ_LampAdd.onBleResult(activity, 6, intent);
			} else {
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {

				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {

				} else {
					Intent.ACTION_USER_PRESENT.equals(action);
				}
			}
		}
	}
}
