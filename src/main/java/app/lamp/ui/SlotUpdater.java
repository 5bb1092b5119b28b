/*
 * Applies the color picker's value to the selected slot and sends it to the current lamp. On each
 * result it takes the slot at selectedIndex and stores the white level, the key and the color
 * split into bytes. It then redraws the list and writes five bytes through writeCharacteristic(2,
 * …), marking sending.
 */
package app.lamp.ui;

final class SlotUpdater implements ResultListener {
    final LampSingleFragment controller;

    SlotUpdater(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onResult() {
        // Skipped while loading or while suppressListener is set; the flag is held across the list
        // redraw below so a result fired during it does nothing.
        if (!controller.loading && !controller.suppressListener) {
            controller.currentChannel = controller.channels.get(controller.selectedIndex);
            if (controller.currentChannel.selected) {
                controller.suppressListener = true;
                if (controller.currentChannel.selected) {
                    controller.rgbBar.setProgress(255);
                    controller.currentChannel.white = controller.whiteLevel;
                    controller.currentChannel.key = controller.colorPicker.getColor();
                    // Split the picked color into its wire bytes (slot red/green/blue = G, B, R)
                    controller.currentChannel.blue = (byte) ((controller.colorPicker.getColor() & 16711680) >> 16);
                    controller.currentChannel.red = (byte) ((controller.colorPicker.getColor() & 65280) >> 8);
                    controller.currentChannel.green = (byte) ((controller.colorPicker.getColor() & 255) >> 0);
                    // Sent as whiteLevel, green, blue, red; byte 4 stays 0.
                    controller.pendingData = new byte[5];
                    // For color 0xFF112233 the bytes are whiteLevel, 0x22, 0x33 and 0x11, that is
                    // green, blue and red, the same order ColorTouchListener2 uses.
                    controller.pendingData[0] = controller.whiteLevel;
                    controller.pendingData[1] = controller.currentChannel.red;
                    controller.pendingData[2] = controller.currentChannel.green;
                    controller.pendingData[3] = controller.currentChannel.blue;
                    controller.adapter.notifyDataSetChanged();
                    controller.suppressListener = false;
                    // sending is set before the write and a later WRITE2 clears it; until then the
                    // touch and connect handlers ignore input.
                    controller.sending = true;
                    controller.bleService.writeCharacteristic(2, controller.currentLamp.mac, controller.pendingData);
                }
            }
        }
    }
}
