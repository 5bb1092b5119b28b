package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;

import java.util.List;

/**
 * Routes the lamp service's broadcasts and the screen on/off broadcasts to the owning fragment.
 * Every branch returns, so each intent is handled by at most one action.
 */
final class LampBroadcastReceiver extends BroadcastReceiver {
    final MultiLampFragment owner;

    LampBroadcastReceiver(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null when the intent has no address extra, as with the screen broadcasts.
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
            MultiLampFragment.access$7000(this.owner, 20, address);
            return;
        }
        if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
            MultiLampFragment.access$7000(this.owner, 21, address);
            return;
        }
        if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
            MultiLampFragment.access$7000(this.owner, 10, address);
            return;
        }
        if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
            // A failed connect clears the pending flag and any reply timer. It then moves on to
            // the next lamp, or calls back with true when no connect scan is running.
            this.owner.connectPending = false;
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            if (this.owner.scanForConnect) {
                this.owner.connectNext();
                return;
            } else {
                MultiLampFragment.access$8100(this.owner, true);
                return;
            }
        }
        if ("android.intent.action.SCREEN_OFF".equals(action)) {
            // Screen off stops scanning and the reply timer, then drops every connection.
            if (this.owner.scanning) {
                MultiLampFragment.access$7400(this.owner, false);
            }
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            MultiLampFragment.access$1700(this.owner);
            MainActivity.pendingReturnFlag = true;
            if (this.owner.service != null) {
                this.owner.service.disconnectAll();
                // Each lamp gets status 21 and attempts 0, so a later connect pass, which tries
                // only lamps with no attempts, may try every lamp again. With no service, the
                // registry is left unchanged.
                for (LampInfo lampInfo : (List<LampInfo>) LampRegistry.lamps) {
                    lampInfo.status = 21;
                    lampInfo.attempts = 0;
                }
                return;
            }
            return;
        }
        if ("android.intent.action.SCREEN_ON".equals(action)) {
            MainActivity.showPage(1, 0, this.owner.groupIndex, this.owner.sceneIndex, 0, 0);
            return;
        }
        if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
            return;
        }
        if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
            // With sentBright set, each WRITE2 counts one acknowledged write. The follow-up runs
            // once the count reaches finishedCount.
            if (this.owner.sentBright) {
                this.owner.sentCount++;
                if (this.owner.sentCount >= this.owner.finishedCount) {
                    if (this.owner.sentRgb) {
                        this.owner.finishSend();
                        return;
                    } else {
                        this.owner.cancelWaitTimer();
                        MultiLampFragment.access$8400(this.owner);
                        return;
                    }
                }
                return;
            }
            // Otherwise WRITE2 releases the single outstanding color write, so the next send is
            // accepted.
            if (this.owner.sendingActive) {
                this.owner.sendingActive = false;
                return;
            }
            return;
        }
        if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
            MultiLampFragment.access$7000(this.owner, 80, address);
            return;
        }
        if ("com.normevo.ble.lamp.WRITE7".equals(action)) {
            if (this.owner.sendingActive) {
                if (this.owner.resending) {
                    MultiLampFragment.access$7100(this.owner, address);
                    MultiLampFragment.access$6500(this.owner);
                    return;
                }
                // With select-all, a round ends when sentCount reaches finishedCount. In timed
                // mode the count restarts and the matching lamps are written again.
                if (this.owner.selectAllBox.isChecked()) {
                    this.owner.sentCount++;
                    if (this.owner.sentCount >= this.owner.finishedCount) {
                        if (this.owner.timeSending) {
                            this.owner.sentCount = 0;
                            // Send to every connected, selected lamp of the current group
                            for (LampInfo lampInfo : (List<LampInfo>) LampRegistry.lamps) {
                                if (lampInfo.status == 80 && lampInfo.selected == 1 && lampInfo.groupId == this.owner.currentLamp.groupId) {
                                    MultiLampFragment.access$7100(this.owner, lampInfo.key);
                                }
                            }
                            return;
                        }
                        this.owner.finishSend();
                        return;
                    }
                    return;
                }
                // For a single lamp, timed mode writes again to the replying address; otherwise
                // the send ends.
                if (this.owner.timeSending) {
                    MultiLampFragment.access$7100(this.owner, address);
                    return;
                } else {
                    this.owner.finishSend();
                    return;
                }
            }
            return;
        }
        if ("com.normevo.ble.lamp.READ7".equals(action)) {
            // Null when the extra is missing; it is passed on unchecked.
            byte[] status = intent.getByteArrayExtra("com.normevo.ble.lamp.READ7");
            if (this.owner.waitingReply) {
                this.owner.cancelWaitTimer();
            }
            if (this.owner.timeSending) {
                MultiLampFragment.access$7300(this.owner, status, address);
                return;
            }
            MultiLampFragment.access$6900(this.owner, status);
            this.owner.countLamps();
            // Stop once every lamp has reported; otherwise read the next lamp.
            if (this.owner.finishedCount >= this.owner.totalLamps) {
                return;
            }
            if (this.owner.scanForConnect) {
                this.owner.connectNext();
            } else {
                MultiLampFragment.access$8100(this.owner, false);
            }
        }
    }
}
