/*
 * Runs the lamp add screen's connect-failure handling when posted.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddStartRunnable implements Runnable {
	final RQ_LampAdd activity;
	
	public LampAddStartRunnable(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void run() {
		RQ_LampAdd.onConnectFailed(activity);
	}
}
