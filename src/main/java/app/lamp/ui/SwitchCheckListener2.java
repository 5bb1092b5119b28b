package app.lamp.ui;

import android.widget.CompoundButton;

final class SwitchCheckListener2 implements CompoundButton.OnCheckedChangeListener {
    final LampSingleFragment3 owner;

    SwitchCheckListener2(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking sends; the value sent is switchOn as 1 or 0, not isChecked, and the whole
        // group is then selected.
        if(isChecked) {
            byte mode = (byte) (owner.switchOn ? 1 : 0);
            owner.sendMode(mode);
            owner.updateSelectedLamps(owner.lamp.lampId, true);
        }
    }
}
