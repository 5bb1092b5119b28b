/*
 * A click handler that flips the switch flag and sends command 3 when the flag becomes on, or 0
 * when it becomes off, unless in first load or waiting.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class ModeToggleClickListener implements View.OnClickListener {
  final RQ_LampSingle4 lamp;
  
  public ModeToggleClickListener(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onClick(View view) {
    if (!RQ_LampSingle4.isFirstLoad(this.lamp) && 
      !RQ_LampSingle4.isWaiting(this.lamp)) {
      RQ_LampSingle4.setTimeSetting(this.lamp);
      RQ_LampSingle4.setPendingSwitch(this.lamp);
      // The flag is flipped before sending so that the command reflects the new state, and nothing
      // here restores it.
      RQ_LampSingle4.setSwitchOn(this.lamp, !RQ_LampSingle4.isSwitchOn(this.lamp));
      boolean switchOn = RQ_LampSingle4.isSwitchOn(this.lamp);
      RQ_LampSingle4.sendCommand(this.lamp, (byte)(switchOn ? 3 : 0));
    } 
  }
}
