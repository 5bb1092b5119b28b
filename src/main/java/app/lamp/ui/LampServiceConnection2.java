package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class LampServiceConnection2 implements ServiceConnection {
    final LampSingleFragment owner;

    LampServiceConnection2(LampSingleFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to LampBinder, so this needs the in-process binding. bleService is
        // stored before the two follow-up calls run.
        this.owner.bleService = ((LampBinder) service).getService();
        this.owner.loadLamp();
        if (this.owner.currentLamp != null) {
            this.owner.onServiceReady();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // bleService stays null until the next connection.
        this.owner.bleService = null;
        Log.d("RQ_LampSingle4", "onServiceDisconnected");
    }
}
