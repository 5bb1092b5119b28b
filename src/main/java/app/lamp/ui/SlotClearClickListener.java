/*
 * Clears the current color slot. If the slot is selected, it keeps the white level, zeroes the
 * three color bytes, sets key to -1 and redraws the list; otherwise a toast is shown.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.R;

final class SlotClearClickListener implements View.OnClickListener {
    final LampSingleFragment controller;

    SlotClearClickListener(LampSingleFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        if (!controller.currentChannel.selected) {
            AppState.showToast(controller.getActivity(), R.string.toast_lampmulti_nouse);
        } else {
            controller.currentChannel.white = controller.whiteLevel;
            controller.currentChannel.red = 0;
            controller.currentChannel.green = 0;
            controller.currentChannel.blue = 0;
            // key becomes -1 in place of the picked color that SlotUpdater stores there.
            controller.currentChannel.key = -1;
            controller.adapter.notifyDataSetChanged();
        }
    }
}
