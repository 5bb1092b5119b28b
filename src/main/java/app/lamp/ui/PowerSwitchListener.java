/*
 * Turns power switch changes into sendMode with 2 for on and 0 for off, recording the choice in
 * the static sLightOn.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

/**
 * 开关切换监听：记录开关状态并发送对应指令。
 */
final class PowerSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final LampSingleFragment2 owner;

    PowerSwitchListener(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // suppressSwitch, raised by the brightness listener, blocks sends here alongside the
        // initializing and write-pending guards.
        if (owner.initializing || owner.suppressSwitch || owner.writePending) {
            return;
        }
        // sLightOn is static, so every fragment instance shares this value.
        LampSingleFragment2.sLightOn = checked;
        byte state = (byte) (checked ? 2 : 0);
        owner.sendMode(state);
    }
}
