/*
 * Sends with code 1 whenever the bar moves, without changing any level field itself. Release sets
 * timeSetting and sends unless a send is running. Drag events also require that nothing is loading
 * and no send is pending.
 */
package app.lamp.ui;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final LampSingleFragment3 owner;

    SeekBarListener(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        owner.timeSetting = true;
        if(!owner.sending) {
            owner.pendingOn = true;
            owner.sendMode((byte) 1);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!owner.loading && !owner.sending && !owner.pendingOn) {
            owner.pendingOn = true;
            owner.sendMode((byte) 1);
        }
    }
}
