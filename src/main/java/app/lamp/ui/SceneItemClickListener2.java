/*
 * Handles a tap on a scene in the list. The tapped scene becomes current. A placeholder with id -1
 * opens RQ_SceneAdd for its group. Any other scene updates the title and, when it differs from the
 * active scene, becomes the active one: shared selection and switch state are reset, pending
 * connects are cancelled, the list's selection marks are redrawn, and the lamps are reloaded.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneAdd;
import com.normevo.ble.lamp.RQ_SceneIndex;

import java.util.Iterator;

public final class SceneItemClickListener2 implements AdapterView.OnItemClickListener {
    final RQ_SceneIndex sceneIndex;

    public SceneItemClickListener2(RQ_SceneIndex ref) {
        sceneIndex = ref;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        RQ_SceneIndex.setCurrentScene(sceneIndex, (Scene) RQ_SceneIndex.getScenes(sceneIndex).get(position));
        // An id of -1 marks the add-scene entry; the add screen receives GROUP_INDEX and OP_TYPE
        // 0, with request code 1.
        if (RQ_SceneIndex.getCurrentScene(sceneIndex).id == -1) {
            RQ_SceneIndex.setReturnIntent(sceneIndex, new Intent(sceneIndex.getActivity(), RQ_SceneAdd.class));
            RQ_SceneIndex.getReturnIntent(sceneIndex).putExtra("GROUP_INDEX", RQ_SceneIndex.getCurrentScene(sceneIndex).groupId);
            RQ_SceneIndex.getReturnIntent(sceneIndex).putExtra("OP_TYPE", 0);
            RQ_SceneIndex.markReconnectPending(sceneIndex);
            sceneIndex.startActivityForResult(RQ_SceneIndex.getReturnIntent(sceneIndex), 1);
            return;
        }
        RQ_SceneIndex.getTitleView(sceneIndex).setText(RQ_SceneIndex.formatTitle(RQ_SceneIndex.getGroupName(sceneIndex),
                RQ_SceneIndex.getCurrentScene(sceneIndex).name));
        // Tapping the scene that is already active only refreshes the title.
        if (RQ_SceneIndex.getCurrentScene(sceneIndex).id == RQ_SceneIndex.getSceneIndex(sceneIndex)) {
            return;
        }
        MainActivity.pendingSceneReturn = false;
        AppState.selectedLampIds.clear();
        MainActivity.sceneSwitchState = 0;
        RQ_SceneIndex.cancelConnect(sceneIndex);
        // Selection is made exclusive: every scene is cleared, then only the current one is
        // marked, before the adapter redraws.
        Iterator iterator = RQ_SceneIndex.getScenes(sceneIndex).iterator();
        Scene scene;
        while (iterator.hasNext()) {
            scene = (Scene) iterator.next();
            scene.selected = false;
        }
        RQ_SceneIndex.getCurrentScene(sceneIndex).selected = true;
        RQ_SceneIndex.getListAdapter(sceneIndex).notifyDataSetChanged();
        RQ_SceneIndex.tallyLamps(sceneIndex);
        // changingScene stays true only while the switch button is set and the lamps reload, and is
        // released afterwards.
        RQ_SceneIndex.setChangingScene(sceneIndex, true);
        RQ_SceneIndex.getSwitchButton(sceneIndex).setChecked(true);
        // The new scene id is stored before reloadLamps runs, and the same id makes a repeat tap
        // return early at the check above.
        RQ_SceneIndex.setSceneIndex(sceneIndex,RQ_SceneIndex.getCurrentScene(sceneIndex).id);
        RQ_SceneIndex.reloadLamps(sceneIndex);
        RQ_SceneIndex.setChangingScene(sceneIndex, false);
    }

}
