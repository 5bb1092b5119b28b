/*
 * Closes the add/modify group screen on click without calling setResult, so the caller receives
 * RESULT_CANCELED and nothing is saved.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_GroupAdd;

public final class GroupAddCancelListener implements View.OnClickListener {
	final RQ_GroupAdd activity;
	
	public GroupAddCancelListener(RQ_GroupAdd groupAddActivity) {
		activity = groupAddActivity;
	}

	public final void onClick(final View v) {
		activity.finish();
	}
}
