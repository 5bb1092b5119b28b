/*
 * Starts a retry connection to the first lamp in state 7 that has not been retried yet, and arms
 * the pending, restart and override flags and the timeout. If no such lamp exists, it clears those
 * flags, stops the timeout and closes the connect dialog.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class ScanNextLampTask implements Runnable {
	final RQ_SceneIndex index;

	public ScanNextLampTask(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void run() {
		// The override flag is cleared first, so the check after the loop shows whether a
		// connection was started in this run.
		RQ_SceneIndex.setOverrideActive(index, false);
		for (int i = 0; i < AppState.lamps.size(); i++) {
			if (AppState.lamps.get(i).state != 7)
				continue;
			index.currentLamp = AppState.lamps.get(i);
			// Each lamp gets one retry: retryCount becomes 1, so later runs skip the lamp until
			// its count is reset to 0.
			if (index.currentLamp.retryCount <= 0) {
				index.currentLamp.retryCount++;
				RQ_SceneIndex.setConnectPending(index, true);
				RQ_SceneIndex.setRestartScan(index, true);
				RQ_SceneIndex.setCurrentPosition(index, i);
				RQ_SceneIndex.setOverrideActive(index, true);
				RQ_SceneIndex.startTimeout(index);
				index.currentLamp.needsRefresh = false;
				RQ_SceneIndex.getBleService(index)
						.connect(index.currentLamp.mac);
				break;
			}
		}

		if (!RQ_SceneIndex.isOverrideActive(index)) {
			RQ_SceneIndex.setRestartScan(index, false);
			RQ_SceneIndex.setConnectPending(index, false);
			RQ_SceneIndex.stopTimeout(index);
			if (RQ_SceneIndex.getConnectDialog(index) != null) {
				RQ_SceneIndex.getConnectDialog(index).dismiss();
				RQ_SceneIndex.clearConnectDialog(index);
			}
		}
	}
}
