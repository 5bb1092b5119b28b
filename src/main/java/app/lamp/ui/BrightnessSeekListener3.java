/*
 * Turns brightness slider movement into lamp commands. Each progress change stores the level,
 * refreshes the paired bars on the UI thread and sends mode 4. Releasing the thumb sets
 * timeSetPending and sends mode 1 unless a write is outstanding.
 */
package app.lamp.ui;

import android.widget.SeekBar;

/**
 * 亮度SeekBar的滑动监听：拖动时刷新UI并发送亮度，停止拖动时再发送一次。
 */
final class BrightnessSeekListener3 implements SeekBar.OnSeekBarChangeListener {

    final LampSingleFragment2 owner;

    BrightnessSeekListener3(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is sent while the fragment is initializing or while writePending is set.
        if (owner.initializing || owner.writePending) {
            return;
        }
        // The level is read from owner.brightnessBar, not the callback's seekBar argument. The
        // byte cast wraps values above 127, so 200 becomes -56.
        owner.brightness = (byte) owner.brightnessBar.getProgress();
        owner.getActivity().runOnUiThread(new BrightnessUpdateTask(this));
        // suppressSwitch makes PowerSwitchListener ignore check changes while it is set.
        owner.suppressSwitch = true;
        owner.sendMode((byte) 4);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // timeSetPending is raised even when a write is pending, so the next WRITE1
        // acknowledgement requests status instead of finishing the write.
        owner.timeSetPending = true;
        if (!owner.writePending) {
            owner.brightness = (byte) owner.brightnessBar.getProgress();
            owner.sendMode((byte) 1);
        }
    }
}
