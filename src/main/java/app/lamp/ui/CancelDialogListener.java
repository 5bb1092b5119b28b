/*
 * Negative-button handler for the delete-colour dialog. Cancelling closes the dialog and leaves
 * every slot as it was.
 */
package app.lamp.ui;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final ColorItemClickListener2 owner;

    CancelDialogListener(ColorItemClickListener2 parent) {
        this.owner = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
