/*
 * Routes BLE service and list broadcasts to the search page. Connection changes become
 * onConnectionState calls with 21 or 10. List actions select, remove or redraw rows, and the write
 * and read actions go to onDeviceMessage with a numeric code.
 */
package app.lamp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normevo.ble.lamp.RQ_LampSearch;

public final class SearchBroadcastReceiver extends BroadcastReceiver {
    final RQ_LampSearch activity;

    public SearchBroadcastReceiver(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every broadcast is ignored once the page is being destroyed.
        if (!RQ_LampSearch.isStopped(activity)) {
            String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");
            String action = intent.getAction();
            // CONNECTED is ignored here, and so are the screen and user-present actions at the
            // end.
            if (!"com.normevo.ble.lamp.CONNECTED".equals(action)) {
                if ("com.normevo.ble.lamp.DISCONNECTED".equals(action)) {
                    // While disconnects are suppressed, as they are during a refresh, drops are
                    // not reported, so the refresh's own disconnects leave the rows as they are.
                    if (!RQ_LampSearch.isDisconnectSuppressed(activity)) {
                        RQ_LampSearch.onConnectionState(activity, 21, address);
                    }
                } else if ("com.normevo.ble.lamp.DISCOVERED".equals(action)) {
                    RQ_LampSearch.onConnectionState(activity, 10, address);
                } else if ("com.normevo.ble.lamp.list".equals(action)) {
                    // A missing index arrives as -1 and is passed to selectDevice unchanged.
                    int connectIndex = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);
                    RQ_LampSearch.selectDevice(activity, connectIndex);
                } else if ("com.normevo.ble.lamp.listadd".equals(action)) {
                    // listadd removes a row: the lamp is disconnected, taken out of
                    // AppState.lamps, the list is redrawn and the saved addresses are reloaded.
                    RQ_LampSearch.skipNextConnect(activity);
                    int removeIndex = intent.getIntExtra("com.normevo.ble.lamp.EXTRA_DATA", -1);
                    activity.mCurrentLamp = AppState.lamps.get(removeIndex);
                    RQ_LampSearch.getBleService(activity).disconnect(activity.mCurrentLamp.mac);
                    AppState.lamps.remove(removeIndex);
                    activity.adapter.notifyDataSetChanged();
                    RQ_LampSearch.reloadSavedDevices(activity);
                } else if ("com.normevo.ble.lamp.listnamechange".equals(action)) {
                    activity.adapter.notifyDataSetChanged();
                } else if ("com.normevo.ble.lamp.WRITE1".equals(action)) {
                    RQ_LampSearch.onDeviceMessage(activity, 1, intent);
                } else if ("com.normevo.ble.lamp.WRITE2".equals(action)) {
                    RQ_LampSearch.onDeviceMessage(activity, 2, intent);
                } else if ("com.normevo.ble.lamp.WRITE6".equals(action)) {
                    // WRITE6 is passed on as code 7 and READ6 as code 6, so the codes do not
                    // always match the action numbers.
                    RQ_LampSearch.onDeviceMessage(activity, 7, intent);
                } else if ("com.normevo.ble.lamp.READ6".equals(action)) {
                    RQ_LampSearch.onDeviceMessage(activity, 6, intent);
                } else if (!Intent.ACTION_SCREEN_OFF.equals(action) && !Intent.ACTION_SCREEN_ON.equals(action)) {
                    if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    }
                }
            }
        }
    }
}
