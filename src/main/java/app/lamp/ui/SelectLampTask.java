package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SelectLampTask implements Runnable {
	final RQ_SceneIndex index;
	private final String sceneKey;
	private final int state;

	public SelectLampTask(RQ_SceneIndex r, String scene, int stateValue) {
		index = r;
		sceneKey = scene;
		state = stateValue;
	}

	/**
	 * Sets the state of the first lamp whose address equals sceneKey and makes it current. The
	 * grid refreshes even when nothing matches.
	 */
	public final void run() {
		for (int i = 0; i < RQ_SceneIndex.getLampCount(index); i++) {
			if (((LampInfo) AppState.lamps.get(i)).mac
					.equals(sceneKey)) {
				index.currentLamp = (LampInfo) AppState.lamps.get(i);
				((LampInfo) AppState.lamps.get(i)).state = state;
				break;
			}
		}
		RQ_SceneIndex.getGridAdapter(index).notifyDataSetChanged();
	}
}
