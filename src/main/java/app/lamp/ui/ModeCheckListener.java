/*
 * Sends mode 3 through sendMode on every check change, whichever way the box moved.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

/**
 * 选中状态切换时发送指令 3。
 */
final class ModeCheckListener implements CompoundButton.OnCheckedChangeListener {

    final LampSingleFragment2 owner;

    ModeCheckListener(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // As in the other listeners, changes are ignored during initialization or while a write is
        // pending.
        if (owner.initializing || owner.writePending) {
            return;
        }
        owner.sendMode((byte) 3);
    }
}
