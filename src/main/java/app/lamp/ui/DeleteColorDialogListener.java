/*
 * Confirm handler of the delete-colour dialog. It resets the slot at position and every later slot
 * up to index 3: the default key is restored, the slot is marked unused and not enabled, the label
 * is emptied, and groupId and order are set to 0. The red, green, blue and white bytes are not
 * touched here. The previous slot then becomes the selected and enabled one.
 */
package app.lamp.ui;

import android.content.DialogInterface;
import android.graphics.Color;

final class DeleteColorDialogListener implements DialogInterface.OnClickListener {
    final ColorItemClickListener2 owner;
    private final int position;

    DeleteColorDialogListener(ColorItemClickListener2 parent, int position) {
        this.owner = parent;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reset this slot and all slots after it to their default colors
        int i = this.position;
        // The fixed bound 4 assumes at least four channels. Example: position 1 resets slots 1, 2
        // and 3.
        while (i < 4) {
            switch (i) {
                case 0:
                    this.owner.owner.channels.get(i).key = Color.RED;
                    break;
                case 1:
                    this.owner.owner.channels.get(i).key = Color.GREEN;
                    break;
                case 2:
                    this.owner.owner.channels.get(i).key = Color.BLUE;
                    break;
                case 3:
                    this.owner.owner.channels.get(i).key = -327936;
                    break;
            }
            this.owner.owner.channels.get(i).selected = false;
            this.owner.owner.channels.get(i).enabled = false;
            this.owner.owner.channels.get(i).label = "";
            this.owner.owner.channels.get(i).groupId = 0;
            this.owner.owner.channels.get(i).order = 0;
            i++;
        }
        this.owner.owner.currentChannel.selected = false;
        // For position 0, selectedIndex keeps the value the tap gave it (0), and no slot is
        // re-enabled.
        if (this.position - 1 >= 0) {
            this.owner.owner.selectedIndex = this.position - 1;
            this.owner.owner.channels.get(this.owner.owner.selectedIndex).enabled = true;
        }
        this.owner.owner.adapter.notifyDataSetChanged();
        // currentChannel is read after selectedIndex changes, so it points at the previous slot,
        // or at the cleared slot 0 when position is 0.
        this.owner.owner.currentChannel = this.owner.owner.channels.get(this.owner.owner.selectedIndex);
    }
}
