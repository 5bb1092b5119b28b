/*
 * When the button becomes checked, sends a command of 1 or 0 taken from RQ_LampSingle4.isSwitchOn,
 * then calls selectGroup with the current lamp's lampId. Unchecking does nothing.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 选中时发送开关指令并重新选中当前灯。
 */
public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

    final RQ_LampSingle4 lamp;

    public SwitchCheckListener(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            // The command follows the stored switch state, not the checkbox: switch on sends 1 and
            // off sends 0.
            byte state = (byte) (RQ_LampSingle4.isSwitchOn(lamp) ? 1 : 0);
            RQ_LampSingle4.sendCommand(lamp, state);
            // Then selects every enabled lamp of the current lamp's group.
            RQ_LampSingle4.selectGroup(lamp, RQ_LampSingle4.getLamp(lamp).lampId);
        }
    }
}
