package app.lamp.ui;

import android.os.Build;
import android.view.View;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SearchStopTask implements Runnable {
    final RQ_LampSearch activity;

    public SearchStopTask(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        RQ_LampSearch.toggleScan(activity, false);
        RQ_LampSearch.hideDialog(activity);
        // Pre-Lollipop devices use the legacy LE scan API
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RQ_LampSearch.getBluetoothAdapter(activity).stopLeScan(RQ_LampSearch.getScanCallback(activity));
        } else {
            RQ_LampSearch.getBleScanner(activity).stopScan();
        }
        RQ_LampSearch.getEditButton(activity).setEnabled(true);
        // Shows the no-lamp text when the list is empty, and never hides it here.
        if (AppState.lamps.size() == 0) {
            RQ_LampSearch.getNoLampView(activity).setVisibility(View.VISIBLE);
        }
    }
}
