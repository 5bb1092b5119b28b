/*
 * Handles the Cancel button of the delete dialog that GroupEditReceiver builds; it closes the
 * dialog and leaves the groups and the database unchanged.
 */
package app.lamp.ui;

import android.content.DialogInterface;

import java.lang.reflect.Field;

final class DeleteCancelListener implements DialogInterface.OnClickListener {
	final GroupEditReceiver receiver;
	
	DeleteCancelListener(final GroupEditReceiver groupEditReceiver) {
		receiver = groupEditReceiver;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		try {
			// Restore the dialog's private mShowing flag so cancel() closes it
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			// A failed field lookup is only printed, and cancel() below still runs.
			e.printStackTrace();
		}
		dialog.cancel();
	}
}
