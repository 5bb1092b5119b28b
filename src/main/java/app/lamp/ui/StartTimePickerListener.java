/*
 * Opens RQ_LampTimePicker for a result with TIME_PICKER 0 and request code 5, the pair that tells
 * it apart from the end picker's 1 and 6.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampTime;
import com.normevo.ble.lamp.RQ_LampTimePicker;

public final class StartTimePickerListener implements View.OnClickListener {
    final RQ_LampTime lampTime;

    public StartTimePickerListener(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onClick(View view) {
            Intent intent = new Intent(lampTime.getActivity(), RQ_LampTimePicker.class);
            intent.putExtra("TIME_PICKER", 0);
            lampTime.startActivityForResult(intent,5);
    }
}
