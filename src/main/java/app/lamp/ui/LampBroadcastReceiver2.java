/*
 * Translates BLE service broadcasts and system screen events into actions on LampSingleFragment2.
 * Connection broadcasts are forwarded as numeric states, and a connect error moves the connect
 * queue on. Screen-off tears down scanning and every connection, and screen-on reopens page 1.
 * Write acknowledgements drive a write session through writePending, resending, timeSetPending and
 * ackCount. Read replies either go to onWriteResult or are applied as status before the remaining
 * lamps are connected.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.normevo.ble.lamp.MainActivity;

/**
 * 灯组控制页的广播接收器：处理 BLE 连接、读写与屏幕开关广播。
 */
final class LampBroadcastReceiver2 extends BroadcastReceiver {

    final LampSingleFragment2 owner;

    LampBroadcastReceiver2(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, android.content.Intent intent) {
        String action = intent.getAction();
        // The address extra is null when absent, as on the system screen broadcasts; only the
        // service-action branches use it.
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");

        // GATT events reach postConnectionState as status codes: connected 20, disconnected 21,
        // discovered 10, and WRITE6 80.
        if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_GATT_CONNECTED Success");
            owner.postConnectionState(20, address);
        } else if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_GATT_DISCONNECTED Success");
            owner.postConnectionState(21, address);
        } else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_GATT_SERVICES_DISCOVERED Success");
            owner.postConnectionState(10, address);
        } else if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_GATT_CONNECTEDERROR");
            // A failed connect clears the target and any pending timer, then either connects a
            // found lamp or moves on with true.
            owner.hasTarget = false;
            // The wait timer is cancelled only when waitingReply is set, the same guard the
            // screen-off and READ5 branches use.
            if (owner.waitingReply) owner.cancelWaitTimer();
            // This is the same choice as the READ5 branch, except that the fallback here passes
            // true to connectNextLamp where READ5 passes false.
            if (owner.rescanRequested) {
                owner.connectFoundLamp();
            } else {
                owner.connectNextLamp(true);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_SCREEN_OFF");
            if (owner.scanning) owner.setScanning(false);
            if (owner.waitingReply) owner.cancelWaitTimer();
            // detaching and pendingReturnFlag are set whether or not the service is bound.
            owner.detaching = true;
            MainActivity.pendingReturnFlag = true;
            if (owner.service != null) {
                // With a bound service, every lamp is disconnected and each entry is reset to
                // state 21 with retryCount 0. A later connect pass then treats every lamp as
                // untried, since it only tries lamps with retryCount at or below 0.
                owner.service.disconnectAll();
                for (LampInfo dev : AppState.lamps) {
                    dev.state = 21;
                    dev.retryCount = 0;
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Reopens page 1 with the stored group and scene indexes and zeros for the other
            // arguments.
            MainActivity.showPage(1, 0, owner.groupIndex, owner.sceneIndex, 0, 0);
        } else if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_RQVIBRATE_WRITE1 Success");
            // The switch icon is refreshed on every WRITE1, even when no write is pending.
            owner.updateSwitchIcon();
            if (owner.writePending) {
                // A resend is answered with a status request to the replying lamp. resending is
                // then cleared, so the next acknowledgement takes the normal path.
                if (owner.resending) {
                    owner.requestStatus(address);
                    owner.resending = false;
                } else if (owner.allCheckBox.isChecked()) {
                    owner.ackCount++;
                    if (owner.ackCount >= owner.connectedCount) {
                        if (owner.timeSetPending) {
                            Log.e("VerifyAll", "isVerifyAll:Begin");
                            // ackCount is reset so a later write round counts from zero. Status
                            // requests go only to lamps in state 80, with isUsed 1, in
                            // currentLamp's group.
                            owner.ackCount = 0;
                            for (LampInfo dev : AppState.lamps) {
                                if (dev.state == 80 && dev.isUsed == 1
                                        && dev.groupId == owner.currentLamp.groupId) {
                                    owner.requestStatus(dev.mac);
                                }
                            }
                        } else {
                            owner.finishWrite();
                        }
                    }
                } else if (owner.timeSetPending) {
                    // For a single-lamp write with timeSetPending, only the replying lamp is asked
                    // for status and the write is not finished yet.
                    owner.requestStatus(address);
                } else {
                    owner.finishWrite();
                }
            }
        } else if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_RQVIBRATE_WRITE2 Success");
        } else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_RQVIBRATE_WRITE6 Success");
            // WRITE6 is handled as a connection state change with code 80, the state the group
            // verification above filters on.
            owner.postConnectionState(80, address);
        } else if ("com.normevo.ble.lamp.READ5".equals(action)) {
            Log.d("RQ_LampSingle2", "ACTION_RQVIBRATE_READ5 Success");
            byte[] value = intent.getByteArrayExtra("com.normevo.ble.lamp.READ5");
            // A reply has arrived, so any wait timer still running is cancelled.
            if (owner.waitingReply) owner.cancelWaitTimer();
            // While timeSetPending holds, the raw reply goes to onWriteResult. Otherwise it is
            // applied as status, the target is released, and the next lamp is connected if the
            // list is not fully connected.
            if (owner.timeSetPending) {
                owner.onWriteResult(value, address);
            } else {
                owner.applyStatus(value);
                owner.hasTarget = false;
                owner.countLamps();
                if (owner.connectedCount < owner.listSize) {
                    Log.e("RQ_LampSingle2", "Connect:" + owner.connectedCount + "_Used:" + owner.totalCount);
                    if (owner.rescanRequested) {
                        owner.connectFoundLamp();
                    } else {
                        // After a read the next lamp is requested with false, whereas the
                        // connect-error branch and ConnectRetryTask pass true.
                        owner.connectNextLamp(false);
                    }
                }
            }
        }
    }
}
