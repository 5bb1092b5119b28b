/*
 * Handles touches on the view it is attached to: a press switches currentMode to 0. A release sets
 * timeSetting and, unless a send is running, sends the picked colour with code 5, but only when it
 * differs from the last colour sent.
 */
package app.lamp.ui;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener {
    final LampSingleFragment3 owner;

    TouchListener(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            owner.currentMode = 0;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            owner.timeSetting = true;
            // Sends only when the colour changed since the last send; lastColor holds that colour,
            // so a tap without moving sends nothing.
            if(!owner.sending && owner.colorPicker.getColor() != owner.lastColor) {
                owner.pendingOn = true;
                // The colour is split into bytes, e.g. 0xFFFF8000 gives red 0xFF, green 0x80 and
                // blue 0x00. The white level is then zeroed, so only the colour is sent.
                owner.redLevel = (byte) ((owner.colorPicker.getColor() & 0xFF0000) >> 16);
                owner.greenLevel = (byte) ((owner.colorPicker.getColor() & 0xFF00) >> 8);
                owner.blueLevel = (byte) ((owner.colorPicker.getColor() & 255) >> 0);
                owner.whiteLevel = 0;
                owner.sendMode((byte) 5);
                owner.lastColor = owner.colorPicker.getColor();
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false;
    }
}
