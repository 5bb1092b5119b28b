/*
 * Handles the OK button of the group delete dialog. It deletes the selected group through a new
 * GroupDatabase and, on success, removes the same row from AppState.groups, refreshes the adapter
 * and shows or hides the empty-list text. The mShowing flag stays false during this work and is
 * set true again just before dismiss().
 */
package app.lamp.ui;

import android.content.DialogInterface;
import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_GroupEdit;

import java.lang.reflect.Field;

final class DeleteConfirmListener implements DialogInterface.OnClickListener{
	final GroupEditReceiver receiver;

	private final int position;
	
	DeleteConfirmListener(final GroupEditReceiver groupEditReceiver, final int pos) {
		receiver = groupEditReceiver;
		position = pos;
	}

	public final void onClick(final DialogInterface dialog, final int whichButton) {
		try {
			// Clear the dialog's private mShowing flag so the click does not dismiss it by itself
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, false);
			RQ_GroupEdit.setGroupStore(receiver.editActivity, new GroupDatabase(receiver.editActivity.getActivity()));
			// Only a return of 1 counts as success; any other value shows the failure toast and
			// leaves AppState.groups as it was.
			if (RQ_GroupEdit.getGroupStore(receiver.editActivity).deleteGroup((RQ_GroupEdit.getSelectedGroup(receiver.editActivity)).id) == 1) {
				// position indexes the same AppState.groups entry that GroupEditReceiver stored as
				// the selected group, so the removed row matches the deleted id.
				AppState.groups.remove(position);
				RQ_GroupEdit.getAdapter(receiver.editActivity).notifyDataSetChanged();
				AppState.showToast(receiver.editActivity.getActivity(), R.string.toast_del_suc);
				if (AppState.groups.size() == 0) {
					RQ_GroupEdit.getEmptyText(receiver.editActivity).setVisibility(View.VISIBLE);
				} else {
					RQ_GroupEdit.getEmptyText(receiver.editActivity).setVisibility(View.GONE);
				}
			} else {
				AppState.showToast(receiver.editActivity.getActivity(), R.string.toast_del_fail);
			}
			field.setAccessible(true);
			field.set(dialog, true);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
