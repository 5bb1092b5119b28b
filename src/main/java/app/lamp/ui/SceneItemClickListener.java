/*
 * Handles taps on the lamp grid by taking the LampInfo at the tapped position. The entry with
 * lampId -1 disconnects and resets every lamp, then opens page 1. A found and used lamp opens page
 * 2, with a variant chosen from its type and colour type.
 */
package app.lamp.ui;

import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

public final class SceneItemClickListener implements
		android.widget.AdapterView.OnItemClickListener {
	final RQ_SceneIndex index;

	public SceneItemClickListener(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final void onItemClick(AdapterView parent, View view, int pos,
			long id) {
		RQ_SceneIndex.setSelectedLamp(index, (LampInfo) RQ_SceneIndex.getLampList(index).get(pos));
		// An entry with lampId -1 takes its own path: the screen is marked paused, all connections
		// are dropped, and every lamp is set to state 21 with zero retries and a refresh pending
		// before the page switch.
		if (RQ_SceneIndex.getSelectedLamp(index).lampId == -1) {
			RQ_SceneIndex.markPaused(index);
			RQ_SceneIndex.getBleService(index).disconnectAll();
	            	Iterator iterator = AppState.lamps.iterator();
				while(iterator.hasNext()) {
					LampInfo lampInfo = (LampInfo)iterator.next();
					lampInfo.state = 21;
					lampInfo.retryCount = 0;
				    lampInfo.needsRefresh = true;
				   }
			MainActivity.showPage(1, 1, RQ_SceneIndex.getGroupIndex(index),
					RQ_SceneIndex.getSceneIndex(index), 0, 0);
			return;
		}
		// Only a lamp in state 80 with isUsed set opens a page. Others only show a toast.
		if (RQ_SceneIndex.getSelectedLamp(index).state != 80) {
			AppState
					.showToast(index.getActivity(), R.string.toast_device_notfind);
		} else if (RQ_SceneIndex.getSelectedLamp(index).isUsed == 0) {
			AppState.showToast(index.getActivity(),
					R.string.toast_device_notused);
		} else {
			// For example, type 2 with colorType 1 gives 6, and type 3 with colorType 0 gives 1.
			int subType = 0;
			// type and colorType pick the page variant. Types 1 and 3 give 1, or 2 when
			// colorType is 1. Type 2 gives 5, or 6 when colorType is 1. Unknown types stay 0.
			switch (RQ_SceneIndex.getSelectedLamp(index).type) {
			default:
				break;

			case 0:
				subType = 0;
				break;

			case 1:
			case 3:
				subType = RQ_SceneIndex.getSelectedLamp(index).colorType != 1 ? 1 : 2;
				break;

			case 2:
				subType = RQ_SceneIndex.getSelectedLamp(index).colorType != 1 ? 5 : 6;
				break;
			}
			// Only this path passes the lamp's id to showPage; the lampId -1 path passes 0.
			MainActivity.showPage(2, subType, RQ_SceneIndex.getGroupIndex(index),
					RQ_SceneIndex.getSceneIndex(index),
					RQ_SceneIndex.getSelectedLamp(index).lampId, 0);
		}
	}
}
