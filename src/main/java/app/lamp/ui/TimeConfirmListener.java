/*
 * Confirms the time picker: the lamp index and the current positions of the type wheel and time
 * wheel go back to the caller as RESULT_OK extras, then the picker closes.
 */
package app.lamp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampMultiTime;

public final class TimeConfirmListener implements View.OnClickListener {
    final RQ_LampMultiTime activity;

    public TimeConfirmListener(RQ_LampMultiTime activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent result = new Intent();
        result.putExtra("com.normevo.ble.lamp.EXTRA_DATA", RQ_LampMultiTime.getLampIndex(activity));
        // Wheel item positions are sent as they are and are not converted into a duration here.
        result.putExtra("TIME_TYPE", RQ_LampMultiTime.getTypeWheel(activity).getCurrentItem());
        result.putExtra("TIME_VALUE", RQ_LampMultiTime.getTimeWheel(activity).getCurrentItem());
        // The caller receives the lamp index plus the selected type and time values.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
