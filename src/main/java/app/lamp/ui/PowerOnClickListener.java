/*
 * A click handler that switches to mode 1 and sends command 6 with the colour bytes cleared, then
 * calls fadeWhite. It is skipped during first load or while waiting.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class PowerOnClickListener implements View.OnClickListener {
  final RQ_LampSingle4 lamp;
  
  public PowerOnClickListener(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onClick(View view) {
    if (!RQ_LampSingle4.isFirstLoad(this.lamp) && 
      !RQ_LampSingle4.isWaiting(this.lamp)) {
      RQ_LampSingle4.setMode(this.lamp, 1);
      RQ_LampSingle4.updateHintText(this.lamp);
      RQ_LampSingle4.setPendingOn(this.lamp);
      // Only a zero level is replaced. Byte -36 is 220 as an unsigned byte, matching the bar's new
      // progress of 220, and any other level is kept.
      if (RQ_LampSingle4.getLevelByte(this.lamp) == 0) {
        RQ_LampSingle4.setLevelByte(this.lamp, (byte)-36);
        RQ_LampSingle4.getBrightBar(this.lamp).setProgress(220);
      } 
      RQ_LampSingle4.setBlueByte(this.lamp, (byte)0);
      RQ_LampSingle4.setRedByte(this.lamp, (byte)0);
      RQ_LampSingle4.setGreenByte(this.lamp, (byte)0);
      RQ_LampSingle4.sendCommand(this.lamp, (byte)6);
      RQ_LampSingle4.fadeWhite(this.lamp);
    } 
  }
}
