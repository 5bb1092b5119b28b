/*
 * Rebuilds the search list on a pull-down in the same way RefreshClickListener2 does for the
 * button. It also empties the saved-address list and pauses 500 ms before reloading it and
 * starting the scan.
 */
package app.lamp.ui;

import com.normevo.ble.lamp.RQ_LampSearch;

final class RefreshTask3 implements Runnable {
    final PullRefreshListener listener;

    RefreshTask3(PullRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            RQ_LampSearch.suppressDisconnects(listener.activity);
            if (AppState.lamps != null && AppState.lamps.size() > 0) {
                for (LampInfo lamp : AppState.lamps) {
                    if (lamp.state == 80) {
                        RQ_LampSearch.getBleService(listener.activity).disconnect(lamp.mac);
                    }
                }
            }
            RQ_LampSearch.clearConnecting(listener.activity);
            AppState.lamps.clear();
            RQ_LampSearch.getSavedDevices(listener.activity).clear();
            // The sleep blocks whichever thread runs this task for half a second between the
            // disconnects and the rescan.
            Thread.sleep(500L);
            RQ_LampSearch.setRepository(listener.activity, new GroupDatabase(listener.activity.getActivity()));
            RQ_LampSearch.setSavedDevices(listener.activity, RQ_LampSearch.getRepository(listener.activity).getPairLampMacs(""));
            RQ_LampSearch.toggleScan(listener.activity, true);
        } catch (InterruptedException e) {
            // An interrupted sleep skips the reload and the scan; only the stack trace is printed,
            // so the list stays empty.
            e.printStackTrace();
        }
    }
}
