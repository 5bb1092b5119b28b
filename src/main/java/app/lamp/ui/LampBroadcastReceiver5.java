/*
 * Routes app broadcasts to a scene-index screen, tagged with the lamp address from the intent.
 * Each recognised action becomes either a connection-state event code (20, 21, 10, 81, 80) or a
 * characteristic write or read callback. Connection errors and screen-off also change shared state
 * directly: pending flags, timeout, scan, the connect dialog and, when a BLE service exists, every
 * lamp in AppState.lamps. Actions that match no branch are ignored.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

//BroadcastReceiver事件处理
public final class LampBroadcastReceiver5 extends BroadcastReceiver {
	final RQ_SceneIndex sceneIndex;

	public LampBroadcastReceiver5(RQ_SceneIndex ref) {
		sceneIndex = ref;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String address;
		final String action = intent.getAction();
		// The address extra is read for every action; a missing extra gives null, which is passed
		// on as is.
		address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
		if ("com.normevo.ble.lamp.CONNECTED".equals(action)) {
			// On connect, the connect-pending and timeout flags are set before event 20 is passed on.
			RQ_SceneIndex.setConnectPending(sceneIndex, true);
			RQ_SceneIndex.markTimeoutActive(sceneIndex);
			RQ_SceneIndex.onConnectionStateChanged(sceneIndex, 20, address);
		} else if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
			// A disconnect is dropped entirely when no lamps are known.
			if (RQ_SceneIndex.getLampCount(sceneIndex) == 0) {
				return;
			}

			// A pending lamp removal absorbs one disconnect: its flag is cleared and no event 21
			// goes out. While paused, disconnects are dropped without clearing anything.
			if (RQ_SceneIndex.isLampRemovalPending(sceneIndex)) {
				RQ_SceneIndex.clearLampRemovalPending(sceneIndex);
				return;
			} else if (RQ_SceneIndex.isPaused(sceneIndex)) {
				return;
			}
			RQ_SceneIndex.onConnectionStateChanged(sceneIndex, 21, address);
		} else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
			RQ_SceneIndex.onConnectionStateChanged(sceneIndex, 10, address);
		} else if ("com.normevo.ble.lamp.CONNECTEDERROR".equals(action)) {
			// On a connection error, event 81 goes out first. Then the pending connect is cleared and
			// any timeout stopped. Finally, either a found lamp is connected (restart-scan) or the next
			// lamp is tried.
			RQ_SceneIndex.onConnectionStateChanged(sceneIndex, 81, address);
			RQ_SceneIndex.setConnectPending(sceneIndex, false);
			if (RQ_SceneIndex.isTimeoutActive(sceneIndex)) {
				RQ_SceneIndex.stopTimeout(sceneIndex);
			}
			if (RQ_SceneIndex.isRestartScan(sceneIndex)) {
				RQ_SceneIndex.connectFoundLamp(sceneIndex);
				return;
			} else {
				RQ_SceneIndex.connectNextLamp(sceneIndex, true);
				return;
			}
		} else {
			// Screen off stops scanning and the timeout, closes the connect dialog, requests a
			// stop, resets the done count and raises the static scene-running and pending-return
			// flags.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (RQ_SceneIndex.isScanning(sceneIndex)) {
					RQ_SceneIndex.toggleScan(sceneIndex, false);
				}
				if (RQ_SceneIndex.isTimeoutActive(sceneIndex)) {
					RQ_SceneIndex.stopTimeout(sceneIndex);
				}
				if (RQ_SceneIndex.getConnectDialog(sceneIndex) != null) {
					RQ_SceneIndex.getConnectDialog(sceneIndex).dismiss();
					RQ_SceneIndex.clearConnectDialog(sceneIndex);
				}
				RQ_SceneIndex.setStopRequested(sceneIndex, true);
				RQ_SceneIndex.sceneRunning = true;
				RQ_SceneIndex.resetDoneCount(sceneIndex);
				MainActivity.pendingReturnFlag = true;
				// Lamps are reset only when a BLE service exists; without it the lamp list and
				// grid keep their current states.
				if (RQ_SceneIndex.getBleService(sceneIndex) != null) {
					RQ_SceneIndex.getBleService(sceneIndex).disconnectAll();
					LampInfo device;
					// The loop's update clause runs after each body, so every lamp ends with state
					// 21, zero retries and needsRefresh set.
					for (Iterator iterator = AppState.lamps.iterator(); iterator.hasNext(); device.needsRefresh = true) {
						device = (LampInfo) iterator.next();
						device.state = 21;
						device.retryCount = 0;
					}

					// The grid is redrawn once, after the loop, so every lamp shows its new state.
					RQ_SceneIndex.getGridAdapter(sceneIndex).notifyDataSetChanged();
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Screen on restarts connecting with the next lamp, passing false where the error
				// path passes true.
				RQ_SceneIndex.connectNextLamp(sceneIndex, false);
			} else if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
				// Write confirmations for characteristics 1, 2 and 7 go to the write callback,
				// while WRITE6 is reported as connection event 80 instead.
				RQ_SceneIndex.onCharacteristicWritten(sceneIndex, 1, address);
			} else if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
				RQ_SceneIndex.onCharacteristicWritten(sceneIndex, 2, address);
			} else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
				RQ_SceneIndex.onConnectionStateChanged(sceneIndex, 80, address);
			} else if ("com.normevo.ble.lamp.WRITE7".equals(action)) {
				RQ_SceneIndex.onCharacteristicWritten(sceneIndex, 7, address);
			} else if ("com.normevo.ble.lamp.READ5".equals(action)) {
				// Read broadcasts carry the value under an extra with the same name as the action;
				// a missing extra gives null, which is passed on unchanged.
				final byte value[] = intent.getByteArrayExtra("com.normevo.ble.lamp.READ5");
				RQ_SceneIndex.onCharacteristicRead(sceneIndex, 5, value, address);
			} else if ("com.normevo.ble.lamp.READ7".equals(action)) {
				final byte value[] = intent.getByteArrayExtra("com.normevo.ble.lamp.READ7");
				RQ_SceneIndex.onCharacteristicRead(sceneIndex, 7, value, address);
			}
		}
	}
}
