package app.lamp.ui;

import java.util.Arrays;

/**
 * Fills the shared payload and writes it to the current group; the one-second sleep blocks
 * whichever thread runs this.
 */
final class LampFillTask implements Runnable {
    final LampSingleFragment controller;
    private final boolean powerOn;

    LampFillTask(LampSingleFragment controller, boolean powerOn) {
        this.controller = controller;
        this.powerOn = powerOn;
    }

    @Override
    public final void run() {
        try {
            // Payload bytes are all -1 when the flag is set, all 0 otherwise
            if (powerOn) {
                Arrays.fill(controller.payload, (byte) -1);
                // clearLamps runs after the fill here, while resetLamps runs before it when
                // powering off.
                LampSingleFragment.clearLamps(controller);
                Thread.sleep(1000L);
            } else {
                LampSingleFragment.resetLamps(controller);
                Arrays.fill(controller.payload, (byte) 0);
            }
            // Byte 4 ends up 0 in both cases, overriding the -1 fill.
            controller.payload[4] = 0;
            // Reset before any write so acks are counted from zero.
            controller.ackCount = 0;
            controller.startSendTimer();
            // Send to every connected, active lamp of the current group
            for (LampInfo lamp : AppState.lampInfos) {
                if (lamp.state == 80 && lamp.active == 1 && lamp.groupId == controller.currentLamp.groupId) {
                    controller.bleService.writeCharacteristic(2, lamp.address, controller.payload);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep skips every write.
            e.printStackTrace();
        }
    }
}
