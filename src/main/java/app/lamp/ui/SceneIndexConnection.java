/*
 * Binds RQ_SceneIndex to the lamp BLE service. On connect, it stores the service and resets all
 * lamps when the screen's group differs from the saved one. It then clears finished and
 * pending-return state, reloads the group's scenes, recounts lamps, and starts connecting when not
 * every lamp is connected.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.os.IBinder;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

public final class SceneIndexConnection implements
		android.content.ServiceConnection {
	final RQ_SceneIndex index;
	public SceneIndexConnection(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		RQ_SceneIndex.markDialogSuppressed(index);
		RQ_SceneIndex.setBleService(index, ((LampBinder) service).getService());
		// A saved group index of -1 skips the reset. Otherwise every lamp is disconnected and set
		// to state 21 with zero retries and a refresh pending, and the current group is saved.
		if (AppState.lamps != null && MainActivity.savedGroupIndex != -1
				&& RQ_SceneIndex.getGroupIndex(index) != MainActivity.savedGroupIndex) {
			RQ_SceneIndex.setFinished(index, true);
			RQ_SceneIndex.getBleService(index).disconnectAll();
            	Iterator iterator = AppState.lamps.iterator();
                while(iterator.hasNext()) {
                    LampInfo lampInfo = (LampInfo)iterator.next();
                    lampInfo.state = 21;
                    lampInfo.retryCount = 0;
                    lampInfo.needsRefresh = true;
                }
            MainActivity.savedGroupIndex = RQ_SceneIndex.getGroupIndex(index);
		}
		// The finished flag set just above also enters this block, so a group change resets the
		// pending, connected-count, stop and finished state too.
		if (RQ_SceneIndex.isFinished(index) || MainActivity.pendingReturnFlag) {
			RQ_SceneIndex.setConnectPending(index, false);
			RQ_SceneIndex.resetConnectedCount(index);
			RQ_SceneIndex.setStopRequested(index, false);
			RQ_SceneIndex.setFinished(index, false);
			MainActivity.pendingReturnFlag = false;
		}
		if (!MainActivity.pendingSceneReturn) {
			AppState.selectedLampIds.clear();
		}
		RQ_SceneIndex.loadGroupScenes(index);
		RQ_SceneIndex.tallyLamps(index);

		// Connecting starts only while fewer lamps are connected than AppState.lamps holds; the
		// connect dialog is shown right after.
		if (RQ_SceneIndex.getConnectedCount(index) < AppState.lamps.size()) {
			// With no lamp connected, group mode is turned off before the next lamp is connected.
			if (RQ_SceneIndex.getConnectedCount(index) == 0)
				RQ_SceneIndex.setGroupMode(index, false);
			RQ_SceneIndex.connectNextLamp(index, false);
			RQ_SceneIndex.showConnectDialog(index, false);
		}
	}

	public final void onServiceDisconnected(ComponentName componentname) {
		// The stored service is set to null when the binding drops.
		RQ_SceneIndex.setBleService(index, null);
	}
}
