/*
 * Handles a tap on a group index row by storing that group as the screen's pending group and then
 * routing on its id.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_GroupAdd;
import com.normevo.ble.lamp.RQ_GroupIndex;

public final class GroupItemClickListener implements AdapterView.OnItemClickListener {
	final RQ_GroupIndex activity;
	
	public GroupItemClickListener(RQ_GroupIndex groupIndexActivity) {
		activity = groupIndexActivity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RQ_GroupIndex.setPendingGroup(activity, (Group) RQ_GroupIndex.getGroups(activity).get(position));
		// An id of -1 opens RQ_GroupAdd for result with request code 1; any other id shows page 1
		// via MainActivity.showPage for that group id.
		if (RQ_GroupIndex.getPendingGroup(activity).id == -1) {
			RQ_GroupIndex.setPendingIntent(activity, new Intent(activity.getActivity(), RQ_GroupAdd.class));
			activity.startActivityForResult(RQ_GroupIndex.getPendingIntent(activity), 1);
		} else {
			MainActivity.showPage(1, 0, RQ_GroupIndex.getPendingGroup(activity).id,
					-1, 0, 1);
		}
	}
}
