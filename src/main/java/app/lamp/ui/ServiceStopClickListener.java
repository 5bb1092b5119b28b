/*
 * Leaves the search page: every BLE connection is closed through the bound service, then
 * MainActivity goes back.
 */
package app.lamp.ui;

import android.view.View;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.RQ_LampSearch;

public final class ServiceStopClickListener implements View.OnClickListener {
    final RQ_LampSearch activity;

    public ServiceStopClickListener(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The service must be bound when the click arrives, since the getter's result is used
        // directly.
        RQ_LampSearch.getBleService(activity).disconnectAll();
        MainActivity.goBack();
    }
}
