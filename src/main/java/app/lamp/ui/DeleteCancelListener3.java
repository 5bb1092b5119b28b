/*
 * Negative-button handler for the scene delete dialog. It sets the private mShowing field on the
 * dialog's superclass to true by reflection, then cancels the dialog.
 */
package app.lamp.ui;

import android.content.DialogInterface;

import java.lang.reflect.Field;

final class DeleteCancelListener3 implements
		android.content.DialogInterface.OnClickListener {
	final SceneEditReceiver receiver;
	DeleteCancelListener3(SceneEditReceiver sceneEditReceiver) {
		receiver = sceneEditReceiver;
	}

	public final void onClick(DialogInterface dialog, int which) {
		try {
			// Let cancel() close the dialog again
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.cancel();
	}
}
