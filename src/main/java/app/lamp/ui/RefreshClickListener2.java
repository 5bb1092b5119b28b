/*
 * Refresh button handler that restarts lamp discovery from scratch. It drops the connected lamps,
 * empties the shared lamp list, reloads the saved lamp addresses from a new GroupDatabase and
 * starts a scan.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class RefreshClickListener2 implements View.OnClickListener {
    final RQ_LampSearch activity;

    public RefreshClickListener2(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Disconnect broadcasts are suppressed first, so SearchBroadcastReceiver does not report
        // the disconnects below as lamp drops.
        RQ_LampSearch.suppressDisconnects(activity);
        // Disconnect every lamp currently marked as connected
        if (AppState.lamps != null && AppState.lamps.size() > 0) {
            for (LampInfo lamp : AppState.lamps) {
                if (lamp.state == 80) {
                    RQ_LampSearch.getBleService(activity).disconnect(lamp.mac);
                }
            }
        }
        RQ_LampSearch.clearConnecting(activity);
        AppState.lamps.clear();
        RQ_LampSearch.setRepository(activity, new GroupDatabase(activity.getActivity()));
        RQ_LampSearch.setSavedDevices(activity, RQ_LampSearch.getRepository(activity).getPairLampMacs(""));
        RQ_LampSearch.toggleScan(activity, true);
    }
}
