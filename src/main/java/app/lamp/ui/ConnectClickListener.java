package app.lamp.ui;

import android.view.View;

final class ConnectClickListener implements View.OnClickListener {
    final LampSingleFragment controller;

    ConnectClickListener(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        // Ignored while a send is running; the blink flag must be set before sendColors.
        if (!controller.sending) {
            controller.switchBlinking = true;
            controller.sendColors();
        }
    }
}
