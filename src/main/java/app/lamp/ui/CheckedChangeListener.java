package app.lamp.ui;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final LampSingleFragment owner;

    CheckedChangeListener(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking acts: it sends the colors, then selects the current lamp's group.
        // Unchecking does nothing.
        if (isChecked) {
            this.owner.sendColors();
            this.owner.addToSelection(this.owner.currentLamp.lampId, true);
        }
    }
}
