/*
 * Saves the group form on click. It trims and checks the name, then either creates a new group or
 * updates the one the screen already holds, chosen by the screen's edit mode. Each save opens a
 * new GroupDatabase. A nonzero result sets RESULT_OK and closes the screen, while zero only shows
 * a failure toast and keeps the screen open.
 */
package app.lamp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_GroupAdd;

public final class GroupAddSaveListener implements View.OnClickListener {
	final RQ_GroupAdd activity;
	
	public GroupAddSaveListener(RQ_GroupAdd groupAddActivity) {
		activity = groupAddActivity;
	}

	public final void onClick(final View v) {
		String nameTrimed = RQ_GroupAdd.getNameEdit(activity).getText().toString().trim();
		// The trimmed name must be 1 to 16 chars: "  Kitchen " passes as "Kitchen" (7 chars),
		// while blank input and a 17-char name both get the same toast.
		if (nameTrimed.isEmpty() || nameTrimed.length() > 16) {
			AppState.showToast(activity, R.string.toast_groupadd_namenull);
			return;
		}
		// Mode 0 creates a group and mode 1 edits the group already held by the screen; any other
		// mode does nothing.
		switch (RQ_GroupAdd.getEditMode(activity)) {
			case 0: {
				//添加组
				RQ_GroupAdd.setGroup(activity, new Group());
				RQ_GroupAdd.getGroup(activity).name = nameTrimed;
				RQ_GroupAdd.getGroup(activity).img = RQ_GroupAdd.getWheel(activity).getCurrentItem();
				//检查重名
				if (AppState.groups.size() != 0) {
					for (Group g: AppState.groups) {
						if (RQ_GroupAdd.getGroup(activity).name.equals(g.name)) {
							AppState.showToast(activity, R.string.toast_groupadd_warn);
							// On a duplicate nothing is saved. A name under 6 chars gets "2"
							// appended in the field as a suggestion, e.g. "Hall" becomes "Hall2",
							// while longer names stay as typed.
							if (RQ_GroupAdd.getGroup(activity).name.length() < 6) {
								RQ_GroupAdd.getNameEdit(activity)
										.setText(RQ_GroupAdd.getGroup(activity).name + "2");
							}
							return;
						}
					}
				}
				else {
					RQ_GroupAdd.getGroup(activity).common = 1;
					//自动设置默认组
				}
				RQ_GroupAdd.setGroupStore(activity, new GroupDatabase(activity));
				if (RQ_GroupAdd.getGroupStore(activity).addGroup(RQ_GroupAdd.getGroup(activity)) == 0) {
					AppState.showToast(activity, R.string.toast_add_fail);
				} else {
					AppState.showToast(activity, R.string.toast_add_suc);
					Intent intent = new Intent();
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
				break;
			}
			case 1: {
				// Mode 1 does no duplicate-name check, and img is kept from the loaded group; only
				// the name and the common flag change.
				RQ_GroupAdd.getGroup(activity).name = nameTrimed;
				RQ_GroupAdd.getGroup(activity).common = RQ_GroupAdd.getCommonCheckBox(activity).isChecked() ? 1 : 0;
				RQ_GroupAdd.setGroupStore(activity, new GroupDatabase(activity));
				if (RQ_GroupAdd.getGroupStore(activity).updateGroup(RQ_GroupAdd.getGroup(activity),
						RQ_GroupAdd.getCommonCheckBox(activity).isChecked()) == 0) {
					AppState.showToast(activity, R.string.toast_modify_fail);
				} else {
					AppState.showToast(activity, R.string.toast_modify_suc);
					Intent intent = new Intent();
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
				break;
			}
		}
	}
}
