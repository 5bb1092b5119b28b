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
        // Acts only on ACTION_UP (1), with no send running, the slot selected, and a color
        // different from the last one sent.
        if (event.getAction() != 0 && event.getAction() == 1 && !controller.sending && controller.currentChannel.selected && controller.colorPicker.a() != controller.pendingCount) {
            // Same byte order as SlotUpdater: mode, green, blue, red, with byte 4 left 0.
            controller.pendingData = new byte[5];
            controller.pendingData[0] = controller.mode;
            controller.pendingData[1] = (byte) Color.green(controller.colorPicker.a());
            controller.pendingData[2] = (byte) Color.blue(controller.colorPicker.a());
            controller.pendingData[3] = (byte) Color.red(controller.colorPicker.a());
            controller.sending = true;
            controller.bleService.writeCharacteristic(2, controller.currentLamp.mac, controller.pendingData);
            controller.pendingCount = controller.colorPicker.a();
        }
        // Returning false lets the picker keep handling the touch.
        return false;
    }
}
