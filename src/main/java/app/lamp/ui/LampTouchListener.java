/*
 * A touch listener for the colour picker. A press switches to mode 0 and refreshes the hint. A
 * release sends the picked colour with command 5, unless the code is waiting or the colour equals
 * the last one sent. Returning false leaves the event unconsumed, so the view still handles the
 * touch.
 */
package app.lamp.ui;

import android.view.MotionEvent;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampSingle4;

public final class LampTouchListener implements View.OnTouchListener {
  final RQ_LampSingle4 lamp;
  
  public LampTouchListener(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      RQ_LampSingle4.setMode(this.lamp, 0);
      RQ_LampSingle4.updateHintText(this.lamp);
    } 
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // setTimeSetting runs on every release, even when nothing is sent.
      RQ_LampSingle4.setTimeSetting(this.lamp);
      // only send when the picked colour differs from the last one sent
      if (!RQ_LampSingle4.isWaiting(this.lamp) && RQ_LampSingle4.getPicker(this.lamp).getColor() != RQ_LampSingle4.getLastColor(this.lamp)) {
        RQ_LampSingle4.setPendingOn(this.lamp);
        RQ_LampSingle4.setRedByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF0000) >> 16));
        RQ_LampSingle4.setGreenByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF00) >> 8));
        RQ_LampSingle4.setBlueByte(this.lamp, (byte)((RQ_LampSingle4.getPicker(this.lamp).getColor() & 0xFF) >> 0));
        RQ_LampSingle4.setLevelByte(this.lamp, (byte)0);
        RQ_LampSingle4.sendCommand(this.lamp, (byte)5);
        // The colour is recorded only after sending, so a release skipped while waiting is not
        // counted as sent, and a later release with that colour sends it.
        RQ_LampSingle4.setLastColor(this.lamp, RQ_LampSingle4.getPicker(this.lamp).getColor());
      } 
    } 
    return false;
  }
}
