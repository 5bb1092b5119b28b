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
                // switchedOn is set after the fill here, while switchingGroup is set before it when
                // powering off.
                controller.switchedOn = true;
                Thread.sleep(1000L);
            } else {
                controller.switchingGroup = true;
                Arrays.fill(controller.payload, (byte) 0);
            }
            // Byte 4 ends up 0 in both cases, overriding the -1 fill.
            controller.payload[4] = 0;
            // Reset before any write so acks are counted from zero.
            controller.ackCount = 0;
            controller.startSendTimer();
            // Send to every connected, active lamp of the current group
            for (LampInfo lamp : AppState.lamps) {
                if (lamp.state == 80 && lamp.isUsed == 1 && lamp.groupId == controller.currentLamp.groupId) {
                    controller.bleService.writeCharacteristic(2, lamp.mac, controller.payload);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep skips every write.
            e.printStackTrace();
        }
    }
}
