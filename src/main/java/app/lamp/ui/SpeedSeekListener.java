/*
 * Both handlers apply the level to the current slot's colour bytes and write [whiteLevel, red,
 * green, blue, 0] to the lamp with code 2. A write needs lamp state 80, a used slot with at least
 * one nonzero colour byte, and neither loading nor suppressListener set. Unlike
 * BrightnessSeekListener2, these handlers do not check sending, so each move writes. Release
 * repeats the write from the bar's final position.
 */
package app.lamp.ui;

import android.widget.SeekBar;

/**
 * Sets the slot's color level. The three color bytes are scaled by it, while the white byte (whiteLevel)
 * is sent unchanged.
 */
final class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    final LampSingleFragment owner;

    SpeedSeekListener(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.owner.currentLamp.state == 80 && this.owner.currentChannel.selected && (this.owner.currentChannel.green != 0 || this.owner.currentChannel.blue != 0 || this.owner.currentChannel.red != 0)) {
            int seekValue = this.owner.rgbBar.getProgress();
            // Keep the level at no less than 60
            if (seekValue < 60) {
                // Example: a bar at 30 is treated as 60, so a colour is never dimmed below 60/255
                // of its stored value.
                seekValue = 60;
            }
            if (this.owner.currentChannel != null && !this.owner.loading && !this.owner.suppressListener) {
                // Only the level and the scaled fields change. The slot's own colour bytes stay
                // unscaled, so every move scales from the same base.
                this.owner.currentChannel.level = seekValue;
                // & 255 reads each byte unsigned, and integer division truncates. Example: a
                // stored red of 200 at level 60 gives 12000 / 255 = 47, and 255 at level 128 gives
                // 128.
                this.owner.scaledBlue = (byte) ((this.owner.currentChannel.blue & 255) * seekValue / 255);
                this.owner.scaledGreen = (byte) ((this.owner.currentChannel.green & 255) * seekValue / 255);
                this.owner.scaledRed = (byte) ((this.owner.currentChannel.red & 255) * seekValue / 255);
                // The scaled payload is [whiteLevel, red, green, blue, 0].
                this.owner.pendingData = new byte[5];
                this.owner.pendingData[0] = this.owner.whiteLevel;
                this.owner.pendingData[1] = this.owner.scaledRed;
                this.owner.pendingData[2] = this.owner.scaledGreen;
                this.owner.pendingData[3] = this.owner.scaledBlue;
                this.owner.adapter.notifyDataSetChanged();
                // Setting sending makes BrightnessSeekListener2 skip its writes until something
                // clears it.
                this.owner.sending = true;
                this.owner.bleService.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.owner.currentLamp.state == 80 && this.owner.currentChannel.selected && (this.owner.currentChannel.green != 0 || this.owner.currentChannel.blue != 0 || this.owner.currentChannel.red != 0)) {
            // The same clamp applies to drag moves, so the stored level is also never below 60.
            if (progress < 60) {
                progress = 60;
            }
            if (this.owner.currentChannel != null && !this.owner.loading && !this.owner.suppressListener) {
                this.owner.currentChannel.level = progress;
                this.owner.scaledBlue = (byte) ((this.owner.currentChannel.blue & 255) * progress / 255);
                this.owner.scaledGreen = (byte) ((this.owner.currentChannel.green & 255) * progress / 255);
                this.owner.scaledRed = (byte) ((this.owner.currentChannel.red & 255) * progress / 255);
                this.owner.pendingData = new byte[5];
                this.owner.pendingData[0] = this.owner.whiteLevel;
                this.owner.pendingData[1] = this.owner.scaledRed;
                this.owner.pendingData[2] = this.owner.scaledGreen;
                this.owner.pendingData[3] = this.owner.scaledBlue;
                this.owner.adapter.notifyDataSetChanged();
                this.owner.sending = true;
                this.owner.bleService.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
            }
        }
    }
}
