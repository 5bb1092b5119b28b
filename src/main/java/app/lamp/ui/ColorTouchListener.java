/*
 * Sends the picker colour of LampControlFragment when a touch ends. The payload is [0, green,
 * blue, red, 0] taken from the picker, so picker 0xFF8000 gives [0, 128, 0, 255, 0], the same
 * bytes ColorStepTask sends. Nothing is sent while sendingActive is set, when the selected slot is
 * unused, or when the colour equals lastColor. onTouch always returns false, so the picker still
 * receives every event.
 */
package app.lamp.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class ColorTouchListener implements View.OnTouchListener {
    final LampControlFragment owner;

    ColorTouchListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // On finger up, send the picked color if it changed since the last send
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP && !this.owner.sendingActive && this.owner.selectedItem.selected && this.owner.colorPicker.getColor() != this.owner.lastColor) {
            this.owner.pendingData = new byte[5];
            this.owner.pendingData[0] = 0;
            this.owner.pendingData[1] = (byte) Color.green(this.owner.colorPicker.getColor());
            this.owner.pendingData[2] = (byte) Color.blue(this.owner.colorPicker.getColor());
            this.owner.pendingData[3] = (byte) Color.red(this.owner.colorPicker.getColor());
            this.owner.sendingActive = true;
            this.owner.service.writeCharacteristic(2, this.owner.currentLamp.mac, this.owner.pendingData);
            // lastColor is stored after the write, so lifting again on the same colour sends
            // nothing.
            this.owner.lastColor = this.owner.colorPicker.getColor();
            return false;
        }
        return false;
    }
}
