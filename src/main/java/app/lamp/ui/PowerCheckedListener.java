/*
 * When the switch turns on, it sends the current color data and then records the current lamp's id
 * with true. Turning the switch off does nothing here.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

final class PowerCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final LampControlFragment owner;

    PowerCheckedListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            this.owner.sendColorData();
            this.owner.recordLamp(this.owner.currentLamp.lampId, true);
        }
    }
}
