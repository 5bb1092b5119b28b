package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

/**
 * Stores the trimmed name on the pending entry at the activity's lamp index, then ends the add
 * flow.
 */
public final class NameSaveClickListener implements View.OnClickListener {
    final RQ_LampAdd lamp;

    public NameSaveClickListener(RQ_LampAdd activity) {
        this.lamp = activity;
    }

    @Override
    public final void onClick(View view) {
        ((LampInfo) AppState.lamps.get(RQ_LampAdd.getLampIndex(this.lamp))).name = RQ_LampAdd.getNameEdit(this.lamp).getText().toString().trim();
        RQ_LampAdd.finishAdd(this.lamp);
    }
}
