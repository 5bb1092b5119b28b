package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class ResetClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public ResetClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    /**
     * The toggle count is reset before reconnecting, so the new test starts from the beginning.
     */
    @Override
    public final void onClick(View view) {
        RQ_LampAdd.resetToggleCount(this.activity);
        RQ_LampAdd.enableTestAfterDelay(this.activity);
        RQ_LampAdd.connectAdd(this.activity);
    }
}
