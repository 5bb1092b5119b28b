/*
 * Turns BLE service broadcasts and screen events into calls on LampSingleFragment3. Connect,
 * disconnect, discover and WRITE6 map to onStateChanged codes 20, 21, 10 and 80. A connect error
 * moves on to another lamp, and WRITE2 acknowledgements drive send completion. READ5 status bytes
 * either go to onStatusReceived or are applied while connecting continues. Screen off stops all
 * activity and resets every lamp, and screen on reopens page 1.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;

import java.util.Iterator;

final class LampBroadcastReceiver4 extends BroadcastReceiver {
    final LampSingleFragment3 owner;

    LampBroadcastReceiver4(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The screen broadcasts carry no such extra, so deviceAddress is null for them and only
        // the BLE actions use it.
        String deviceAddress = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
        if("com.normevo.ble.lamp.CONNECTED".equals(intentAction)) {
            // Codes 21 and 80 passed to onStateChanged are also LampInfo.state values in this package.
            owner.onStateChanged(20, deviceAddress);
        } else if("com.normevo.ble.lamp.DISCONNECTED".equals(intentAction)) {
            owner.onStateChanged(21, deviceAddress);
        } else if("com.normevo.ble.lamp.DISCOVERED".equals(intentAction)) {
            owner.onStateChanged(10, deviceAddress);
        } else if("com.normevo.ble.lamp.CONNECTEDERROR".equals(intentAction)) {
            // A failed connect clears the in-flight flag; in reconnect mode a found lamp is
            // connected instead of moving on to the next lamp.
            owner.lampFound = false;
            // waitingReply shows whether a timer is running, so the timer is cancelled only then.
            if(owner.waitingReply) {
                owner.cancelWaitTimer();
            }
            if(owner.reconnecting) {
                owner.connectFoundLamp();
            } else {
                owner.connectNext(true);
            }
        } else if("android.intent.action.SCREEN_OFF".equals(intentAction)) {
            // On screen off, scanning and the wait timer stop and the page is marked as exiting.
            if(owner.scanning) {
                owner.setScanning(false);
            }
            if(owner.waitingReply) {
                owner.cancelWaitTimer();
            }
            owner.exiting = true;
            MainActivity.pendingReturnFlag = true;
            if(owner.service != null) {
                // Every connection is dropped, then each lamp goes back to state 21 with
                // retryCount 0, so a later connect pass tries each lamp again. This happens only
                // when a service is bound.
                owner.service.disconnectAll();
                Iterator<LampInfo> lampListIter = AppState.lamps.iterator();
                while(lampListIter.hasNext()) {
                    LampInfo eachLamp = lampListIter.next();
                    eachLamp.state = 21;
                    eachLamp.retryCount = 0;
                }
            }
        } else if("android.intent.action.SCREEN_ON".equals(intentAction)) {
            // Reopens page 1 with the fragment's current group and scene indexes.
            MainActivity.showPage(1, 0, owner.groupIndex, owner.sceneIndex, 0, 0);
        } else if(!"com.normevo.ble.lamp.WRITE1".equals(intentAction)) {
            // WRITE1 needs no handling
            if("com.normevo.ble.lamp.WRITE2".equals(intentAction)) {
                // Acknowledgements count only while a send is in progress; at any other time
                // WRITE2 does nothing.
                if(owner.sending) {
                    // While a resend is still pending, the acknowledging lamp is read back
                    // (characteristic 5) and the resending flag cleared.
                    if(owner.resending) {
                        owner.requestStatus(deviceAddress);
                        owner.resending = false;
                    } else {
                        // With the all box checked, acknowledgements are counted until they reach
                        // connectedCount, e.g. with 3 connected lamps the third WRITE2 completes
                        // the round.
                        if(owner.allCheckBox.isChecked()) {
                            owner.ackCount++;
                            if(owner.ackCount >= owner.connectedCount) {
                                if(owner.timeSetting) {
                                    // ackCount returns to zero before the read-back, so the next
                                    // round counts from zero.
                                    owner.ackCount = 0;
                                    Iterator<LampInfo> deviceIter = AppState.lamps.iterator();
                                    while(deviceIter.hasNext()) {
                                        LampInfo ld = deviceIter.next();
                                        // Then every lamp in state 80 with isUsed 1 in this
                                        // lamp's group is read back.
                                        if(ld.state == 80 && ld.isUsed == 1 && ld.groupId == owner.lamp.groupId) {
                                            owner.requestStatus(ld.mac);
                                        }
                                    }
                                } else {
                                    // Without time setting, the round ends as soon as every
                                    // connected lamp has acknowledged.
                                    owner.finishSend();
                                }
                            }
                        } else if(owner.timeSetting) {
                            // A single lamp is read back directly at the acknowledging
                            // address.
                            owner.requestStatus(deviceAddress);
                        } else {
                            owner.finishSend();
                        }
                    }
                }
            } else if("com.normevo.ble.lamp.WRITE6".equals(intentAction)) {
                owner.onStateChanged(80, deviceAddress);
            } else if("com.normevo.ble.lamp.READ5".equals(intentAction)) {
                byte[] readData = intent.getByteArrayExtra("com.normevo.ble.lamp.READ5");
                // Any status reply ends the wait, so a running timer is cancelled first.
                if(owner.waitingReply) {
                    owner.cancelWaitTimer();
                }
                if(owner.timeSetting) {
                    // In time-setting mode the raw bytes and the sender go to onStatusReceived.
                    // Otherwise the status is applied as part of the connect pass.
                    owner.onStatusReceived(readData, deviceAddress);
                } else {
                    owner.applyStatus(readData);
                    owner.countLamps();
                    // lampFound is cleared once the connected lamp has answered, before the next
                    // lamp is chosen.
                    owner.lampFound = false;
                    // Connecting goes on only while fewer lamps are connected than exist.
                    // connectNext gets false here, where it gets true after a connect error.
                    if(owner.connectedCount < owner.totalLamps) {
                        if(owner.reconnecting) {
                            owner.connectFoundLamp();
                        } else {
                            owner.connectNext(false);
                        }
                    }
                }
            }
        }
    }
}
