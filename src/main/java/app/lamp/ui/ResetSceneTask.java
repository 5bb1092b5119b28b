/*
 * Runs the scene-done check on RQ_SceneIndex first, then dismisses and clears the connect dialog
 * when one is set.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class ResetSceneTask implements Runnable {
	final RQ_SceneIndex index;

	public ResetSceneTask(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void run() {
		RQ_SceneIndex.checkSceneDone(index);
		if (RQ_SceneIndex.getConnectDialog(index) != null) {
			RQ_SceneIndex.getConnectDialog(index).dismiss();
			RQ_SceneIndex.clearConnectDialog(index);
		}
	}
}
