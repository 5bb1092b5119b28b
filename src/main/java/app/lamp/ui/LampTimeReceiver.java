/*
 * Turns broadcasts from the lamp BLE service and the system screen on/off actions into steps of
 * the lamp time screen's connect-and-sync flow, reading and changing its state only through static
 * RQ_LampTime accessors. For each lamp, a READ3 reply fills the open time and ReadTimeUpdater then
 * asks for read 4. The READ4 reply fills the close time and moves on to another lamp while fewer
 * are done than exist. WRITE3 and WRITE4 acks drive a time set in the same way, counting acks when
 * the all box is checked.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampTime;

public final class LampTimeReceiver extends BroadcastReceiver {
    final RQ_LampTime lampTime;

    public LampTimeReceiver(RQ_LampTime lampTime) {
        this.lampTime = lampTime;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        // The three connection actions differ only in the state code passed with the address: 20,
        // 21 and 10.
        if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
            RQ_LampTime.onLampStateChanged(this.lampTime, 20, address);
        } else if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
            RQ_LampTime.onLampStateChanged(this.lampTime, 21, address);
        } else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
            RQ_LampTime.onLampStateChanged(this.lampTime, 10, address);
        } else if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
            // A failed connection clears the found flag and any armed timeout before choosing
            // between connecting a found lamp and scanning the next lamp.
            RQ_LampTime.setFoundPending(this.lampTime, false);
            if (RQ_LampTime.isWaitingTimeout(this.lampTime)) {
                RQ_LampTime.disarmTimeoutOf(this.lampTime);
            }
            // isRetryScan picks the next step: connect a lamp already found, or scan for the next
            // lamp with flag true, where the READ4 path passes false.
            if (RQ_LampTime.isRetryScan(this.lampTime)) {
                RQ_LampTime.connectFoundLampOf(this.lampTime);
            } else {
                RQ_LampTime.scanNextOf(this.lampTime, true);
            }
        } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
            // Screen off stops everything: it clears the scan flag and the timeout, marks the
            // screen stopped and sets MainActivity.pendingReturnFlag before any disconnect.
            if (RQ_LampTime.isScanning(this.lampTime)) {
                RQ_LampTime.setScanningOf(this.lampTime, false);
            }
            if (RQ_LampTime.isWaitingTimeout(this.lampTime)) {
                RQ_LampTime.disarmTimeoutOf(this.lampTime);
            }
            RQ_LampTime.markStopped(this.lampTime);
            MainActivity.pendingReturnFlag = true;
            // Lamps are reset to state 21, the code DISCONNECTED gives, with their retry counts
            // zeroed, only when a BLE service exists; otherwise the list keeps its states.
            if (RQ_LampTime.getBleService(this.lampTime) != null) {
                RQ_LampTime.getBleService(this.lampTime).disconnectAll();
                for (LampInfo lamp : AppState.lamps) {
                    lamp.state = 21;
                    lamp.retryCount = 0;
                }
            }
        } else if ("android.intent.action.SCREEN_ON".equals(action)) {
            // Screen on asks MainActivity to show page 1 with this screen's group and scene
            // indexes and 0 for the other arguments.
            MainActivity.showPage(1, 0,
                    RQ_LampTime.getGroupIndex(this.lampTime),
                    RQ_LampTime.getSceneIndex(this.lampTime), 0, 0);
        } else if ("com.normevo.ble.lamp.WRITE3".equals(action)) {
            // Write acks are ignored unless a write is in progress.
            if (RQ_LampTime.isWriting(this.lampTime)) {
                // A pending resend turns the ack into a read of 3 at the acking address and clears
                // the flag, so the next ack takes the normal path.
                if (RQ_LampTime.isResending(this.lampTime)) {
                    RQ_LampTime.sendReadRequestOf(this.lampTime, 3, address);
                    RQ_LampTime.clearResending(this.lampTime);
                } else if (RQ_LampTime.getAllCheckBox(this.lampTime).isChecked()) {
                    RQ_LampTime.setAckCount(this.lampTime, 1 + RQ_LampTime.getAckCount(this.lampTime));
                    if (RQ_LampTime.getAckCount(this.lampTime) >= RQ_LampTime.getDoneCount(this.lampTime)) {
                        RQ_LampTime.setAckCount(this.lampTime, 0);
                        RQ_LampTime.sendTimeSet(this.lampTime, 4);
                    }
                } else {
                    // Unchecked, the first ack moves straight on to time set 4.
                    RQ_LampTime.sendTimeSet(this.lampTime, 4);
                }
            }
        } else if ("com.normevo.ble.lamp.WRITE4".equals(action)) {
            if (RQ_LampTime.isWriting(this.lampTime)) {
                if (RQ_LampTime.isResending(this.lampTime)) {
                    RQ_LampTime.sendReadRequestOf(this.lampTime, 4, address);
                    RQ_LampTime.clearResending(this.lampTime);
                } else if (RQ_LampTime.getAllCheckBox(this.lampTime).isChecked()) {
                    RQ_LampTime.setAckCount(this.lampTime, 1 + RQ_LampTime.getAckCount(this.lampTime));
                    // Only the ack that makes the count equal the done count acts on it.
                    if (RQ_LampTime.getAckCount(this.lampTime) == RQ_LampTime.getDoneCount(this.lampTime)) {
                        // A time set still pending restarts the count and reads 3 from every
                        // matching lamp; with none pending the sync is finished.
                        if (RQ_LampTime.isTimeSetPending(this.lampTime)) {
                            RQ_LampTime.setAckCount(this.lampTime, 0);
                            // Command 3 goes only to lamps in state 80 and isUsed 1 that share the
                            // current lamp's groupId.
                            for (LampInfo lamp : AppState.lamps) {
                                if ((lamp.state == 80) && (lamp.isUsed == 1) && (lamp.groupId == RQ_LampTime.getCurrentLamp(this.lampTime).groupId))
                                    RQ_LampTime.sendReadRequestOf(this.lampTime, 3, lamp.mac);
                            }
                        } else {
                            RQ_LampTime.finishSyncOf(this.lampTime);
                        }
                    }
                } else if (RQ_LampTime.isTimeSetPending(this.lampTime)) {
                    RQ_LampTime.sendReadRequestOf(this.lampTime, 3, RQ_LampTime.getCurrentLamp(this.lampTime).mac);
                } else {
                    RQ_LampTime.finishSyncOf(this.lampTime);
                }
            }
        } else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
            // WRITE6 sets the lamp at the address to state 80, the state the group loop above
            // selects on.
            RQ_LampTime.onLampStateChanged(this.lampTime, 80, address);
        } else if ("com.normevo.ble.lamp.READ3".equals(action)) {
            // value must hold at least 10 bytes, since bytes 7 to 9 are read here and in the
            // updaters.
            byte[] value = intent.getByteArrayExtra("com.normevo.ble.lamp.READ3");
            if (RQ_LampTime.isWaitingTimeout(this.lampTime)) {
                RQ_LampTime.disarmTimeoutOf(this.lampTime);
            }
            // During a time set the reply is an acknowledgement passed to onOpenAck; otherwise it
            // is a schedule read shown on screen.
            if (RQ_LampTime.isTimeSetPending(this.lampTime)) {
                RQ_LampTime.onOpenAck(this.lampTime, value, address);
            } else {
                // hour and minute are stored in bytes 7 and 8
                byte[] hourMinute = new byte[2];
                System.arraycopy(value, 7, hourMinute, 0, 2);
                String hex = AppState.bytesToHex(hourMinute);
                // The first two hex characters become the hour text and the next two the minute
                // text; Integer.parseInt then reads both in base 10.
                RQ_LampTime.setStartHourText(this.lampTime, hex.substring(0, 2));
                RQ_LampTime.setStartMinuteText(this.lampTime, hex.substring(2, 4));
                RQ_LampTime.setStartHour(this.lampTime, Integer.parseInt(RQ_LampTime.getStartHourText(this.lampTime)));
                RQ_LampTime.setStartMinute(this.lampTime, Integer.parseInt(RQ_LampTime.getStartMinuteText(this.lampTime)));
                // Widgets must be set on the UI thread, and the follow-up read 4 is sent from that
                // same runnable.
                this.lampTime.getActivity().runOnUiThread(new ReadTimeUpdater(this, value, address));
            }
        } else if ("com.normevo.ble.lamp.READ4".equals(action)) {
            byte[] value = intent.getByteArrayExtra("com.normevo.ble.lamp.READ4");
            if (RQ_LampTime.isWaitingTimeout(this.lampTime)) {
                RQ_LampTime.disarmTimeoutOf(this.lampTime);
            }
            // Same split as READ3, with onCloseAck for time set replies and the end time fields
            // for reads.
            if (RQ_LampTime.isTimeSetPending(this.lampTime)) {
                RQ_LampTime.onCloseAck(this.lampTime, value, address);
            } else {
                // hour and minute are stored in bytes 7 and 8
                byte[] hourMinute = new byte[2];
                System.arraycopy(value, 7, hourMinute, 0, 2);
                String hex = AppState.bytesToHex(hourMinute);
                RQ_LampTime.setEndHourText(this.lampTime, hex.substring(0, 2));
                RQ_LampTime.setEndMinuteText(this.lampTime, hex.substring(2, 4));
                RQ_LampTime.setEndHour(this.lampTime, Integer.parseInt(RQ_LampTime.getEndHourText(this.lampTime)));
                RQ_LampTime.setEndMinute(this.lampTime, Integer.parseInt(RQ_LampTime.getEndMinuteText(this.lampTime)));
                this.lampTime.getActivity().runOnUiThread(new ReadScheduleUpdater(this, value));
                // A finished read pair ends the initial phase: controls are enabled and the
                // initial flag cleared, which SetTimeClickListener requires, before the success
                // toast.
                RQ_LampTime.enableControls(this.lampTime);
                RQ_LampTime.clearInitial(this.lampTime);
                AppState.showToast(this.lampTime.getActivity(), R.string.toast_lamp_connsucess);
                RQ_LampTime.countLampStatesOf(this.lampTime);
                // After countLampStatesOf the done count is compared with the lamp count; example:
                // 2 of 3 done moves on to another lamp, while 3 of 3 stops here.
                if (RQ_LampTime.getDoneCount(this.lampTime) < RQ_LampTime.getLampCount(this.lampTime)) {
                    if (RQ_LampTime.isRetryScan(this.lampTime)) {
                        RQ_LampTime.connectFoundLampOf(this.lampTime);
                    } else {
                        RQ_LampTime.scanNextOf(this.lampTime, false);
                    }
                }
            }
        }
    }
}
