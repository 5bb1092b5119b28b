/*
 * Click handler that closes the scene add screen by finishing it; it sets no result and saves
 * nothing.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_SceneAdd;

public final class FinishActivityClickListener implements View.OnClickListener {
    final RQ_SceneAdd sceneAdd;

    public FinishActivityClickListener(RQ_SceneAdd sceneAdd) {
        this.sceneAdd = sceneAdd;
    }

    @Override
    public final void onClick(View view) {
        this.sceneAdd.finish();
    }
}
