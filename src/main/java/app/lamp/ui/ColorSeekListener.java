/*
 * Turns colour bar moves into writes. While the bar moves, each change stores the level, re-syncs
 * both bars on the UI thread and sends mode 4 unless a write is pending. Releasing the bar sends
 * mode 1.
 */
package app.lamp.ui;

import android.widget.SeekBar;

final class ColorSeekListener implements SeekBar.OnSeekBarChangeListener {
  final LampSingleFragment2 outer;

  ColorSeekListener(LampSingleFragment2 outer) {
    this.outer = outer;
  }

  @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (!outer.initializing && !outer.writePending) {
      outer.color = (byte) outer.colorBar.getProgress();
      outer.getActivity().runOnUiThread(new ColorSyncTask(this));
      outer.suppressSwitch = true;
      outer.writePending = true;
      outer.sendMode((byte) 4);
    }
  }

  @Override public void onStartTrackingTouch(SeekBar seekBar) { }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {
    // Flags finishWrite to show its confirmation toast. Mode 1 goes out only when no write is
    // outstanding.
    outer.timeSetPending = true;
    if (!outer.writePending) {
      outer.color = (byte) outer.colorBar.getProgress();
      outer.sendMode((byte) 1);
    }
  }
}
