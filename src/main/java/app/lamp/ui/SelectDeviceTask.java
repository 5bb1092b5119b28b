package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SelectDeviceTask implements Runnable {
    final RQ_LampSearch activity;
    private final String address;
    private final int rssi;

    public SelectDeviceTask(RQ_LampSearch activity, String address, int rssi) {
        this.activity = activity;
        this.address = address;
        this.rssi = rssi;
    }

    @Override
    public final void run() {
        // Stops at the first lamp with this address; the list refreshes even when none matches.
        for (int i = 0; i < AppState.lamps.size(); i++) {
            if (AppState.lamps.get(i).mac.equals(address)) {
                activity.mCurrentLamp = AppState.lamps.get(i);
                RQ_LampSearch.setSelectedIndex(i);
                // rssi carries the reported connection state (10 or 21) here.
                AppState.lamps.get(i).state = rssi;
                break;
            }
        }
        activity.adapter.notifyDataSetChanged();
    }
}
