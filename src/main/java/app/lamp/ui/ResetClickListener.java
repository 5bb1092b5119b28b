package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class ResetClickListener implements View.OnClickListener {
    final RQ_LampAdd activity;

    public ResetClickListener(RQ_LampAdd activity) {
        this.activity = activity;
    }

    /**
     * The retry count is reset before reconnecting, so the new attempt starts from zero.
     */
    @Override
    public final void onClick(View view) {
        RQ_LampAdd.resetRetryCount(this.activity);
        RQ_LampAdd.enableTestAfterDelay(this.activity);
        RQ_LampAdd.connectAdd(this.activity);
    }
}
