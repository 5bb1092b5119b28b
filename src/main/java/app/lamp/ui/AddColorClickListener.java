/*
 * Clears the selected slot of LampControlFragment to black and redraws the slot list, but only
 * when that slot is in use. An unused slot only gets a toast, and no field changes.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.R;

final class AddColorClickListener implements View.OnClickListener {
    final LampControlFragment owner;

    AddColorClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (!this.owner.selectedItem.selected) {
            AppState.showToast(this.owner.getActivity(), R.string.toast_lampmulti_nouse);
            return;
        }
        // The mode label is refreshed after panelMode is set. The list redraws only after all
        // three colour bytes and key are cleared, so it shows the final values.
        this.owner.panelMode = 1;
        this.owner.updateModeLabel();
        this.owner.selectedItem.blue = (byte) 0;
        this.owner.selectedItem.red = (byte) 0;
        this.owner.selectedItem.green = (byte) 0;
        this.owner.selectedItem.key = -1;
        this.owner.slotAdapter.notifyDataSetChanged();
    }
}
