/*
 * Turns brightness seek bar movement into a color write to the current lamp. Both the progress
 * callback and the end-of-drag callback build a five-byte payload from the selected color slot,
 * choosing the layout by the owner's panel mode. They then write it to characteristic 2 at the
 * lamp's mac through the owner's service. Writes go out only when the lamp state is 80, a selected
 * slot exists and is in use, and the owner is neither in its first load nor updating the picker.
 * The click listener sets updatingPicker around its own setProgress calls, so moving the bar from
 * code sends nothing.
 */
package app.lamp.ui;

import android.widget.SeekBar;

final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    final LampControlFragment owner;

    BrightnessSeekListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int level = progress;
        // Nothing is scaled, stored or sent unless the current lamp's state is 80.
        if (this.owner.currentLamp.state == 80) {
            // lowest brightness sent while dragging
            if (level < 60) {
                level = 60;
            }
            if ((this.owner.selectedItem != null) && (this.owner.selectedItem.selected) && (!this.owner.firstLoad) && (!this.owner.updatingPicker)) {
                switch (this.owner.panelMode) {
                    default:
                        break;
                    case 0:
                        this.owner.selectedItem.level = level;
                        // Color mode scales each stored channel by level out of 255, masking the
                        // byte to 0..255 first. For example, level 128 with a red byte of 0xFF
                        // gives 128 * 255 / 255 = 128. Here level has already been raised to at
                        // least 60.
                        this.owner.scaledBlue = (byte) (level * (0xFF & this.owner.selectedItem.blue) / 255);
                        this.owner.scaledGreen = (byte) (level * (0xFF & this.owner.selectedItem.green) / 255);
                        this.owner.scaledRed = (byte) (level * (0xFF & this.owner.selectedItem.red) / 255);
                        // Byte 0 carries white and bytes 1 to 3 carry red, green and blue. Byte 4
                        // is never assigned, so it stays 0 from allocation.
                        this.owner.pendingData = new byte[5];
                        this.owner.pendingData[0] = 0;
                        this.owner.pendingData[1] = this.owner.scaledRed;
                        this.owner.pendingData[2] = this.owner.scaledGreen;
                        this.owner.pendingData[3] = this.owner.scaledBlue;

                        break;
                    case 1:
                        this.owner.pendingData = new byte[5];
                        // White mode stores the level as the white byte. whiteLevel is zeroed
                        // below 15, but the white byte sent is not. For example, progress 10 sends
                        // white 10 and leaves whiteLevel 0.
                        this.owner.whiteLevel = ((byte) level);
                        this.owner.selectedItem.white = this.owner.whiteLevel;
                        if ((this.owner.whiteLevel & 0xFF) < 15) {
                            this.owner.whiteLevel = 0;
                        }
                        // White mode clears the slot's RGB bytes, so a later tap on this slot
                        // finds an all-zero color and reopens it in white mode.
                        this.owner.selectedItem.red = 0;
                        this.owner.selectedItem.green = 0;
                        this.owner.selectedItem.blue = 0;
                        this.owner.pendingData[0] = this.owner.selectedItem.white;
                        this.owner.pendingData[1] = this.owner.selectedItem.red;
                        this.owner.pendingData[2] = this.owner.selectedItem.green;
                        this.owner.pendingData[3] = this.owner.selectedItem.blue;
                        break;
                }


                // The slot list is redrawn before the write, and sendingActive is set so the owner
                // can tell a send is under way.
                this.owner.slotAdapter.notifyDataSetChanged();
                this.owner.sendingActive = true;
                this.owner.service.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Repeats the same build-and-write with the final progress when the finger lifts.
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if ((this.owner.currentLamp.state == 80) && (this.owner.selectedItem != null) && (this.owner.selectedItem.selected) && (!this.owner.firstLoad) && (!this.owner.updatingPicker)) {
            // Progress is read from rgbSeekBar rather than the seekBar argument, and it is not
            // raised to 60 here. For example, progress 30 in color mode with red 0xFF sends red
            // 30.
            int level = this.owner.rgbSeekBar.getProgress();
            switch (this.owner.panelMode) {
                default:
                    break;
                case 0:
                    this.owner.selectedItem.level = level;
                    this.owner.scaledBlue = (byte) (level * (0xFF & this.owner.selectedItem.blue) / 255);
                    this.owner.scaledGreen = (byte) (level * (0xFF & this.owner.selectedItem.green) / 255);
                    this.owner.scaledRed = (byte) (level * (0xFF & this.owner.selectedItem.red) / 255);
                    this.owner.pendingData = new byte[5];
                    this.owner.pendingData[0] = 0;
                    this.owner.pendingData[1] = this.owner.scaledRed;
                    this.owner.pendingData[2] = this.owner.scaledGreen;
                    this.owner.pendingData[3] = this.owner.scaledBlue;
                    break;
                case 1:
                    this.owner.pendingData = new byte[5];
                    this.owner.whiteLevel = ((byte) level);
                    this.owner.selectedItem.white = this.owner.whiteLevel;
                    if ((this.owner.whiteLevel & 0xFF) < 15) {
                        this.owner.whiteLevel = 0;
                    }
                    this.owner.selectedItem.red = 0;
                    this.owner.selectedItem.green = 0;
                    this.owner.selectedItem.blue = 0;
                    this.owner.pendingData[0] = this.owner.selectedItem.white;
                    this.owner.pendingData[1] = this.owner.selectedItem.red;
                    this.owner.pendingData[2] = this.owner.selectedItem.green;
                    this.owner.pendingData[3] = this.owner.selectedItem.blue;
                    break;
            }


            this.owner.slotAdapter.notifyDataSetChanged();
            this.owner.sendingActive = true;
            this.owner.service.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
        }
    }
}
