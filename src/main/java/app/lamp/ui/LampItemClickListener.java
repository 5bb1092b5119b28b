/*
 * Opens the lamp-add screen for a tapped search-list row and passes the row position as the
 * EXTRA_DATA extra.
 */
package app.lamp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.normevo.ble.lamp.RQ_LampAdd;
import com.normevo.ble.lamp.RQ_LampSearch;

public final class LampItemClickListener implements AdapterView.OnItemClickListener {
    final RQ_LampSearch activity;

    public LampItemClickListener(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity.getActivity(), RQ_LampAdd.class);
        intent.putExtra("com.normevo.ble.lamp.EXTRA_DATA", position);
        // Request code 1 identifies this launch when the result comes back to the search page's
        // onActivityResult.
        activity.startActivityForResult(intent, 1);
    }
}
