/*
 * Ends a scan round: it stops any running scan, shows a not-found toast while the current lamp's
 * state is 0, and restarts scanning unless that state is 10.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddTimeoutRunnable implements Runnable {
	final RQ_LampAdd activity;
	
	public LampAddTimeoutRunnable(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void run() {
		if(RQ_LampAdd.isScanning(activity)) {
			RQ_LampAdd.toggleScan(activity, false);
		}
		if (RQ_LampAdd.getLamp(activity).state == 0) {
			AppState.showToast(activity, R.string.toast_lamp_notfind);
		}
		// For example, state 0 gives the toast and a new scan, while state 10 leaves scanning off.
		if(RQ_LampAdd.getLamp(activity).state != 10) {
			RQ_LampAdd.toggleScan(activity, true);
		}
	}
}
