/*
 * Handles taps on the colour slot list of LampSingleFragment, making the tapped slot current. On a
 * used slot that is already enabled, it asks for confirmation before DeleteColorDialogListener
 * removes it. On a used slot that is not enabled, it makes that slot the enabled one and loads its
 * values into the bars and picker. On an unused slot, it fills in default colours only when every
 * earlier slot is used. suppressListener is raised around the setProgress calls so
 * SpeedSeekListener skips its writes.
 */
package app.lamp.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.R;

import java.util.Iterator;

final class ColorItemClickListener2 implements AdapterView.OnItemClickListener {
    final LampSingleFragment owner;

    ColorItemClickListener2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        boolean allPreviousUsed;
        // Index and current channel are set before any check. The dialog and the delete handler
        // rely on them pointing at the tapped slot.
        this.owner.selectedIndex = position;
        this.owner.currentChannel = this.owner.channels.get(position);
        if (this.owner.currentChannel.selected) {
            if (this.owner.currentChannel.enabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getActivity());
                builder.setMessage(this.owner.getActivity().getString(R.string.dialog_lampmulti_delcolor)).setCancelable(false).setPositiveButton(this.owner.getActivity().getString(R.string.OkInfo), new DeleteColorDialogListener(this, position)).setNegativeButton(this.owner.getActivity().getString(R.string.CancelInfo), new CancelDialogListener(this));
                builder.create().show();
                return;
            } else {
                // Every slot's enabled flag is cleared first, so the tapped slot ends as the only
                // enabled one.
                Iterator<ColorSlot> it = this.owner.channels.iterator();
                while (it.hasNext()) {
                    it.next().enabled = false;
                }
                this.owner.suppressListener = true;
                this.owner.currentChannel.enabled = true;
                // The brightness bar shows the fragment-wide whiteLevel. The level bar and picker
                // load this slot's own level and key.
                this.owner.brightBar.setProgress(this.owner.whiteLevel & 255);
                this.owner.rgbBar.setProgress(this.owner.currentChannel.level);
                this.owner.colorPicker.setColor(this.owner.currentChannel.key);
                this.owner.suppressListener = false;
            }
        } else {
            // A new slot may only be used once all slots before it are in use
            int index = position - 1;
            // Scans backward from position - 1 to 0. Example: tapping slot 2 with slots 0 and 1
            // used gives true, but slot 1 unused stops the scan with false. Position 0 has nothing
            // before it, so it always qualifies.
            while (true) {
                if (index >= 0) {
                    if (!this.owner.channels.get(index).selected) {
                        allPreviousUsed = false;
                        break;
                    } else {
                        index--;
                    }
                } else {
                    allPreviousUsed = true;
                    break;
                }
            }
            // When an earlier slot is unused, nothing changes except the list redraw at the end.
            if (allPreviousUsed) {
                Iterator<ColorSlot> it2 = this.owner.channels.iterator();
                while (it2.hasNext()) {
                    it2.next().enabled = false;
                }
                // Byte -1 is 255 unsigned. Slot 0 gets blue 255 with key Color.RED, slot 1 gets
                // red 255 with Color.GREEN, and slot 2 gets green 255 with Color.BLUE. This is the
                // same rotation ColorStepTask applies to a picked colour.
                switch (position) {
                    case 0:
                        this.owner.currentChannel.enabled = true;
                        this.owner.currentChannel.key = Color.RED;
                        this.owner.currentChannel.blue = (byte) -1;
                        this.owner.currentChannel.green = (byte) 0;
                        this.owner.currentChannel.red = (byte) 0;
                        this.owner.currentChannel.white = (byte) 0;
                        break;
                    case 1:
                        // With rawData of 10 or more bytes, slot 1 keeps its existing bytes and
                        // key, but it is still marked used and enabled below.
                        if (this.owner.rawData.length < 10) {
                            this.owner.currentChannel.key = Color.GREEN;
                            this.owner.currentChannel.blue = (byte) 0;
                            this.owner.currentChannel.green = (byte) 0;
                            this.owner.currentChannel.red = (byte) -1;
                            this.owner.currentChannel.white = (byte) 0;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        this.owner.currentChannel.key = Color.BLUE;
                        this.owner.currentChannel.blue = (byte) 0;
                        this.owner.currentChannel.green = (byte) -1;
                        this.owner.currentChannel.red = (byte) 0;
                        this.owner.currentChannel.white = (byte) 0;
                        break;
                    case 3:
                        this.owner.currentChannel.key = -327936;
                        // Slot 3 gets red 255, blue 250 ((byte) -6 read unsigned) and white 128
                        // (Byte.MIN_VALUE read unsigned).
                        this.owner.currentChannel.blue = (byte) -6;
                        this.owner.currentChannel.green = (byte) 0;
                        this.owner.currentChannel.red = (byte) -1;
                        this.owner.currentChannel.white = Byte.MIN_VALUE;
                        break;
                }
                this.owner.suppressListener = true;
                // A newly used slot starts at full level 255 and is marked used and enabled while
                // listeners are suppressed.
                this.owner.currentChannel.level = 255;
                this.owner.rgbBar.setProgress(this.owner.currentChannel.level);
                this.owner.currentChannel.enabled = true;
                this.owner.currentChannel.selected = true;
                this.owner.brightBar.setProgress(this.owner.whiteLevel & 255);
                this.owner.rgbBar.setProgress(this.owner.currentChannel.level);
                this.owner.suppressListener = false;
            }
        }
        this.owner.adapter.notifyDataSetChanged();
    }
}
