/*
 * Opens page 3 through MainActivity.showPage, with all other arguments zero, when the add button
 * on the group index screen is clicked.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_GroupIndex;

public final class GroupIndexAddListener implements View.OnClickListener {
	final RQ_GroupIndex activity;
	
	public GroupIndexAddListener(RQ_GroupIndex groupIndexActivity) {
		activity = groupIndexActivity;
	}

	public final void onClick(final View v) {
		MainActivity.showPage(3, 0, 0, 0, 0, 0);
	}
}
