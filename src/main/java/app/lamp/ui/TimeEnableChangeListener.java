/*
 * Turning a switch on marks a time set pending and sends time set 3 at once, and turning it off
 * sends nothing; unlike SetTimeClickListener, it checks neither the initial nor the writing flag.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

import com.normevo.ble.lamp.RQ_LampTime;

public final class TimeEnableChangeListener implements CompoundButton.OnCheckedChangeListener {
    final RQ_LampTime lampTime;

    public TimeEnableChangeListener(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            RQ_LampTime.setTimeSetPending(lampTime);
            RQ_LampTime.sendTimeSet(lampTime, 3);
        }
    }
}
