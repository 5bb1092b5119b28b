/*
 * Opens page 2 with second argument 2, passing the RQ_LampSingle4 group, scene and lamp indexes,
 * but only after the first load has finished.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 点击后（首次加载期间除外）带上当前序号切换页面。
 */
public final class PowerClickListener implements View.OnClickListener {

    final RQ_LampSingle4 lamp;

    public PowerClickListener(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onClick(View view) {
        // While isFirstLoad is true, clicks do nothing at all.
        if (!RQ_LampSingle4.isFirstLoad(lamp)) {
            MainActivity.showPage(2, 2, RQ_LampSingle4.getGroupIndex(lamp), RQ_LampSingle4.getSceneIndex(lamp), RQ_LampSingle4.getLampIndex(lamp), 0);
        }
    }
}
