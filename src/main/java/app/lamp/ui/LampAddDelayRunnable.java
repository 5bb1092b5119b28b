/*
 * Waits 300 ms on whatever thread runs it and then sends the lamp switch command; an interrupt
 * skips the command.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class LampAddDelayRunnable implements Runnable {
	final RQ_LampAdd activity;
	
	public LampAddDelayRunnable(RQ_LampAdd lampAddActivity) {
		activity = lampAddActivity;
	}

	public final void run() {
    	try {
			Thread.sleep(300);
			RQ_LampAdd.sendSwitchCommandOf(activity);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
