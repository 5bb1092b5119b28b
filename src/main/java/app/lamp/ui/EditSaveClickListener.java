/*
 * Saves the edit screen. The in-use checkbox becomes isUsed 1 or 0, and the name is copied only
 * when it differs from the original. updateSceneLampUsage receives that changed flag and the lamp,
 * and a return of 1 counts as success. Whatever the outcome, the screen returns RESULT_OK with
 * OP_TYPE 0 and closes.
 */
package app.lamp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampEdit;

public final class EditSaveClickListener implements View.OnClickListener {
    final RQ_LampEdit edit;

    public EditSaveClickListener(RQ_LampEdit activity) {
        this.edit = activity;
    }

    @Override
    public final void onClick(View view) {
        String name = RQ_LampEdit.getNameEdit(this.edit).getText().toString().trim();
        // The trimmed name must be 1 to 12 characters; otherwise only a toast is shown and nothing
        // changes. For example, "  Desk  " trims to 4 characters and passes.
        if ((name.isEmpty()) || (name.length() > 12)) {
            AppState.showToast(this.edit, R.string.toast_search_namelen);
            return;
        }
        RQ_LampEdit.getLamp(this.edit).isUsed = (RQ_LampEdit.getUseCheckBox(this.edit).isChecked() ? 1 : 0);
        boolean nameChanged = false;
        if (!name.equals(RQ_LampEdit.getOriginalName(this.edit))) {
            RQ_LampEdit.getLamp(this.edit).name = name;
            nameChanged = true;
        }
        if (RQ_LampEdit.getLampDb(this.edit).updateSceneLampUsage(nameChanged, RQ_LampEdit.getLamp(this.edit)) == 1) {
            AppState.showToast(this.edit, R.string.toast_modify_suc);
        } else {
            AppState.showToast(this.edit, R.string.toast_modify_fail);
        }
        Intent intent = new Intent();
        intent.putExtra("OP_TYPE", 0);
        this.edit.setResult(Activity.RESULT_OK, intent);
        this.edit.finish();
    }
}
