/*
 * Copies the trimmed text of the name field into AppState.lamps at the add screen's lamp index and
 * finishes the add flow. There is no length check and no database write.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class NameUpdateClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public NameUpdateClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppState.lamps.get(RQ_LampAdd.getLampIndex(this.activity)).name = RQ_LampAdd.getNameEdit(this.activity).getText().toString().trim();
        RQ_LampAdd.finishAdd(this.activity);
    }
}
