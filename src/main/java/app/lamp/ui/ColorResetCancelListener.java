/*
 * Negative button of the slot-clear dialog: it only cancels the dialog, so every slot keeps its
 * current state.
 */
package app.lamp.ui;

import android.content.DialogInterface;

final class ColorResetCancelListener implements DialogInterface.OnClickListener {
    final ColorItemClickListener owner;

    ColorResetCancelListener(ColorItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
