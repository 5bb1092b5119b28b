/*
 * Shows a 24-hour time picker with a caption chosen from the launching intent's TIME_PICKER extra,
 * and starts it at the current hour. A click on OK is handled by TimePickerConfirmListener. The
 * static accessors let code outside the class reach the launching intent and the picker.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.TimePickerConfirmListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog activity for picking a start or end time.
 */
public class RQ_LampTimePicker extends Activity {
    /**
     * Set in onCreate to the intent that started this activity; setPickerIntent can replace it.
     */
    private Intent pickerIntent;
    private TimePicker timerPicker;
    private Button btnOK;
    private TextView tvTimeInfo;

    public static Intent getPickerIntent(RQ_LampTimePicker picker) {
        return picker.pickerIntent;
    }

    public static void setPickerIntent(RQ_LampTimePicker picker, Intent intent) {
        picker.pickerIntent = intent;
    }

    public static TimePicker getTimePicker(RQ_LampTimePicker picker) {
        return picker.timerPicker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_timepicker);
        tvTimeInfo = (TextView)findViewById(R.id.tv_timeInfo);

        pickerIntent = this.getIntent();
        // Only 0 gives the start caption; any other value, including the default -1 for a missing
        // extra, gives the end caption.
        int type = pickerIntent.getIntExtra("TIME_PICKER", -1);

        if(type == 0)
            tvTimeInfo.setText(R.string.tv_time_start);
        else
            tvTimeInfo.setText(R.string.tv_time_end);

        timerPicker = (TimePicker) findViewById(R.id.tp_Timer);
        timerPicker.setIs24HourView(true);
        // Initialize the picker with the current hour
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is set here; the minute is left as the picker has it.
        timerPicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));

        btnOK = (Button) findViewById(R.id.button_OK);
        btnOK.setOnClickListener(new TimePickerConfirmListener(this));
    }

}
