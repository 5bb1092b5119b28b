/*
 * Turns brightness slider moves into lamp commands, branching on the mode held by the
 * RQ_LampSingle4 instance. Live moves are ignored during first load, while waiting, or while an
 * on-request is pending. A released slider is ignored only while waiting, and it calls
 * setTimeSetting before that check. Mode 0 sends command 1 with a zero level, and mode 1 sends the
 * bar value floored at 5 with the colour bytes cleared. Other modes send nothing.
 */
package app.lamp.ui;

import android.widget.SeekBar;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class BrightnessSeekListener4 implements SeekBar.OnSeekBarChangeListener {
  final RQ_LampSingle4 lamp;
  
  public BrightnessSeekListener4(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Because a live move sets pendingOn, later moves send nothing for as long as that flag stays
    // set.
    if (!RQ_LampSingle4.isFirstLoad(this.lamp) && 
      !RQ_LampSingle4.isWaiting(this.lamp) && 
      !RQ_LampSingle4.isPendingOn(this.lamp))
      switch (RQ_LampSingle4.getMode(this.lamp)) {
        case 0:
          RQ_LampSingle4.setLevelByte(this.lamp, (byte)0);
          RQ_LampSingle4.setPendingOn(this.lamp);
          // Example: progress 10 snaps the bar to 0 and progress 40 leaves it alone, but the level
          // byte sent is 0 in both cases.
          if (progress < 15)
            RQ_LampSingle4.getBrightBar(this.lamp).setProgress(0); 
          RQ_LampSingle4.sendCommand(this.lamp, (byte)1);
          return;
        case 1:
          // white level never goes below 5
          RQ_LampSingle4.setLevelByte(this.lamp, (byte)((progress > 5) ? progress : 5));
          RQ_LampSingle4.setPendingOn(this.lamp);
          RQ_LampSingle4.setBlueByte(this.lamp, (byte)0);
          RQ_LampSingle4.setRedByte(this.lamp, (byte)0);
          RQ_LampSingle4.setGreenByte(this.lamp, (byte)0);
          // Live moves in mode 1 send command 6, while the release handler sends the same bytes
          // with command 2.
          RQ_LampSingle4.sendCommand(this.lamp, (byte)6);
          return;
      }  
  }
  
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {}
  
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    RQ_LampSingle4.setTimeSetting(this.lamp);
    if (!RQ_LampSingle4.isWaiting(this.lamp))
      switch (RQ_LampSingle4.getMode(this.lamp)) {
        case 0:
          RQ_LampSingle4.setLevelByte(this.lamp, (byte)0);
          // Unlike the live path, pendingOn is set here only when the bar is under 15.
          if (RQ_LampSingle4.getBrightBar(this.lamp).getProgress() < 15) {
            RQ_LampSingle4.setPendingOn(this.lamp);
            RQ_LampSingle4.getBrightBar(this.lamp).setProgress(0);
          } 
          RQ_LampSingle4.sendCommand(this.lamp, (byte)1);
          return;
        case 1:
          // The level is read from the lamp's own brightness bar, and this line overwrites the
          // seekBar argument with it.
          seekBar = RQ_LampSingle4.getBrightBar(this.lamp);
          RQ_LampSingle4.setLevelByte(this.lamp, (byte)((seekBar.getProgress() > 5) ? seekBar.getProgress() : 5));
          RQ_LampSingle4.setPendingOn(this.lamp);
          RQ_LampSingle4.setBlueByte(this.lamp, (byte)0);
          RQ_LampSingle4.setRedByte(this.lamp, (byte)0);
          RQ_LampSingle4.setGreenByte(this.lamp, (byte)0);
          RQ_LampSingle4.sendCommand(this.lamp, (byte)2);
          return;
      }  
  }
}
