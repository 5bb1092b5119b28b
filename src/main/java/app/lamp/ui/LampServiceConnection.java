/*
 * Binds the control fragment to the lamp service. On connect, it stores the service, loads the
 * current lamp and connects to it if one was loaded. On an unexpected disconnect, it clears the
 * service reference and logs.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class LampServiceConnection implements ServiceConnection {
    final LampControlFragment owner;

    LampServiceConnection(LampControlFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {

        // The binder is cast to LampBinder, so the service must be bound in the same process.
        this.owner.service = ((LampBinder) binder).getService();
        // The lamp is loaded only after the service is stored. Connecting is skipped when no
        // current lamp results.
        this.owner.loadCurrentLamp();
        if (this.owner.currentLamp != null)
            this.owner.connectCurrentLamp();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {

        this.owner.service = null;
        Log.d("RQ_LampSingle4", "onServiceDisconnected");
    }
}
