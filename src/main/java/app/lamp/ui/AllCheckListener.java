/*
 * Ticking the box sends mode 1 when the power switch is on, or mode 0 when it is off. It then
 * replaces the selection with the current group's used lamps. Unticking does nothing.
 */
package app.lamp.ui;

import android.widget.CompoundButton;

final class AllCheckListener implements CompoundButton.OnCheckedChangeListener {
  final LampSingleFragment2 outer;

  AllCheckListener(LampSingleFragment2 outer) {
    this.outer = outer;
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      byte modeVal = (byte) (outer.switchButton.isChecked() ? 1 : 0);
      outer.sendMode(modeVal);
      outer.addToSelection(outer.currentLamp.lampId, true);
    }
  }
}
