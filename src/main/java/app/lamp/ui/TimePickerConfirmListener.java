package app.lamp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampTimePicker;

public final class TimePickerConfirmListener implements View.OnClickListener {
    final RQ_LampTimePicker picker;

    public TimePickerConfirmListener(RQ_LampTimePicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        // Returns the picked hour and minute with RESULT_OK. The hour is in 24-hour form, 0
        // to 23, and the caller must read the same extra keys.
        RQ_LampTimePicker.setPickerIntent(this.picker,new Intent());
        RQ_LampTimePicker.getPickerIntent(this.picker).putExtra("com.normevo.ble.lamp.EXTRA_HOUR", RQ_LampTimePicker.getTimePicker(picker).getCurrentHour());
        RQ_LampTimePicker.getPickerIntent(this.picker).putExtra("com.normevo.ble.lamp.EXTRA_MINUTE", RQ_LampTimePicker.getTimePicker(picker).getCurrentMinute());
        this.picker.setResult(Activity.RESULT_OK, RQ_LampTimePicker.getPickerIntent(this.picker));
        this.picker.finish();
    }
}
