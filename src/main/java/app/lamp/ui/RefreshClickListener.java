package app.lamp.ui;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final MultiLampFragment owner;

    RefreshClickListener(MultiLampFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Ignored while a color write is still outstanding.
        if (!this.owner.sendingActive) {
            MultiLampFragment.access$1900(this.owner);
            this.owner.sendColorData();
        }
    }
}
