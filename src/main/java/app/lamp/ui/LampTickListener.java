/*
 * When a colour pick result arrives outside first load and waiting, switches to mode 0 and stores
 * the picked colour's bytes, then posts SeekBarResetTask to the UI thread to send them.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class LampTickListener implements ResultListener {
  final RQ_LampSingle4 lamp;
  
  public LampTickListener(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onResult() {
    if (!RQ_LampSingle4.isFirstLoad(this.lamp) && 
      !RQ_LampSingle4.isWaiting(this.lamp)) {
      RQ_LampSingle4.setMode(this.lamp, 0);
      RQ_LampSingle4.updateHintText(this.lamp);
      RQ_LampSingle4.setPendingOn(this.lamp);
      // split the picked colour into its red, green and blue bytes
      RQ_LampSingle4.setRedByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF0000) >> 16));
      RQ_LampSingle4.setGreenByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF00) >> 8));
      RQ_LampSingle4.setBlueByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF) >> 0));
      this.lamp.getActivity().runOnUiThread(new SeekBarResetTask(this));
    } 
  }
}
