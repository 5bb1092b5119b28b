/*
 * Once loading is over, a click calls MainActivity.showPage with codes 2 and 6, this screen's
 * group, scene and lamp indexes, and a trailing 0.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class SceneClickListener implements View.OnClickListener {
    final LampSingleFragment3 fragment;

    SceneClickListener(LampSingleFragment3 f3) {
        fragment = f3;
    }

    @Override
    public final void onClick(View view) {
        if (!fragment.loading)
            MainActivity.showPage(2, 6, fragment.groupIndex, fragment.sceneIndex, fragment.lampIndex, 0);
    }
}
