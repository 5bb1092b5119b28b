/*
 * Clears color slots after the user confirms the dialog opened by ColorItemClickListener. Each
 * slot from the tapped position through index 3 gets its preset key color back and loses its
 * in-use flag, active flag, label, group id and order. If a slot precedes the tapped one, it
 * becomes both the active and the selected slot.
 */
package app.lamp.ui;

import android.content.DialogInterface;
import android.graphics.Color;

final class ColorResetConfirmListener implements DialogInterface.OnClickListener {
    final ColorItemClickListener owner;
    private final int position;

    ColorResetConfirmListener(ColorItemClickListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // clears the chosen slot and every slot after it
        for (int i = this.position; i < 4; ++i) {
            switch (i) {
                default:
                    break;
                case 0:
                    this.owner.owner.slots.get(i).key = Color.RED;
                    break;
                case 1:
                    this.owner.owner.slots.get(i).key = Color.GREEN;
                    break;
                case 2:
                    this.owner.owner.slots.get(i).key = Color.BLUE;
                    break;
                case 3:
                    this.owner.owner.slots.get(i).key = -327936;
                    break;
            }
            this.owner.owner.slots.get(i).selected = false;
            this.owner.owner.slots.get(i).enabled = false;
            this.owner.owner.slots.get(i).label = "";
            this.owner.owner.slots.get(i).groupId = 0;
            this.owner.owner.slots.get(i).order = 0;
        }
        this.owner.owner.selectedItem.selected = false;
        // For example, confirming on position 2 clears slots 2 and 3 and activates slot 1. For
        // position 0, all four slots are cleared and selectedIndex keeps the 0 set by the click
        // listener.
        if (this.position - 1 >= 0) {
            this.owner.owner.selectedIndex = (this.position - 1);
            this.owner.owner.slots.get(this.owner.owner.selectedIndex).enabled = true;
        }
        this.owner.owner.slotAdapter.notifyDataSetChanged();
        // selectedItem is refreshed after the index moves, so later seek bar writes use the slot
        // that remains.
        this.owner.owner.selectedItem = this.owner.owner.slots.get(this.owner.owner.selectedIndex);
    }
}
