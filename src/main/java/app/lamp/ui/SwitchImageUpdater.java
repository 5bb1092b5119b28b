package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class SwitchImageUpdater implements Runnable {
    final LampSingleFragment3 owner;

    SwitchImageUpdater(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void run() {
        if(owner.switchOn) {
            owner.switchImage.setImageResource(R.drawable.img_switch_on);
        } else {
            owner.switchImage.setImageResource(R.drawable.img_switch_off);
        }
        // All three colour channels at zero means white mode, so the bar shows the white level,
        // masked to 0..255 because it is stored as a byte.
        if(owner.redLevel == 0 && owner.blueLevel == 0 && owner.greenLevel == 0) {
            owner.currentMode = 1;
            owner.brightnessBar.setProgress(owner.whiteLevel & 255);
        } else {
            owner.currentMode = 0;
            // Channels are packed as opaque 0xFFRRGGBB, e.g. red 0x12, green 0x34 and blue 0x56
            // give 0xFF123456.
            int color = 0xFF000000;
            color = color | ((owner.redLevel & 0xFF) << 16);
            color = color | ((owner.greenLevel & 0xFF) << 8);
            color = color | ((owner.blueLevel & 0xFF) << 0);
            owner.colorPicker.setColor(color);
            // The white bar keeps the white level; the read colour is already scaled, so the colour
            // bar stands at full scale.
            owner.brightnessBar.setProgress(owner.whiteLevel & 255);
            owner.rgbBar.setProgress(255);
        }
    }
}
