package app.lamp.ui;

import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SelectLampTask implements Runnable {
	final RQ_SceneIndex index;
	private final String address;
	private final int state;

	public SelectLampTask(RQ_SceneIndex sceneIndex, String address, int stateValue) {
		index = sceneIndex;
		this.address = address;
		state = stateValue;
	}

	/**
	 * Sets the state of the first lamp with this address and makes it current. The
	 * grid refreshes even when nothing matches.
	 */
	public final void run() {
		for (int i = 0; i < RQ_SceneIndex.getLampCount(index); i++) {
			if (AppState.lamps.get(i).mac
					.equals(address)) {
				index.currentLamp = AppState.lamps.get(i);
				AppState.lamps.get(i).state = state;
				break;
			}
		}
		RQ_SceneIndex.getGridAdapter(index).notifyDataSetChanged();
	}
}
