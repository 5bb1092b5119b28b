/*
 * Click handler whose only action is MainActivity.goBack, whatever the state of the owning
 * fragment.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class ShowMenuClickListener implements View.OnClickListener {
    final LampControlFragment owner;

    ShowMenuClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.goBack();
    }
}
