/*
 * Runnable posted by LampTimeReceiver on a READ3 read to show the open schedule on the UI thread,
 * always writing the start hour and minute texts joined by a colon. When bytes 0 and 1 are both
 * nonzero, bit 0 of byte 9 checks the repeat box and bit 7 the switch, so 0x80 checks only the
 * switch; otherwise both are unchecked. It then asks the same lamp for read 4, whose reply reaches
 * the READ4 branch.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampTime;

final class ReadTimeUpdater implements Runnable{
    final LampTimeReceiver receiver;
    private final String address;
    private final byte[] data;
    ReadTimeUpdater(LampTimeReceiver lampTimeReceiver,byte[] data, String address){
        this.receiver=lampTimeReceiver;
        this.data=data;
        this.address=address;
    }
    @Override
    public final void run() {
        if ((data[0] != 0) && (data[1] != 0)) {
            RQ_LampTime.getOpenTimeText(receiver.lampTime).setText(new StringBuilder(String.valueOf(RQ_LampTime.getStartHourText(receiver.lampTime))).append(":").append(RQ_LampTime.getStartMinuteText(receiver.lampTime)).toString());
            boolean bOn = ((byte)(data[9] & 0x1)==1);
            boolean bEnable = (((byte)(data[9] >> 7) & 0x1) == 1);
            RQ_LampTime.getOpenRepeat(receiver.lampTime).setChecked(bOn);
            RQ_LampTime.getOpenSwitch(receiver.lampTime).setChecked(bEnable);
        }else{
            RQ_LampTime.getOpenRepeat(receiver.lampTime).setChecked(false);
            RQ_LampTime.getOpenSwitch(receiver.lampTime).setChecked(false);
            RQ_LampTime.getOpenTimeText(receiver.lampTime).setText(new StringBuilder(String.valueOf(RQ_LampTime.getStartHourText(receiver.lampTime))).append(":").append(RQ_LampTime.getStartMinuteText(receiver.lampTime)).toString());
        }
        // Runs after the widgets are set, whichever branch was taken.
        RQ_LampTime.sendReadRequestOf(receiver.lampTime,4, address);
    }
}
