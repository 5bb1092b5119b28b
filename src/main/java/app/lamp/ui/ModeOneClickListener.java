/*
 * Opens page 2 with second argument 4 for the RQ_LampSingle4 screen. It passes that screen's
 * group, scene and lamp indexes, read through static accessors, and a final 1.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 点击后带上当前序号切换页面。
 */
public final class ModeOneClickListener implements View.OnClickListener {

    final RQ_LampSingle4 lamp;

    public ModeOneClickListener(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onClick(View view) {
        // Apart from the trailing 1, this matches the call made by ModeClickListener2.
        MainActivity.showPage(2, 4, RQ_LampSingle4.getGroupIndex(lamp), RQ_LampSingle4.getSceneIndex(lamp), RQ_LampSingle4.getLampIndex(lamp), 1);
    }
}
