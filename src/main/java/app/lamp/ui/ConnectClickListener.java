package app.lamp.ui;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener {
    final LampSingleFragment controller;

    ConnectClickListener(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        // Ignored while a send is running; prepareSend must come before sendColors.
        if (!controller.sending) {
            LampSingleFragment.prepareSend(controller);
            controller.sendColors();
        }
    }
}
