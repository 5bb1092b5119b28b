/*
 * Handles taps on the fragment's color slots. A tap on an in-use slot that is already active asks
 * whether to clear it. A tap on an in-use slot that is not active makes it the only active slot,
 * loading its level or the white level into the seek bar and its key color into the picker. A tap
 * on an empty slot fills it with a preset color only when every earlier slot is in use, so slots
 * fill in order. updatingPicker stays true while the seek bar is moved, so the brightness listener
 * sends nothing.
 */
package app.lamp.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.R;

import java.util.Iterator;

final class ColorItemClickListener implements AdapterView.OnItemClickListener {
    final LampControlFragment owner;

    ColorItemClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The index and item are stored before any branch, so even a refused tap on an empty slot
        // changes which slot is selected.
        this.owner.selectedIndex = position;
        this.owner.selectedItem = this.owner.slots.get(position);
        if (this.owner.selectedItem.selected) {
            // enabled marks the active slot. Confirming the dialog resets this slot and every
            // later one.
            if (this.owner.selectedItem.enabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getActivity());
                builder.setMessage(this.owner.getResources().getString(R.string.dialog_lampmulti_delcolor)).setCancelable(false).setPositiveButton(this.owner.getResources().getString(R.string.OkInfo), new ColorResetConfirmListener(this, position)).setNegativeButton(this.owner.getResources().getString(R.string.CancelInfo), new ColorResetCancelListener(this));
                builder.create().show();
                return;
            }
            // Only one slot may be active, so all slots are cleared before this one is set.
            Iterator<ColorSlot> iterator = this.owner.slots.iterator();
            while (iterator.hasNext()) {
                iterator.next().enabled = false;
            }
            this.owner.updatingPicker = true;
            this.owner.selectedItem.enabled = true;
            // A slot whose RGB bytes are all zero is treated as white. It gets panel mode 1, and
            // the seek bar shows whiteLevel masked to 0..255.
            if ((this.owner.selectedItem.green == 0) && (this.owner.selectedItem.red == 0) && (this.owner.selectedItem.blue == 0)) {
                this.owner.panelMode = 1;
                this.owner.rgbSeekBar.setProgress(this.owner.whiteLevel & 0xFF);
            } else {
                this.owner.panelMode = 0;
                this.owner.rgbSeekBar.setProgress(this.owner.selectedItem.level);
            }
            this.owner.colorPicker.setColor(this.owner.selectedItem.key);
            this.owner.updatingPicker = false;
            this.owner.updateModeLabel();
        } else {
            // an empty slot can only be filled when all slots before it are in use
            boolean allPreviousUsed = true;
            // Walks back from the slot before this one. Position 0 has no earlier slot, so it is
            // always accepted.
            int j = position - 1;
            while (j >= 0) {
                if (!this.owner.slots.get(j).selected) {
                    allPreviousUsed = false;
                    break;
                }
                --j;
            }
            if (allPreviousUsed) {
                Iterator<ColorSlot> iterator = this.owner.slots.iterator();
                while (iterator.hasNext()) {
                    iterator.next().enabled = false;
                }
                // Each position gets its preset key color and channel bytes; a byte of -1 is 0xFF.
                switch (position) {
                    default:
                        break;
                    case 0:
                        this.owner.selectedItem.enabled = true;
                        this.owner.selectedItem.key = Color.RED;
                        this.owner.selectedItem.blue = -1;
                        this.owner.selectedItem.green = 0;
                        this.owner.selectedItem.red = 0;
                        this.owner.selectedItem.white = 0;
                        break;
                    case 1:
                        // Position 1 gets its preset only when statusData has fewer than 10 bytes;
                        // otherwise it keeps its current key and channels.
                        if (this.owner.statusData.length < 10) {
                            this.owner.selectedItem.key = Color.GREEN;
                            this.owner.selectedItem.blue = 0;
                            this.owner.selectedItem.green = 0;
                            this.owner.selectedItem.red = -1;
                            this.owner.selectedItem.white = 0;
                        }
                        break;

                    case 2:
                        this.owner.selectedItem.key = Color.BLUE;
                        this.owner.selectedItem.blue = 0;
                        this.owner.selectedItem.green = -1;
                        this.owner.selectedItem.red = 0;
                        this.owner.selectedItem.white = 0;
                        break;

                    case 3:
                        this.owner.selectedItem.key = -327936;
                        this.owner.selectedItem.blue = -6;
                        this.owner.selectedItem.green = 0;
                        this.owner.selectedItem.red = -1;
                        this.owner.selectedItem.white = 0;
                        break;
                }

                this.owner.updatingPicker = true;
                // A filled slot starts at full level 255. This setProgress is then replaced by the
                // one in the mode branch below.
                this.owner.selectedItem.level = 255;
                this.owner.rgbSeekBar.setProgress(this.owner.selectedItem.level);
                this.owner.selectedItem.enabled = true;
                this.owner.selectedItem.selected = true;
                if ((this.owner.selectedItem.green == 0) && (this.owner.selectedItem.red == 0) && (this.owner.selectedItem.blue == 0)) {
                    this.owner.panelMode = 1;
                    this.owner.rgbSeekBar.setProgress(this.owner.whiteLevel & 0xFF);
                } else {
                    this.owner.panelMode = 0;
                    this.owner.rgbSeekBar.setProgress(this.owner.selectedItem.level);
                }
                this.owner.updatingPicker = false;
                this.owner.updateModeLabel();
            }
        }
        // Reached on every path except the dialog branch, which returns before the list is
        // redrawn.
        this.owner.slotAdapter.notifyDataSetChanged();
    }
}
