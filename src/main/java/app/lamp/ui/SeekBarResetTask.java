/*
 * A Runnable posted by LampTickListener that zeroes the level byte, sends command 5 with the
 * colour bytes already stored, and then sets the brightness bar to 255.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

final class SeekBarResetTask implements Runnable {
  final LampTickListener owner;
  
  SeekBarResetTask(LampTickListener listener) { this.owner = listener; }
  
  @Override
  public final void run() {
    RQ_LampSingle4.setLevelByte(this.owner.lamp, (byte)0);
    RQ_LampSingle4.sendCommand(this.owner.lamp, (byte)5);
    RQ_LampSingle4.getBrightBar(this.owner.lamp).setProgress(255);
  }
}
