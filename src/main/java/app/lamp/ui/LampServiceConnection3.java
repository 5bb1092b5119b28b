/*
 * Binds the search page to the BLE service. On connect it stores the service taken from the binder
 * and builds the lamp list adapter over AppState.lamps with it. On disconnect it clears the stored
 * service.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class LampServiceConnection3 implements ServiceConnection {
    final RQ_LampSearch activity;

    public LampServiceConnection3(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to LampBinder, so a binder of any other type throws
        // ClassCastException.
        RQ_LampSearch.setBleService(activity, ((LampBinder) service).getService());
        // The adapter needs the service, so it is built only after the service is stored.
        activity.adapter = new LampSearchAdapter(activity.getActivity(), AppState.lamps, RQ_LampSearch.getBleService(activity));
        RQ_LampSearch.getListView(activity).setAdapter(activity.adapter);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        RQ_LampSearch.setBleService(activity, null);
        Log.d("SearchIndex", "onServiceDisconnected");
    }
}
