/*
 * On a long press, stores the pressed group as pending and shows page 0 via MainActivity.showPage
 * with that group's id.
 */
package app.lamp.ui;

import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_GroupIndex;

public final class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final RQ_GroupIndex activity;
	
	public GroupItemLongClickListener(RQ_GroupIndex groupIndexActivity) {
		activity = groupIndexActivity;
	}

	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		RQ_GroupIndex.setPendingGroup(activity, (Group) RQ_GroupIndex.getGroups(activity).get(position));
		MainActivity.showPage(0, 1,
				RQ_GroupIndex.getPendingGroup(activity).id, 0, 
				0, 0);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
