/*
 * Turns broadcast actions from the BLE service and screen events into calls on
 * LampControlFragment. Connection events become state codes for onStateChanged: CONNECTED 20,
 * DISCONNECTED 21, DISCOVERED 10 and WRITE6 80. A connect error or a READ7 reply moves on to the
 * next lamp, through connectNext when scanForConnect is set and through connectFromList otherwise.
 * WRITE2 and WRITE7 acknowledgements are counted against finishedCount and lead to finishSend,
 * switchGroup or requestStatus. Each matched action returns, so one branch runs per intent.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;

final class LampBroadcastReceiver extends BroadcastReceiver {
    final LampControlFragment owner;

    LampBroadcastReceiver(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getStringExtra returns null when the extra is absent, as for screen actions. Only the
        // branches that pass an address on use it.
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
            this.owner.onStateChanged(20, address);
            return;
        }
        if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
            this.owner.onStateChanged(21, address);
            return;
        }
        if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
            this.owner.onStateChanged(10, address);
            return;
        }
        if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
            // connectPending is cleared and any wait timer is cancelled before the next connect
            // attempt starts.
            this.owner.connectPending = false;
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            if (this.owner.scanForConnect) {
                this.owner.connectNext();
                return;
            } else {
                // The error path passes true to connectFromList, while the READ7 path below passes
                // false.
                this.owner.connectFromList(true);
                return;
            }
        }
        // On screen off, any scan is stopped, the wait timer is cancelled, and exiting and
        // MainActivity.pendingReturnFlag are set. When the service is bound, all lamps are
        // disconnected and each lamp is reset to state 21 with retryCount 0, so later connect
        // passes try it again.
        if ("android.intent.action.SCREEN_OFF".equals(action)) {
            if (this.owner.scanning) {
                this.owner.scanDevices(false);
            }
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            this.owner.exiting = true;
            MainActivity.pendingReturnFlag = true;
            if (this.owner.service != null) {
                this.owner.service.disconnectAll();
                for (LampInfo lampInfo : AppState.lamps) {
                    lampInfo.state = 21;
                    lampInfo.retryCount = 0;
                }
                return;
            }
            return;
        }
        if ("android.intent.action.SCREEN_ON".equals(action)) {
            // Screen on reopens MainActivity page 1 with the fragment's current group and scene
            // indexes.
            MainActivity.showPage(1, 0, this.owner.groupIndex, this.owner.sceneIndex, 0, 0);
            return;
        }
        // WRITE1 acknowledgements are ignored.
        if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
            return;
        }
        if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
            // With switchingGroup set, each WRITE2 counts one acknowledged write. The follow-up runs
            // once the count reaches finishedCount.
            if (this.owner.switchingGroup) {
                // sentCount is not reset in this branch. Example: with finishedCount 3, the third
                // WRITE2 triggers the follow-up, and so does every later one.
                this.owner.sentCount++;
                if (this.owner.sentCount >= this.owner.finishedCount) {
                    // switchedOn decides between ending the send and cancelling the timer to
                    // switch group again.
                    if (this.owner.switchedOn) {
                        this.owner.finishSend();
                        return;
                    } else {
                        this.owner.cancelWaitTimer();
                        this.owner.switchGroup(true);
                        return;
                    }
                }
                return;
            }
            // Outside a group switch, a WRITE2 only clears sendingActive, which lets
            // ColorTouchListener, RefreshClickListener and ColorStepTask's callers send again.
            if (this.owner.sendingActive) {
                this.owner.sendingActive = false;
                return;
            }
            return;
        }
        if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
            // State 80 is the state the seek listeners require before they write to a lamp.
            this.owner.onStateChanged(80, address);
            return;
        }
        if ("com.normevo.ble.lamp.WRITE7".equals(action)) {
            if (this.owner.sendingActive) {
                // A resend reads back the status of the lamp that replied and clears resending,
                // without counting toward finishedCount. WRITE7 is ignored entirely unless
                // sendingActive is set.
                if (this.owner.resending) {
                    this.owner.requestStatus(address);
                    this.owner.resending = false;
                    return;
                }
                // With select-all, a round ends when sentCount reaches finishedCount. In timed
                // mode the count restarts and the matching lamps are read back.
                if (this.owner.selectAllBox.isChecked()) {
                    // Example: with finishedCount 2, the first WRITE7 only raises sentCount to 1,
                    // and the second reaches 2 and ends the round.
                    this.owner.sentCount++;
                    if (this.owner.sentCount >= this.owner.finishedCount) {
                        if (this.owner.timeSending) {
                            this.owner.sentCount = 0;
                            // Read back every connected, selected lamp of the current group
                            for (LampInfo lampInfo : AppState.lamps) {
                                // Only lamps in state 80 with isUsed 1 and the same groupId as
                                // currentLamp are read back.
                                if (lampInfo.state == 80 && lampInfo.isUsed == 1 && lampInfo.groupId == this.owner.currentLamp.groupId) {
                                    this.owner.requestStatus(lampInfo.mac);
                                }
                            }
                            return;
                        }
                        this.owner.finishSend();
                        return;
                    }
                    return;
                }
                // For a single lamp, timed mode reads back the replying address; otherwise
                // the send ends.
                if (this.owner.timeSending) {
                    // The single-lamp timed case reads back the lamp that acknowledged.
                    this.owner.requestStatus(address);
                    return;
                } else {
                    this.owner.finishSend();
                    return;
                }
            }
            return;
        }
        if ("com.normevo.ble.lamp.READ7".equals(action)) {
            // The status bytes travel under an extra whose key equals the action string.
            byte[] status = intent.getByteArrayExtra("com.normevo.ble.lamp.READ7");
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            // In timed mode the reply goes to onStatusReply, and the connect sequence is not
            // advanced.
            if (this.owner.timeSending) {
                this.owner.onStatusReply(status, address);
                return;
            }
            this.owner.onDataReceived(status);
            // finishedCount and totalLamps are compared after countLamps runs. Once finishedCount
            // reaches totalLamps, no further connect starts.
            this.owner.countLamps();
            if (this.owner.finishedCount >= this.owner.totalLamps) {
                return;
            }
            if (this.owner.scanForConnect) {
                this.owner.connectNext();
            } else {
                this.owner.connectFromList(false);
            }
        }
    }
}
