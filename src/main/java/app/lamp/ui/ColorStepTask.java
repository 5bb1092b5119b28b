/*
 * A ResultListener callback that copies the picker colour of LampControlFragment into the selected
 * slot and sends it. It acts only after the first load, when no picker update is under way, and
 * when the selected slot is used. updatingPicker blocks re-entry while the slot, seek bar and list
 * are updated, and is cleared before the write. sendingActive is set before writing;
 * LampBroadcastReceiver clears it on a WRITE2 acknowledgement outside a group switch.
 */
package app.lamp.ui;

import android.graphics.Color;

final class ColorStepTask implements ResultListener {
    final LampControlFragment owner;

    ColorStepTask(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onResult() {
        if (!this.owner.firstLoad && !this.owner.updatingPicker) {
            this.owner.selectedItem = this.owner.slots.get(this.owner.selectedIndex);
            if (this.owner.selectedItem.selected) {
                this.owner.updatingPicker = true;
                if (this.owner.selectedItem.selected) {
                    this.owner.panelMode = 0;
                    this.owner.updateModeLabel();
                    this.owner.selectedItem.key = this.owner.colorPicker.getColor();
                    // Components are stored rotated: blue takes the picker's red, red takes green,
                    // and green takes blue. Example: picker 0xFF8000 gives red 128, green 0 and
                    // blue 255, so the payload is [0, 128, 0, 255, 0].
                    this.owner.selectedItem.blue = (byte) Color.red(this.owner.selectedItem.key);
                    this.owner.selectedItem.red = (byte) Color.green(this.owner.selectedItem.key);
                    this.owner.selectedItem.green = (byte) Color.blue(this.owner.selectedItem.key);
                    this.owner.pendingData = new byte[5];
                    this.owner.pendingData[0] = 0;
                    this.owner.pendingData[1] = this.owner.selectedItem.red;
                    this.owner.pendingData[2] = this.owner.selectedItem.green;
                    this.owner.pendingData[3] = this.owner.selectedItem.blue;
                    // The level bar is set to 255 to go with the full-strength colour being sent.
                    this.owner.rgbSeekBar.setProgress(255);
                    this.owner.slotAdapter.notifyDataSetChanged();
                    this.owner.updatingPicker = false;
                    this.owner.sendingActive = true;
                    this.owner.service.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
                }
            }
        }
    }
}
