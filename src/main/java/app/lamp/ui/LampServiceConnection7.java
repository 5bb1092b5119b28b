/*
 * Links RQ_LampTime to the BLE service. On connect it takes the service from the LampBinder, then
 * initialises from the lamp list and starts syncing; the service is set first because both later
 * calls depend on it. On disconnect the reference is set back to null.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normevo.ble.lamp.RQ_LampTime;

public final class LampServiceConnection7 implements ServiceConnection {
    final RQ_LampTime time;

    public LampServiceConnection7(RQ_LampTime time) {
        super();
        this.time = time;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        RQ_LampTime.setBleService(time, ((LampBinder) service).getService());
        RQ_LampTime.initFromList(time);
        RQ_LampTime.startSyncOf(time);
    }

    public final void onServiceDisconnected(ComponentName name) {
        RQ_LampTime.setBleService(time, null);
    }
}
