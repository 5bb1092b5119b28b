/*
 * Long-pressing an in-use color slot makes it the only active slot and opens RQ_LampMultiTime for
 * a result with request code 1, passing the slot position as an extra. A long press on an empty
 * slot shows a toast and returns false, so the event is not consumed.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampMultiTime;

import java.util.Iterator;

final class ColorItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final LampControlFragment owner;

    ColorItemLongClickListener(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.owner.selectedIndex = position;
        this.owner.selectedItem = this.owner.slots.get(position);
        if (this.owner.selectedItem.selected) {
            Iterator<ColorSlot> iterator = this.owner.slots.iterator();
            while (iterator.hasNext()) {
                iterator.next().enabled = false;
            }
            this.owner.selectedItem.enabled = true;
            this.owner.slotAdapter.notifyDataSetChanged();
            this.owner.launchIntent = new Intent(this.owner.getActivity(), RQ_LampMultiTime.class);
            this.owner.launchIntent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", position);
            // Because the fragment starts the activity, the result comes back to the fragment with
            // request code 1.
            this.owner.startActivityForResult(this.owner.launchIntent, 1);
            return true;
        }
        AppState.showToast(this.owner.getActivity(), R.string.toast_lampmulti_nouse);
        return false;
    }
}
