/*
 * A long press on a used slot makes it the only enabled slot and redraws the list. It then starts
 * another activity for a result with request code 1, passing the slot index as the EXTRA_DATA
 * extra. On an unused slot it shows a toast and returns false, so the press is not consumed.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.R;
import com.normevo.ble.lamp.RQ_LampMultiTime;

import java.util.Iterator;

final class ColorItemLongClickListener2 implements AdapterView.OnItemLongClickListener {
    final LampSingleFragment owner;

    ColorItemLongClickListener2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.owner.selectedIndex = position;
        this.owner.currentChannel = this.owner.channels.get(position);
        if (this.owner.currentChannel.selected) {
            Iterator<ColorSlot> it = this.owner.channels.iterator();
            while (it.hasNext()) {
                it.next().enabled = false;
            }
            this.owner.currentChannel.enabled = true;
            this.owner.adapter.notifyDataSetChanged();
            this.owner.resultIntent = new Intent(this.owner.getActivity(), RQ_LampMultiTime.class);
            this.owner.resultIntent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", position);
            this.owner.startActivityForResult(this.owner.resultIntent, 1);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
        AppState.showToast(this.owner.getActivity(), R.string.toast_lampmulti_nouse);
        return false;
    }
}
