package app.lamp.ui;

import android.os.Binder;

import com.normevo.ble.lamp.sys.RQBLEService;

/** Binder of the local RQBLEService: hands the service to the pages that bind it. */
public class LampBinder extends Binder {
    private final RQBLEService service;

    public LampBinder(RQBLEService service) {
        this.service = service;
    }

    public RQBLEService getService() {
        return service;
    }
}
