package app.lamp.ui;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final LampSingleFragment owner;

    CheckedChangeListener(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking acts: it sends the colors, then passes on the current lamp's address.
        // Unchecking does nothing.
        if (isChecked) {
            this.owner.sendColors();
            LampSingleFragment.access$8200(this.owner, this.owner.currentLamp.address);
        }
    }
}
