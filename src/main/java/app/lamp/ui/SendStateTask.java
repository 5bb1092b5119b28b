/*
 * Sends an all-on or all-off payload to every lamp in the current lamp's group. "On" fills
 * defaultData with 0xFF, sets switchedOn and sleeps one second on the calling thread. "Off" sets
 * switchingGroup and fills the payload with zeros. In both cases byte 4 is cleared and sentCount
 * is reset before the timeout timer starts.
 */
package app.lamp.ui;

import java.util.Arrays;

final class SendStateTask implements Runnable {

    final LampControlFragment owner;
    private final boolean on;

    SendStateTask(LampControlFragment fragment, boolean on) {
        this.owner = fragment;
        this.on = on;
    }

    @Override
    public final void run() {
        try {
            if (this.on) {
                Arrays.fill(this.owner.defaultData, (byte) -1);
                this.owner.switchedOn = true;
                Thread.sleep(1000L);
            } else {
                this.owner.switchingGroup = true;
                Arrays.fill(this.owner.defaultData, (byte) 0);
            }
            this.owner.defaultData[4] = 0;
            this.owner.sentCount = 0;
            this.owner.startTimeoutTimer();
            // Lamps in other groups, lamps not in state 80, and lamps whose isUsed is not 1 are
            // skipped.
            for (LampInfo lampInfo : AppState.lamps) {
                if (lampInfo.state == 80 && lampInfo.isUsed == 1 && lampInfo.groupId == this.owner.currentLamp.groupId) {
                    this.owner.service.writeCharacteristic(2, lampInfo.mac, this.owner.defaultData);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
