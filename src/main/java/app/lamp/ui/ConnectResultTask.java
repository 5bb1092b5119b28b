/*
 * Handles one lamp's connection status on the UI thread. For status 21 or 80 it first stores the
 * status on the lamp with that address, makes it targetLamp and recounts the current group's used
 * and state-80 lamps. Status 10 then sends a pair request. Status 21 clears pending writes and
 * either disables the controls or moves on to another lamp. Status 80 reads the current lamp's
 * status or keeps connecting the others.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.R;

final class ConnectResultTask implements Runnable {
  final LampSingleFragment2 outer;
  private final int status;
  private final String address;

  ConnectResultTask(LampSingleFragment2 outer, int status, String address) {
    this.outer = outer;
    this.status = status;
    this.address = address;
  }

  @Override public void run() {
    if (status == 21 || status == 80) {
      outer.connectedCount = 0;
      outer.totalCount = 0;
      for (LampInfo lamp : AppState.lamps) {
        if (lamp.mac.equals(address)) {
          lamp.state = status;
          outer.targetLamp = lamp;
        }
        if (lamp.isUsed == 1 && lamp.groupId == outer.currentLamp.groupId) {
          ++outer.totalCount;
          if (lamp.state == 80) {
            ++outer.connectedCount;
          }
        }
      }
    }
    switch (status) {
      default:
        break;
      case 10:
        // Relies on targetLamp already being set, by loadLamp or by an earlier 21 or 80 status.
        outer.sendPairRequest(address, outer.targetLamp.firm);
        break;
      case 21:
        outer.writePending = false;
        outer.timeSetPending = false;
        if (outer.detaching) {
          outer.setControlsEnabled(false);
        } else {
          if (outer.waitingReply) {
            outer.cancelWaitTimer();
          }
          if (!outer.paused) {
            if (outer.reconnectOnDrop) {
              outer.connectFoundLamp();
            } else if (outer.targetLamp.retryCount <= 0) {
              outer.setControlsEnabled(false);
              if (address.equals(outer.currentLamp.mac)) {
                AppState.showToast(outer.getActivity(), R.string.toast_lamp_disconnect);
              }
              outer.connectNextLamp(true);
            }
          }
        }
        break;
      case 80:
        if (outer.waitingReply) {
          outer.cancelWaitTimer();
        }
        if (address.equals(outer.currentLamp.mac)) {
          outer.requestStatus(address);
        } else if (outer.connectedCount < outer.listSize) {
          if (outer.rescanRequested) {
            outer.connectFoundLamp();
          } else {
            outer.connectNextLamp(true);
          }
        }
        break;
    }
  }
}
