/*
 * Closes the time picker without setting a result, so the caller gets the default canceled result.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampMultiTime;

public final class TimeCancelListener implements View.OnClickListener {
    final RQ_LampMultiTime activity;

    public TimeCancelListener(RQ_LampMultiTime activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
