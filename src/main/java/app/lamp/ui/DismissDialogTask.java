/*
 * Tears down the connect UI on RQ_SceneIndex. If a connect dialog exists, it is dismissed and
 * cleared; if a connect handler exists, its pending connect runnable is removed and both are
 * cleared.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class DismissDialogTask implements Runnable {
	final RQ_SceneIndex index;

	public DismissDialogTask(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void run() {
		if (RQ_SceneIndex.getConnectDialog(index) != null) {
			RQ_SceneIndex.getConnectDialog(index).dismiss();
			RQ_SceneIndex.clearConnectDialog(index);
		}
		if (RQ_SceneIndex.getConnectHandler(index) != null) {
			RQ_SceneIndex.getConnectHandler(index).removeCallbacks(RQ_SceneIndex.getConnectRunnable(index));
			RQ_SceneIndex.clearConnectRunnable(index);
			RQ_SceneIndex.clearConnectHandler(index);
		}
	}
}
