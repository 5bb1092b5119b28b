/*
 * Opens page 2 through MainActivity with the fragment's group, scene and lamp indexes. Clicks are
 * ignored while the fragment is still in its first load.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class SendOnClickListener implements View.OnClickListener {
    final LampControlFragment owner;

    SendOnClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (!this.owner.firstLoad) {
            MainActivity.showPage(2, 1, this.owner.groupIndex, this.owner.sceneIndex, this.owner.lampIndex, 0);
        }
    }
}
