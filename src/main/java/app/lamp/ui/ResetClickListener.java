package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampAdd;

public final class ResetClickListener implements View.OnClickListener {
    final RQ_LampAdd lamp;

    public ResetClickListener(RQ_LampAdd activity) {
        this.lamp = activity;
    }

    /**
     * The retry count is reset before reconnecting, so the new attempt starts from zero.
     */
    @Override
    public final void onClick(View view) {
        RQ_LampAdd.resetRetryCount(this.lamp);
        RQ_LampAdd.enableTestAfterDelay(this.lamp);
        RQ_LampAdd.connectAdd(this.lamp);
    }
}
