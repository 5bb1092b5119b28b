/*
 * Empties the name field of the add screen when clicked, leaving the lamp entry and any stored
 * record as they are.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class ClearTextClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public ClearTextClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        RQ_LampAdd.getNameEdit(this.activity).setText("");
    }
}
