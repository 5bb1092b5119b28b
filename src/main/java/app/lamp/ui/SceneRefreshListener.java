/*
 * Pull-down handler for the lamp grid. It stamps the refresh time and ends the refresh animation
 * at once. Unless a timeout is already running, it then resets connection bookkeeping and starts
 * connecting lamps that are not yet connected. Pull-up does nothing.
 */
package app.lamp.ui;

import android.text.format.DateUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

//刷新功能监听
public final class SceneRefreshListener implements PullListener {
	final RQ_SceneIndex sceneIndex;

	public SceneRefreshListener(RQ_SceneIndex ref) {
		sceneIndex = ref;
	}

	@Override
	public final void onPullDownToRefresh(PullToRefreshBase base) {
		final String label = DateUtils.formatDateTime(sceneIndex.getActivity(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
		base.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// The refresh indicator closes immediately; connection progress is shown through the
		// connect dialog instead.
		RQ_SceneIndex.getLampGridView(sceneIndex).onRefreshComplete();
		// While a timeout runs, only the dialog is shown again, with true, and nothing is reset.
		if (RQ_SceneIndex.isTimeoutActive(sceneIndex)) {
			RQ_SceneIndex.showConnectDialog(sceneIndex, true);
			return;
		}
		RQ_SceneIndex.setConnectPending(sceneIndex, false);
		RQ_SceneIndex.sceneRunning = true;
		RQ_SceneIndex.resetScanAttempts(sceneIndex);
		// There is nothing to reconnect when the list is empty or the connected count already
		// reaches the lamp count, for example 3 of 3.
		if (AppState.lamps.size() <= 0 || RQ_SceneIndex.getConnectedCount(sceneIndex) >= AppState.lamps.size()) {
			return;
		}
		LampInfo lamp=null;
		for (Iterator iterator = AppState.lamps.iterator(); iterator.hasNext();) {
			lamp = (LampInfo) iterator.next();
			// Lamps outside states 80, 21 and 7 are disconnected, marked for refresh and set to 21.
			// Every lamp's retries restart at zero.
			if (lamp.state != 80 && lamp.state != 21 && lamp.state != 7) {
				lamp.needsRefresh = true;
				RQ_SceneIndex.getBleService(sceneIndex).disconnect(lamp.mac);
				lamp.state = 21;
			}
			lamp.retryCount = 0;
		}
		RQ_SceneIndex.tallyLamps(sceneIndex);
		RQ_SceneIndex.connectNextLamp(sceneIndex, false);
		RQ_SceneIndex.showConnectDialog(sceneIndex, false);
	}

	@Override
	public final void onPullUpToRefresh(PullToRefreshBase base) {
	}

}
