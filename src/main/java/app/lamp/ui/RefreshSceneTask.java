package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class RefreshSceneTask implements Runnable {
	final RQ_SceneIndex index;

	public RefreshSceneTask(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void run() {
		RQ_SceneIndex.stopTimeout(index);
		// A lamp in any state other than 80 or 21 is disconnected and reset to 21.
		if (index.currentLamp.state != 80
				&& index.currentLamp.state != 21) {
			RQ_SceneIndex.getBleService(index).disconnect(index.currentLamp.mac);
			index.currentLamp.needsRefresh = true;
			index.currentLamp.state = 21;
		}
		RQ_SceneIndex.getGridAdapter(index).notifyDataSetChanged();
		RQ_SceneIndex.tallyLamps(index);
		// While lamps remain unconnected, an active override only refreshes the UI. If ready,
		// connected and found counts together cover every lamp, the scan restarts; otherwise the
		// next lamp is connected.
		if (RQ_SceneIndex.getConnectedCount(index) < RQ_SceneIndex.getLampCount(index)) {
			if (RQ_SceneIndex.isOverrideActive(index)) {
				RQ_SceneIndex.connectFoundLamp(index);
			} else if (RQ_SceneIndex.getReadyLampCount(index)
					+ RQ_SceneIndex.getConnectedCount(index)
					+ RQ_SceneIndex.getFoundCount(index) >= RQ_SceneIndex.getLampCount(index)) {
				RQ_SceneIndex.resetScanAttempts(index);
				RQ_SceneIndex.setRestartScan(index, true);
				RQ_SceneIndex.toggleScan(index, true);
			} else {
				RQ_SceneIndex.connectNextLamp(index, true);
			}
		} else if (RQ_SceneIndex.isOverrideActive(index)) {
			RQ_SceneIndex.setOverrideActive(index, false);
		}

	}
}
