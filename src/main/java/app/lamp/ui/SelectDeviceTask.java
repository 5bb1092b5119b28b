/*
 * Applies a reported connection state to the lamp with the given address, makes it the search
 * page's current lamp and selected index, then redraws the list.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SelectDeviceTask implements Runnable {
    final RQ_LampSearch activity;
    private final String address;
    private final int state;

    public SelectDeviceTask(RQ_LampSearch activity, String address, int state) {
        this.activity = activity;
        this.address = address;
        this.state = state;
    }

    @Override
    public final void run() {
        // Only the first lamp with a matching address is updated. With no match nothing changes,
        // but the list is still redrawn.
        for (int i = 0; i < AppState.lamps.size(); i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                activity.mCurrentLamp = AppState.lamps.get(i);
                RQ_LampSearch.setSelectedIndex(i);
                // The reported connection state (10 or 21) is stored on the lamp.
                AppState.lamps.get(i).state = state;
                break;
            }
        }
        activity.adapter.notifyDataSetChanged();
    }
}
