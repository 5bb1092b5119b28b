/*
 * Deletes the edited lamp's pair record by lamp id and shows the success toast only when the
 * database returns 1. In either case it returns RESULT_OK with OP_TYPE 1 and closes the screen.
 */
package app.lamp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampEdit;

final class DeleteConfirmListener2 implements DialogInterface.OnClickListener {

    final DeleteClickListener listener;

    DeleteConfirmListener2(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (RQ_LampEdit.getLampDb(this.listener.edit).deletePairLamp(RQ_LampEdit.getLamp(this.listener.edit).lampId) == 1) {
            AppState.showToast(this.listener.edit, R.string.toast_del_suc);
        } else {
            AppState.showToast(this.listener.edit, R.string.toast_del_fail);
        }
        Intent intent = new Intent();
        // OP_TYPE 1 tells the caller a delete was attempted; the save listener sends 0. The result
        // is RESULT_OK even when the delete failed.
        intent.putExtra("OP_TYPE", 1);
        this.listener.edit.setResult(Activity.RESULT_OK, intent);
        this.listener.edit.finish();
    }
}
