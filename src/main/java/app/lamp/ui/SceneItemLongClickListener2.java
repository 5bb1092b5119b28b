/*
 * A long press makes the scene current and calls MainActivity.showPage with arguments 1 and 2, the
 * scene's group id and the active scene index, not the pressed one. Returning true consumes the
 * press, so no click follows.
 */
package app.lamp.ui;

import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_SceneIndex;

public final class SceneItemLongClickListener2 implements AdapterView.OnItemLongClickListener {
    final RQ_SceneIndex sceneIndex;

    public SceneItemLongClickListener2(RQ_SceneIndex ref) {
        sceneIndex = ref;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        RQ_SceneIndex.setCurrentScene(sceneIndex, (Scene) RQ_SceneIndex.getScenes(sceneIndex).get(position));
        MainActivity.showPage(1, 2, RQ_SceneIndex.getCurrentScene(sceneIndex).groupId, RQ_SceneIndex.getSceneIndex(sceneIndex), 0, 0);
        return true;
    }
}
