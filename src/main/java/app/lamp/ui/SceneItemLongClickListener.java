/*
 * A long press on a lamp grid entry opens RQ_LampEdit for a result with request code 3, passing
 * the group index, scene index and lamp id. The entry with lampId -1 is not handled.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.RQ_LampEdit;
import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SceneItemLongClickListener implements
		android.widget.AdapterView.OnItemLongClickListener {
	final RQ_SceneIndex index;

	public SceneItemLongClickListener(RQ_SceneIndex sceneIndex) {
		index = sceneIndex;
	}

	public final boolean onItemLongClick(AdapterView parent, View view,
			int pos, long id) {
		RQ_SceneIndex.setSelectedLamp(index, (LampInfo) RQ_SceneIndex.getLampList(index).get(pos));
		if (RQ_SceneIndex.getSelectedLamp(index).lampId == -1) {
			// Returning false reports the long press as not consumed.
			return false;
		} else {
			// The intent is stored on RQ_SceneIndex and the reconnect mark is set before the
			// activity starts.
			RQ_SceneIndex.setReturnIntent(index, new Intent(index.getActivity(), RQ_LampEdit.class));
			RQ_SceneIndex.getReturnIntent(index).putExtra("GROUP_INDEX",
					RQ_SceneIndex.getGroupIndex(index));
			RQ_SceneIndex.getReturnIntent(index).putExtra("SCENE_INDEX",
					RQ_SceneIndex.getSceneIndex(index));
			RQ_SceneIndex.getReturnIntent(index).putExtra("LAMP_INDEX",
					RQ_SceneIndex.getSelectedLamp(index).lampId);
			RQ_SceneIndex.markReconnectPending(index);
			index.startActivityForResult(
					RQ_SceneIndex.getReturnIntent(index), 3);
			return true;
		}
	}
}
