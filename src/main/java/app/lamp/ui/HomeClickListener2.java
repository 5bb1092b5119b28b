/*
 * Click handler for the RQ_LampSingle4 page whose whole action is MainActivity.goBack, whatever
 * view was clicked.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 点击后返回上一页。
 */
public final class HomeClickListener2 implements View.OnClickListener {

    final RQ_LampSingle4 lamp;

    public HomeClickListener2(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.goBack();
    }
}
