/*
 * Click handler that sets fadingSwitch and resends the colour data, but only while no send is
 * active according to sendingActive.
 */
package app.lamp.ui;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final LampControlFragment owner;

    RefreshClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (!this.owner.sendingActive) {
            this.owner.fadingSwitch = true;
            this.owner.sendColorData();
        }
    }
}
