/*
 * Opens the RQ_LampTimePicker activity for a result from the lamp time screen, tagged with
 * TIME_PICKER 1 and request code 6; the start picker listener uses 0 and 5 for the same activity.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampTime;
import com.normevo.ble.lamp.RQ_LampTimePicker;

public final class EndTimePickerListener implements View.OnClickListener {
    final RQ_LampTime lampTime;

    public EndTimePickerListener(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onClick(View view) {
            Intent intent = new Intent(lampTime.getActivity(), RQ_LampTimePicker.class);
            intent.putExtra("TIME_PICKER", 1);
            lampTime.startActivityForResult(intent,6);
    }
}
