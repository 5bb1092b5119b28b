package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

/**
 * Empties the name field. Nothing is saved or validated.
 */
public final class ClearTextClickListener implements View.OnClickListener {
    final RQ_LampAdd lamp;

    public ClearTextClickListener(RQ_LampAdd activity) {
        this.lamp = activity;
    }

    @Override
    public final void onClick(View view) {
        RQ_LampAdd.getNameEdit(this.lamp).setText("");
    }
}
