package app.lamp.ui;

import android.widget.CompoundButton;

final class PowerCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final MultiLampFragment owner;

    PowerCheckedListener(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Unchecking is ignored. Checking calls the fragment hooks in order, the last one with the
        // current lamp's id.
        if (isChecked) {
            MultiLampFragment.access$1200(this.owner);
            this.owner.refreshState();
            MultiLampFragment.access$8500(this.owner, this.owner.currentLamp.id);
        }
    }
}
