/*
 * Runs the lamp add screen's test-timeout handling when posted, with no logic of its own.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddRefreshRunnable implements Runnable {
	final RQ_LampAdd activity;
	
	public LampAddRefreshRunnable(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void run() {
		RQ_LampAdd.handleTestTimeout(activity);
	}
}
