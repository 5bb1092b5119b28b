/*
 * Click handler that calls MainActivity.showPage with 2, 5 and the group, scene and lamp indexes
 * of LampSingleFragment, but only while loading is not set.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class ModeClickListener implements View.OnClickListener {
    final LampSingleFragment owner;

    ModeClickListener(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (!this.owner.loading) {
            MainActivity.showPage(2, 5, this.owner.groupIndex, this.owner.sceneIndex, this.owner.lampIndex, 0);
        }
    }
}
