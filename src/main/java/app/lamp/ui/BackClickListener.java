/*
 * Handles the single-lamp screen's back button by calling MainActivity.goBack on every click.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class BackClickListener implements View.OnClickListener {
    final LampSingleFragment3 fragment;

    BackClickListener(LampSingleFragment3 f3) {
        fragment = f3;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.goBack();
    }
}
