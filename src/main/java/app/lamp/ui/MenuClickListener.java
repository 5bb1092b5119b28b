/*
 * Click handler for LampSingleFragment2 whose whole action is MainActivity.goBack, independent of
 * which view was clicked.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

/**
 * 点击后返回上一页。
 */
final class MenuClickListener implements View.OnClickListener {

    final LampSingleFragment2 owner;

    MenuClickListener(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.goBack();
    }
}
