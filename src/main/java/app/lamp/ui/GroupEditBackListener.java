/*
 * Handles the back button of the group edit screen by calling MainActivity.goBack(), whatever view
 * was clicked.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_GroupEdit;

public final class GroupEditBackListener implements View.OnClickListener {
	final RQ_GroupEdit activity;
	
	public GroupEditBackListener(RQ_GroupEdit groupEditActivity) {
		activity = groupEditActivity;
	}

	public final void onClick(final View v) {
		MainActivity.goBack();
	}
}
