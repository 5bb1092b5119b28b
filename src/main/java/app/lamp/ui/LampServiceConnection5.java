/*
 * Receives the bound lamp service for RQ_LampSingle4. On connect it stores the service taken from
 * the binder, loads the lamp and connects it if one was loaded. On disconnect it clears the stored
 * service.
 */
package app.lamp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.normevo.ble.lamp.RQ_LampSingle4;

/**
 * 把蓝牙服务与 Fragment 绑定/解绑的 ServiceConnection。
 */
public final class LampServiceConnection5 implements ServiceConnection {

    final RQ_LampSingle4 lamp;

    public LampServiceConnection5(RQ_LampSingle4 lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires the binder to be a LampBinder; any other binder throws
        // ClassCastException.
        RQ_LampSingle4.setService(lamp, ((LampBinder) binder).getService());
        RQ_LampSingle4.loadLamp(lamp);
        // When loadLamp leaves no lamp, connectSelected is not called.
        if (RQ_LampSingle4.getLamp(lamp) != null) {
            RQ_LampSingle4.connectSelected(lamp);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        RQ_LampSingle4.setService(lamp, null);
    }
}
