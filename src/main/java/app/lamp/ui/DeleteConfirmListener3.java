/*
 * Confirms a scene delete. It holds the dialog open through its private mShowing flag, deletes the
 * scene by id in a new GroupDatabase, updates AppState.scenes and the list, shows a result toast,
 * then restores the flag and dismisses the dialog.
 */
package app.lamp.ui;

import android.content.DialogInterface;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneEdit;

import java.lang.reflect.Field;

/**
 * Positive button of the delete dialog. position is the list row removed once the database
 * delete succeeds.
 */
final class DeleteConfirmListener3 implements
		android.content.DialogInterface.OnClickListener {
	final SceneEditReceiver receiver;
	private final int position;

	DeleteConfirmListener3(SceneEditReceiver sceneEditReceiver, int pos) {
		receiver = sceneEditReceiver;
		position = pos;
	}

	public final void onClick(DialogInterface dialog, int which) {
		try {
			// Keep the dialog open while the scene is being deleted
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, false);
			RQ_SceneEdit.setRepository(receiver.edit, new GroupDatabase(
					receiver.edit.getActivity()));
			RQ_SceneEdit.getGroupIndex(receiver.edit);
			int delResult = RQ_SceneEdit.getRepository(receiver.edit)
					.deleteScene(
							RQ_SceneEdit.getScene(receiver.edit).id);
			// Only a return of exactly 1 counts as success; any other value leaves the list
			// unchanged and shows the failure toast.
			if (delResult == 1) {
				AppState.scenes.remove(position);
				// The scene from getScene is still held after its row is removed, so its id can be
				// compared with the screen's scene index; a match sets MainActivity.sceneIndex to
				// -1.
				if (RQ_SceneEdit.getScene(receiver.edit).id == RQ_SceneEdit
						.getSceneIndex(receiver.edit))
					MainActivity.sceneIndex = -1;
				RQ_SceneEdit.getAdapter(receiver.edit)
						.notifyDataSetChanged();
				AppState.showToast(receiver.edit.getActivity(),
						R.string.toast_del_suc);
			} else {
				AppState.showToast(receiver.edit.getActivity(),
						R.string.toast_del_fail);
			}
			// Setting mShowing back to true lets dismiss() close the dialog. An exception thrown
			// earlier skips this and only prints the trace.
			field.setAccessible(true);
			field.set(dialog, true);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
