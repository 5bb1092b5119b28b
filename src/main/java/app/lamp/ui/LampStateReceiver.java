/*
 * Turns BLE service and screen broadcasts into state changes on the single-lamp fragment.
 * Connection events reach onLampStateChanged with codes 20, 21 or 10, and WRITE6 reaches it with
 * 80. Connection errors and READ7 replies drive the next connection attempt through
 * connectFoundLamp or connectNext. WRITE2 and WRITE7 acks are counted in ackCount against
 * connectedCount, either to end a send with finishSend or to start echo reads. READ7 replies
 * either verify such an echo or apply the lamp's state.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;

final class LampStateReceiver extends BroadcastReceiver {
    final LampSingleFragment controller;

    LampStateReceiver(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        // Each connection event is forwarded with its own code: 20 for connected, 21 for
        // disconnected, 10 for discovered.
        if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
            controller.onLampStateChanged(20, address);
        } else if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
            controller.onLampStateChanged(21, address);
        } else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
            controller.onLampStateChanged(10, address);
        } else if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
            // The failed attempt is over, so the pending flag drops before connectFoundLamp or
            // connectNext runs.
            controller.lampPending = false;
            if (controller.waitingResponse) {
                controller.stopWaitTimer();
            }
            // With restartScan set a found lamp is tried; otherwise the next lamp in the list.
            if (controller.restartScan) {
                controller.connectFoundLamp();
            } else {
                controller.connectNext(true);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // On screen-off, scanning and any response timer are stopped, and exiting and
            // MainActivity.pendingReturnFlag are set.
            if (controller.scanning) {
                controller.setScanning(false);
            }
            if (controller.waitingResponse) {
                controller.stopWaitTimer();
            }
            controller.exiting = true;
            MainActivity.pendingReturnFlag = true;
            // Lamp states are reset only when a service is bound: every lamp becomes 21 and its
            // retryCount goes back to 0.
            if (controller.bleService != null) {
                controller.bleService.disconnectAll();
                for (LampInfo lamp : AppState.lamps) {
                    lamp.state = 21;
                    lamp.retryCount = 0;
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Screen-on reopens page 1 with the fragment's current group and scene indexes; the
            // other arguments are 0.
            MainActivity.showPage(1, 0, controller.groupIndex, controller.sceneIndex, 0, 0);
        } else if (!"com.normevo.ble.lamp.WRITE1".equals(action)) {
            if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
                // While the group is switched off and on, each WRITE2 counts one ack; the round
                // ends once acks reach connectedCount, which is the first ack if that count is 0.
                if (controller.switchingGroup) {
                    controller.ackCount = controller.ackCount + 1;
                    if (controller.ackCount >= controller.connectedCount) {
                        // switchedOn is set only by the power-on fill, so without it this is the
                        // power-off round, which stops the wait timer and updates the UI with
                        // true.
                        if (controller.switchedOn) {
                            controller.finishSend();
                        } else {
                            controller.stopWaitTimer();
                            controller.updateOnUiThread(true);
                        }
                    }
                } else if (controller.sending) {
                    controller.sending = false;
                }
            } else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
                // 80 is the state that the send loops require before they write to a lamp.
                controller.onLampStateChanged(80, address);
            } else if ("com.normevo.ble.lamp.WRITE7".equals(action)) {
                // WRITE7 matters only while a send runs. Its cases are a resend, all-lamps mode
                // that counts acks, and single-lamp mode.
                if (controller.sending) {
                    // A resend is read back from this lamp, and the resend ends.
                    if (controller.resending) {
                        controller.requestEcho(address);
                        controller.resending = false;
                    } else if (controller.allCheckBox.isChecked()) {
                        // In all-lamps mode each WRITE7 counts one ack. For example, with
                        // connectedCount 3, the third WRITE7 either resets ackCount and asks each
                        // matching lamp for an echo, or ends the send.
                        controller.ackCount = controller.ackCount + 1;
                        if (controller.ackCount >= controller.connectedCount) {
                            if (controller.waitingAck) {
                                controller.ackCount = 0;
                                for (LampInfo lamp : AppState.lamps) {
                                    // This uses the same filter as the group write in
                                    // LampFillTask: state 80, isUsed 1 and the current lamp's
                                    // groupId.
                                    if (lamp.state == 80 && lamp.isUsed == 1 && lamp.groupId == controller.currentLamp.groupId) {
                                        controller.requestEcho(lamp.mac);
                                    }
                                }
                            } else {
                                controller.finishSend();
                            }
                        }
                    } else if (controller.waitingAck) {
                        // In single-lamp mode, while an ack is awaited only the lamp that answered
                        // is read back; otherwise the send ends at once.
                        controller.requestEcho(address);
                    } else {
                        controller.finishSend();
                    }
                }
            } else if ("com.normevo.ble.lamp.READ7".equals(action)) {
                byte[] payload = intent.getByteArrayExtra("com.normevo.ble.lamp.READ7");
                // A reply has arrived, so the response timer is stopped before the payload is
                // handled.
                if (controller.waitingResponse) {
                    controller.stopWaitTimer();
                }
                // While an ack is awaited the read goes to verifyEcho; otherwise the state is
                // applied, lamps are recounted, and connecting continues while connectedCount is
                // below totalCount.
                if (controller.waitingAck) {
                    controller.verifyEcho(payload, address);
                } else {
                    controller.applyLampState(payload);
                    controller.countLamps();
                    if (controller.connectedCount < controller.totalCount) {
                        if (controller.restartScan) {
                            controller.connectFoundLamp();
                        } else {
                            controller.connectNext(false);
                        }
                    }
                }
            }
        }
    }
}
