/*
 * Negative button of the delete dialog: it only cancels the dialog, so the lamp stays stored and
 * the edit screen stays open.
 */
package app.lamp.ui;

import android.content.DialogInterface;

final class DeleteCancelListener2 implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    DeleteCancelListener2(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
