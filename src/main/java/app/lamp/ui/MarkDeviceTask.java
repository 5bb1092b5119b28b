/*
 * Marks the search page's current lamp with state 80 and redraws the list; mCurrentLamp must be
 * set before this runs.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class MarkDeviceTask implements Runnable {
    final RQ_LampSearch activity;

    public MarkDeviceTask(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.mCurrentLamp.state = 80;
        activity.adapter.notifyDataSetChanged();
    }
}
