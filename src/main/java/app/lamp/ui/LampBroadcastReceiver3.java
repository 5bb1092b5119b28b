/*
 * Reacts to broadcasts from the lamp Bluetooth layer and to screen on/off by updating the shared
 * RQ_LampSingle4 instance and the entries in AppState.lamps. Each action string is tested in turn,
 * and the first match runs its branch and returns. Unmatched actions do nothing. Connection events
 * become state codes through onStateChange. Errors and completed reads move on to the next
 * connection, and write acknowledgements advance the wait checked through isWaiting. The address
 * extra is read for every action, so getStringExtra returns null when a broadcast lacks it, as
 * screen broadcasts do.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampSingle4;

public final class LampBroadcastReceiver3 extends BroadcastReceiver {
  final RQ_LampSingle4 lamp;
  
  public LampBroadcastReceiver3(RQ_LampSingle4 lamp) { this.lamp = lamp; }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
    if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
      RQ_LampSingle4.onStateChange(this.lamp, 20, address);
      return;
    } 
    if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
      RQ_LampSingle4.onStateChange(this.lamp, 21, address);
      return;
    } 
    if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
      RQ_LampSingle4.onStateChange(this.lamp, 10, address);
      return;
    } 
    // On a connection error the found flag is cleared and the timer stopped first. Then it either
    // connects a found lamp while rescanning is set, or tries the next connection.
    if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
      RQ_LampSingle4.setFound(this.lamp, false);
      if (RQ_LampSingle4.isBleTimerActive(this.lamp))
        RQ_LampSingle4.stopBleTimer(this.lamp); 
      if (RQ_LampSingle4.isRescanning(this.lamp)) {
        RQ_LampSingle4.connectFoundLampOf(this.lamp);
        return;
      } 
      RQ_LampSingle4.connectFrom(this.lamp, true);
      return;
    } 
    // On screen off, lamp entries are reset only when a service exists, because disconnectAll is
    // called on that service.
    if ("android.intent.action.SCREEN_OFF".equals(action)) {
      if (RQ_LampSingle4.isScanning(this.lamp))
        RQ_LampSingle4.setScanningOf(this.lamp, false); 
      if (RQ_LampSingle4.isBleTimerActive(this.lamp))
        RQ_LampSingle4.stopBleTimer(this.lamp); 
      RQ_LampSingle4.setQuiet(this.lamp);
      MainActivity.pendingReturnFlag = true;
      if (RQ_LampSingle4.getService(this.lamp) != null) {
        RQ_LampSingle4.getService(this.lamp).disconnectAll();
        // mark every known lamp as disconnected
        for (LampInfo lampDevice : AppState.lamps) {
          lampDevice.state = 21;
          lampDevice.retryCount = 0;
        } 
      } 
      return;
    } 
    if ("android.intent.action.SCREEN_ON".equals(action)) {
      // Screen on only redraws page 1 with the current group and scene indices and starts no
      // reconnection.
      MainActivity.showPage(1, 0, RQ_LampSingle4.getGroupIndex(this.lamp), RQ_LampSingle4.getSceneIndex(this.lamp), 0, 0);
      return;
    } 
    // WRITE1 is received but nothing is done with it.
    if ("com.normevo.ble.lamp.WRITE1".equals(action))
      return; 
    if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
      // WRITE2 is acted on only while waiting. A pending resend reads the writing lamp back and
      // clears the flag. With the all-lamps box checked, acks are counted. Otherwise the lamp is
      // read back when time setting is on, or the setting finishes at once.
      if (RQ_LampSingle4.isWaiting(this.lamp))
        if (RQ_LampSingle4.isResending(this.lamp)) {
          RQ_LampSingle4.requestLampState(this.lamp, address);
          RQ_LampSingle4.clearResending(this.lamp);
        } else if (RQ_LampSingle4.getAllCheck(this.lamp).isChecked()) {
          // count acknowledgements until every online lamp has answered
          RQ_LampSingle4.setAckCount(this.lamp, RQ_LampSingle4.getAckCount(this.lamp) + 1);
          // Once the count reaches the online count while time setting, the count restarts. Then
          // every selected lamp in state 80 (set by WRITE6) in the current lamp's group is
          // read back.
          if (RQ_LampSingle4.getAckCount(this.lamp) >= RQ_LampSingle4.getOnlineCount(this.lamp))
            if (RQ_LampSingle4.isTimeSetting(this.lamp)) {
              RQ_LampSingle4.setAckCount(this.lamp, 0);
              for (LampInfo lampDevice : AppState.lamps) {
                if (lampDevice.state == 80) {
                  if (lampDevice.isUsed == 1) {
                    // The group is compared with that of the lamp returned by getLamp, so selected
                    // lamps in other groups are not read back.
                    if (lampDevice.groupId == (RQ_LampSingle4.getLamp(this.lamp)).groupId)
                      RQ_LampSingle4.requestLampState(this.lamp, lampDevice.mac); 
                    continue;
                  } 
                  continue;
                } 
              } 
            } else {
              RQ_LampSingle4.finishSetting(this.lamp);
            }  
        } else if (RQ_LampSingle4.isTimeSetting(this.lamp)) {
          RQ_LampSingle4.requestLampState(this.lamp, address);
        } else {
          RQ_LampSingle4.finishSetting(this.lamp);
        }  
      return;
    } 
    if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
      RQ_LampSingle4.onStateChange(this.lamp, 80, address);
      return;
    } 
    if ("com.normevo.ble.lamp.READ5".equals(action)) {
      // READ5 carries the lamp's reply bytes, and the timer is stopped before either path below
      // uses them.
      byte[] value = intent.getByteArrayExtra("com.normevo.ble.lamp.READ5");
      if (RQ_LampSingle4.isBleTimerActive(this.lamp))
        RQ_LampSingle4.stopBleTimer(this.lamp); 
      if (RQ_LampSingle4.isTimeSetting(this.lamp)) {
        RQ_LampSingle4.handleAck(this.lamp, value, address);
        return;
      } 
      // Outside time setting, the reply is applied and the counts are refreshed, then the found
      // flag is cleared before the next lamp is sought.
      RQ_LampSingle4.applyBytes(this.lamp, value);
      RQ_LampSingle4.refreshCounts(this.lamp);
      RQ_LampSingle4.setFound(this.lamp, false);
      // While fewer lamps are online than listed, connecting goes on from the rescan result or
      // through connectFrom(false), unlike the error path, which passes true. Once all are online,
      // nothing more is started.
      if (RQ_LampSingle4.getOnlineCount(this.lamp) < RQ_LampSingle4.getListSize(this.lamp)) {
        if (RQ_LampSingle4.isRescanning(this.lamp)) {
          RQ_LampSingle4.connectFoundLampOf(this.lamp);
          return;
        } 
        RQ_LampSingle4.connectFrom(this.lamp, false);
        return;
      } 
    } 
  }
}
