/*
 * Refreshes the RQ_LampSingle4 controls from the stored red, green, blue and level bytes. The
 * switch icon follows isSwitchOn. All-zero colour selects mode 1 with the bright bar at the level;
 * any other colour selects mode 0, sets the picker colour and puts the bar at 255.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 在UI线程更新开关按钮与色盘/亮度状态。
 */
public final class SwitchUiUpdateTask implements Runnable {

    final RQ_LampSingle4 lamp;

    public SwitchUiUpdateTask(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        if (RQ_LampSingle4.isSwitchOn(lamp)) {
            RQ_LampSingle4.getSwitchIcon(lamp).setImageResource(com.normevo.ble.lamp.R.drawable.img_switch_on);
        } else {
            RQ_LampSingle4.getSwitchIcon(lamp).setImageResource(com.normevo.ble.lamp.R.drawable.img_switch_off);
        }
        // A single non-zero channel is enough for colour mode; only red 0, green 0 and blue 0
        // together mean brightness only.
        boolean isBrightness = RQ_LampSingle4.getRedByte(lamp) == 0
                && RQ_LampSingle4.getBlueByte(lamp) == 0
                && RQ_LampSingle4.getGreenByte(lamp) == 0;
        if (isBrightness) {
            RQ_LampSingle4.setMode(lamp, 1);
            // Masking with 0xFF turns a stored byte of -56 back into progress 200.
            RQ_LampSingle4.getBrightBar(lamp).setProgress(RQ_LampSingle4.getLevelByte(lamp) & 0xFF);
        } else {
            RQ_LampSingle4.setMode(lamp, 0);
            // Packs as opaque 0xFFRRGGBB: red 0x10, green 0x20, blue 0x30 give 0xFF102030.
            int color = 0xFF000000 | (RQ_LampSingle4.getRedByte(lamp) & 0xFF) << 16
                    | (RQ_LampSingle4.getGreenByte(lamp) & 0xFF) << 8
                    | (RQ_LampSingle4.getBlueByte(lamp) & 0xFF) << 0;
            RQ_LampSingle4.getPicker(lamp).setColor(color);
            // In colour mode the bar is fixed at 255, whatever the level byte holds.
            RQ_LampSingle4.getBrightBar(lamp).setProgress(255);
        }
    }
}
