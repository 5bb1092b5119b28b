/*
 * Asks for confirmation before deleting the lamp being edited. The message fills the
 * toast_dialog_info format with the lamp name, and the dialog cannot be cancelled by back or an
 * outside touch. OK passes the work to DeleteConfirmListener2, while Cancel only closes the
 * dialog.
 */
package app.lamp.ui;

import android.app.AlertDialog;
import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampEdit;

public final class DeleteClickListener implements View.OnClickListener {
    final RQ_LampEdit edit;

    public DeleteClickListener(RQ_LampEdit activity) {
        this.edit = activity;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.edit);
        builder.setMessage(String.format(this.edit.getResources().getString(R.string.toast_dialog_info), new Object[]{RQ_LampEdit.getLamp(this.edit).name})).setCancelable(false).setPositiveButton(this.edit.getResources().getString(R.string.OkInfo), new DeleteConfirmListener2(this)).setNegativeButton(this.edit.getResources().getString(R.string.CancelInfo), new DeleteCancelListener2(this));
        builder.create().show();
    }
}
