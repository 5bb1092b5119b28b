/*
 * Writes the trimmed name field into the shared lamp entry at this screen's index, then finishes
 * the add flow. Unlike AddDeviceClickListener, it checks no length and writes nothing to the
 * database.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class NameSaveClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public NameSaveClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppState.lamps.get(RQ_LampAdd.getLampIndex(this.activity)).name = RQ_LampAdd.getNameEdit(this.activity).getText().toString().trim();
        RQ_LampAdd.finishAdd(this.activity);
    }
}
