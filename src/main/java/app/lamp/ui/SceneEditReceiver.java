/*
 * Turns the list buttons' broadcasts into actions. For delete, it stores the chosen scene on
 * RQ_SceneEdit, then either refuses a common scene with a toast or opens a confirm dialog backed
 * by DeleteConfirmListener3 and DeleteCancelListener3. For modify, it stores the scene and opens
 * RQ_SceneAdd for a result.
 */
package app.lamp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneAdd;
import com.normevo.ble.lamp.RQ_SceneEdit;

/**
 * Handles the delete and modify broadcasts from the scene list buttons. The int extra is the row
 * position in AppState.scenes.
 */
public final class SceneEditReceiver extends BroadcastReceiver {
	final RQ_SceneEdit edit;

	public SceneEditReceiver(RQ_SceneEdit sceneEdit) {
		edit = sceneEdit;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both actions need this extra, because the default of -1 is not a valid index into
		// AppState.scenes.
		int pos = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);
		if ("com.normevo.ble.lamp.scenedel".equals(action)) {
			RQ_SceneEdit.setScene(edit,
					AppState.scenes.get(pos));
			// A scene with common == 1 gets a toast instead of the dialog. The size check always
			// holds once get(pos) has returned.
			if (AppState.scenes.size() > 0
					&& RQ_SceneEdit.getScene(edit).common == 1) {
				AppState
						.showToast(edit.getActivity(),
								R.string.toast_groupedit_common);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						edit.getActivity());
				// Because the dialog is not cancelable, only its two buttons close it; the scene
				// name is formatted into the message string.
				builder.setMessage(
						String.format(edit.getResources().getString(
								R.string.toast_dialog_info),
								RQ_SceneEdit.getScene(edit).name))
						.setCancelable(false)
						.setPositiveButton(
								edit.getResources().getString(R.string.OkInfo),
								new DeleteConfirmListener3(this, pos))
						.setNegativeButton(
								edit.getResources().getString(
										R.string.CancelInfo),
								new DeleteCancelListener3(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if ("com.normevo.ble.lamp.scenemodify".equals(action)) {
			RQ_SceneEdit.setScene(edit,
					AppState.scenes.get(pos));
			Intent intentModify = new Intent(edit.getActivity(), RQ_SceneAdd.class);
			// The group index, the scene's id, OP_TYPE 1 and request code 1 go to RQ_SceneAdd.
			intentModify.putExtra("GROUP_INDEX", RQ_SceneEdit.getGroupIndex(edit));
			intentModify.putExtra("SCENE_INDEX", RQ_SceneEdit.getScene(edit).id);
			intentModify.putExtra("OP_TYPE", 1);
			edit.startActivityForResult(intentModify, 1);
		}
	}
}
