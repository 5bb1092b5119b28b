/*
 * Opens page 2 with second argument 4 through MainActivity.showPage, passing the fragment's group,
 * scene and lamp indexes and a final 0.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;

/**
 * 点击后带上当前灯组、场景与灯的序号切换页面。
 */
final class ModeClickListener2 implements View.OnClickListener {

    final LampSingleFragment2 owner;

    ModeClickListener2(LampSingleFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // ModeOneClickListener makes this same call but ends with 1.
        MainActivity.showPage(2, 4, owner.groupIndex, owner.sceneIndex,
                owner.lampIndex, 0);
    }
}
