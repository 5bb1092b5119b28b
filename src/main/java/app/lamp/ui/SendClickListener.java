/*
 * A click opens page 2, passing the fragment's group, scene and lamp indexes along with the fixed
 * codes 4 and 2.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class SendClickListener implements android.view.View.OnClickListener {
    final LampSingleFragment3 owner;

    SendClickListener(LampSingleFragment3 fragment) {
        super();
        owner = fragment;
    }

    public final void onClick(View v) {
        MainActivity.showPage(2, 4, owner.groupIndex, owner.sceneIndex, owner.lampIndex, 2);
    }
}
