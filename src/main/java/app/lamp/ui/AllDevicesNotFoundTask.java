package app.lamp.ui;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneIndex;

public final class AllDevicesNotFoundTask implements Runnable {
	final RQ_SceneIndex index;

	public AllDevicesNotFoundTask(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void run() {
		if (RQ_SceneIndex.isScanning(index))
			RQ_SceneIndex.toggleScan(index, false);
		RQ_SceneIndex.tallyLamps(index);

		// Lamps are recounted after any scan stops. The "all not found" toast and the dialog
		// dismissal happen only when the found count is 0.
		if (RQ_SceneIndex.getFoundCount(index) == 0) {
			AppState.showToast(index.getActivity(),
					R.string.toast_device_allnotfind);
			if (RQ_SceneIndex.getConnectDialog(index) != null) {
				RQ_SceneIndex.getConnectDialog(index).dismiss();
				RQ_SceneIndex.clearConnectDialog(index);
			}
		} 
	}
}
