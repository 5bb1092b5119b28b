/*
 * Runnable posted by LampTimeReceiver on a READ4 read to show the close schedule on the UI thread,
 * always writing the end hour and minute texts joined by a colon. When bytes 0 and 1 are both
 * nonzero, bit 0 of byte 9 sets the repeat box and bit 7 the switch, so 0x81 checks both and 0x01
 * checks only repeat; otherwise both are unchecked.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampTime;

final class ReadScheduleUpdater implements Runnable{
    final LampTimeReceiver receiver;
    private final byte[] data;
    ReadScheduleUpdater(LampTimeReceiver lampTimeReceiver,byte[] data){
        this.receiver=lampTimeReceiver;
        this.data=data;
    }
    @Override
    public final void run() {
        if ((data[0] != 0) && (data[1] != 0)) {
            RQ_LampTime.getCloseTimeText(receiver.lampTime).setText(new StringBuilder(String.valueOf(RQ_LampTime.getEndHourText(receiver.lampTime))).append(":").append(RQ_LampTime.getEndMinuteText(receiver.lampTime)).toString());
            boolean repeat = ((byte)(data[9] & 0x1)==1);
            // Byte 9 is sign-extended before the shift, so the & 0x1 is what isolates bit 7.
            boolean enable = (((byte)(data[9] >> 7) & 0x1) == 1);
            RQ_LampTime.getCloseRepeat(receiver.lampTime).setChecked(repeat);
            RQ_LampTime.getCloseSwitch(receiver.lampTime).setChecked(enable);
        }else{
            RQ_LampTime.getCloseRepeat(receiver.lampTime).setChecked(false);
            RQ_LampTime.getCloseSwitch(receiver.lampTime).setChecked(false);
            RQ_LampTime.getCloseTimeText(receiver.lampTime).setText(new StringBuilder(String.valueOf(RQ_LampTime.getEndHourText(receiver.lampTime))).append(":").append(RQ_LampTime.getEndMinuteText(receiver.lampTime)).toString());
        }
    }
}
