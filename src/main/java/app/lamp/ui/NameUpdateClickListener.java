package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class NameUpdateClickListener implements View.OnClickListener {
    final RQ_LampAdd lamp;

    public NameUpdateClickListener(RQ_LampAdd activity) {
        this.lamp = activity;
    }

    /**
     * Same as NameSaveClickListener: stores the trimmed name on the pending entry, then ends the
     * add flow.
     */
    @Override
    public final void onClick(View view) {
        ((LampInfo) AppState.lamps.get(RQ_LampAdd.getLampIndex(this.lamp))).name = RQ_LampAdd.getNameEdit(this.lamp).getText().toString().trim();
        RQ_LampAdd.finishAdd(this.lamp);
    }
}
