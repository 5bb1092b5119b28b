/*
 * Turns the white (brightness) seek bar of LampSingleFragment into five-byte writes to the current
 * lamp. Both dragging and release build [white, red, green, blue, 0] from the current channel and
 * pass it to writeCharacteristic with code 2. A write needs lamp state 80, a used current channel,
 * and neither loading nor sending set. Because sending is set before each write, further moves are
 * skipped until something else clears it.
 */
package app.lamp.ui;

import android.widget.SeekBar;

final class BrightnessSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final LampSingleFragment owner;

    BrightnessSeekListener2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Release repeats the write using the bar's final position read from brightBar, rather
        // than a progress argument. This lets a release send even when drag moves were skipped.
        if (this.owner.currentLamp.state == 80 && this.owner.currentChannel != null && this.owner.currentChannel.selected && !this.owner.loading && !this.owner.sending) {
            // A new array is zero-filled, so the fifth byte stays 0.
            this.owner.pendingData = new byte[5];
            this.owner.whiteLevel = (byte) this.owner.brightBar.getProgress();
            // Values below 15 switch the white channel off
            if ((this.owner.whiteLevel & 255) < 15) {
                this.owner.whiteLevel = (byte) 0;
            }
            this.owner.currentChannel.white = this.owner.whiteLevel;
            this.owner.pendingData[0] = this.owner.currentChannel.white;
            this.owner.pendingData[1] = this.owner.currentChannel.red;
            this.owner.pendingData[2] = this.owner.currentChannel.green;
            this.owner.pendingData[3] = this.owner.currentChannel.blue;
            this.owner.adapter.notifyDataSetChanged();
            this.owner.sending = true;
            this.owner.bleService.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.owner.currentLamp.state == 80 && this.owner.currentChannel != null && this.owner.currentChannel.selected && !this.owner.loading && !this.owner.sending) {
            this.owner.pendingData = new byte[5];
            this.owner.whiteLevel = (byte) progress;
            // The & 255 reads the byte unsigned, so progress 200 compares as 200, not -56.
            // Example: progress 10 becomes 0, while 15 is kept as 15.
            if ((this.owner.whiteLevel & 255) < 15) {
                this.owner.whiteLevel = (byte) 0;
            }
            this.owner.currentChannel.white = this.owner.whiteLevel;
            this.owner.pendingData[0] = this.owner.currentChannel.white;
            this.owner.pendingData[1] = this.owner.currentChannel.red;
            this.owner.pendingData[2] = this.owner.currentChannel.green;
            this.owner.pendingData[3] = this.owner.currentChannel.blue;
            this.owner.adapter.notifyDataSetChanged();
            // sending is raised before writeCharacteristic, so the guard above rejects the next
            // moves even while this write is under way.
            this.owner.sending = true;
            this.owner.bleService.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
        }
    }
}
