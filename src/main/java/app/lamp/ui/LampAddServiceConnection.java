/*
 * Keeps the lamp add screen's BLE service reference in step with the binding and redraws the
 * screen once the service is available.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddServiceConnection implements ServiceConnection {
	final RQ_LampAdd activity;
	
	public LampAddServiceConnection(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	/**
	 * The service is stored before refreshView, which runs immediately after.
	 */
	public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
		RQ_LampAdd.setBleService(activity, ((LampBinder) service).getService());
	    RQ_LampAdd.refreshView(activity);
	}

	public final void onServiceDisconnected(final ComponentName componentName) {
		// From here on, getBleService returns null until a new connection, so code such as the
		// listadd branch in LampAddReceiver must not run meanwhile.
		RQ_LampAdd.setBleService(activity, null);
		Log.e("www.lampmaker.example", "onServiceDisconnected");
	}
}
