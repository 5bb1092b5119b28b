/*
 * Click handler for the home button: each click calls MainActivity.goBack() and ignores both the
 * view and the fragment it holds.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

final class HomeClickListener implements View.OnClickListener {
    final LampSingleFragment controller;

    HomeClickListener(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.goBack();
    }
}
