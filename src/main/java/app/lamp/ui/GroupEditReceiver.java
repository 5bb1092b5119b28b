/*
 * Receives the groupdel and groupmodify broadcasts sent from the edit list rows. Both store the
 * group at the given position as the screen's selected group. Delete then asks for confirmation in
 * a dialog whose buttons DeleteConfirmListener and DeleteCancelListener handle, and modify opens
 * RQ_GroupAdd for result.
 */
package app.lamp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_GroupAdd;
import com.normevo.ble.lamp.RQ_GroupEdit;

public final class GroupEditReceiver extends BroadcastReceiver {
	final RQ_GroupEdit editActivity;
	
	public GroupEditReceiver(RQ_GroupEdit groupEditActivity) {
		editActivity = groupEditActivity;
	}

	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Defaults to -1 when the extra is absent; both branches index AppState.groups with it, so
		// it must be in range.
		final int position = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);

		if ("com.normevo.ble.lamp.groupdel".equals(action)) {
			RQ_GroupEdit.setSelectedGroup(editActivity, AppState.groups.get(position));
			// The common group cannot be deleted while other groups exist, but as the only group
			// it can: size 1 with common 1 still opens the dialog.
			if ((AppState.groups.size() > 1) && RQ_GroupEdit.getSelectedGroup(editActivity).common == 1) {
				AppState.showToast(editActivity.getActivity(), R.string.toast_groupedit_common);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(editActivity.getActivity());
				// Not cancelable, so only OK or Cancel can close the dialog.
				builder.setMessage(String.format(editActivity.getResources().getString(
						R.string.toast_dialog_info), (RQ_GroupEdit.getSelectedGroup(editActivity)).name)).setCancelable(
						false).setPositiveButton(editActivity.getResources().getString(R.string.OkInfo),
						new DeleteConfirmListener(GroupEditReceiver.this, position)).setNegativeButton(editActivity.getResources().getString(
						R.string.CancelInfo), new DeleteCancelListener(GroupEditReceiver.this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if ("com.normevo.ble.lamp.groupmodify".equals(action)) {
			RQ_GroupEdit.setSelectedGroup(editActivity, AppState.groups.get(position));
			Intent intentModify = new Intent(editActivity.getActivity(), RQ_GroupAdd.class);
			// The modify screen gets the group's database id, not its list position, with request
			// code 1.
			intentModify.putExtra("GROUP_INDEX", (RQ_GroupEdit.getSelectedGroup(editActivity)).id);
			editActivity.startActivityForResult(intentModify, 1);
		}
	}
}
