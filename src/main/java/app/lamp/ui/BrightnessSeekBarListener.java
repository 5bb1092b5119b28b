/*
 * Turns brightness bar movement into white-level sends on the owning fragment. While the bar is
 * dragged, a send starts only when nothing is loading, sending or already pending. Releasing the
 * bar sets timeSetting and sends the final position whatever pendingOn holds.
 */
package app.lamp.ui;

import android.widget.SeekBar;

final class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final LampSingleFragment3 owner;

    BrightnessSeekBarListener(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!owner.loading && !owner.sending && !owner.pendingOn) {
            // Progress is floored at 5 and narrowed to a byte, e.g. 3 gives 5 and 200 gives 200.
            owner.whiteLevel = (byte) (progress > 5 ? progress : 5);
            // While pendingOn stays true, later drag events send nothing.
            owner.pendingOn = true;
            owner.sendMode((byte) 1);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        owner.timeSetting = true;
        if(!owner.sending) {
            int i = owner.brightnessBar.getProgress();
            owner.whiteLevel = (byte) (i > 5 ? i : 5);
            owner.pendingOn = true;
            owner.sendMode((byte) 1);
        }
    }
}
