package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normevo.ble.lamp.MainActivity;
import com.normevo.ble.lamp.sys.RQBLEService;

/** MainActivity's binding to RQBLEService: starts the service's Bluetooth, then the first page. */
public final class BleServiceConnection implements ServiceConnection {
    private final MainActivity activity;

    public BleServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        RQBLEService service = ((LampBinder) binder).getService();
        MainActivity.setBleService(activity, service);
        if (!service.initialize()) {
            activity.finish();
            return;
        }
        MainActivity.showGroupIndex();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MainActivity.setBleService(activity, null);
    }
}
