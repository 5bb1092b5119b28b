package app.lamp.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class ColorTouchListener2 implements View.OnTouchListener {
    final LampSingleFragment controller;

    ColorTouchListener2(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Acts only on ACTION_UP, with no send running, the slot selected, and a color
        // different from the last one sent.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP && !controller.sending && controller.currentChannel.selected && controller.colorPicker.getColor() != controller.lastColor) {
            // Same byte order as SlotUpdater: whiteLevel, green, blue, red, with byte 4 left 0.
            controller.pendingData = new byte[5];
            controller.pendingData[0] = controller.whiteLevel;
            controller.pendingData[1] = (byte) Color.green(controller.colorPicker.getColor());
            controller.pendingData[2] = (byte) Color.blue(controller.colorPicker.getColor());
            controller.pendingData[3] = (byte) Color.red(controller.colorPicker.getColor());
            controller.sending = true;
            controller.bleService.writeCharacteristic(2, controller.currentLamp.mac, controller.pendingData);
            controller.lastColor = controller.colorPicker.getColor();
        }
        // Returning false lets the picker keep handling the touch.
        return false;
    }
}
