package app.lamp.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.List;

/**
 * The 420 ms check posted after each read or write: a request still queued is sent again while it
 * has attempts left, else dropped and RFERROR (write) or RFREADERROR (read) is broadcast.
 */
public class RqTimeoutTask implements Runnable {
    private final RQBLEService service;
    /** 0 write, 1 read. */
    private final int kind;
    private final String address;

    public RqTimeoutTask(RQBLEService service, int kind, String address) {
        this.service = service;
        this.kind = kind;
        this.address = address;
    }

    @Override
    public void run() {
        if (RQBLEService.gatts == null) {
            return;
        }
        if (RQBLEService.isBusy(service)) {
            new Handler(Looper.getMainLooper()).postDelayed(this, 20);
            return;
        }
        List queue = kind == 0 ? RQBLEService.getWriteQueue(service) : RQBLEService.getReadQueue(service);
        RqGattRequest entry = null;
        for (Object o : queue) {
            if (address.equals(((RqGattRequest) o).address)) {
                entry = (RqGattRequest) o;
                break;
            }
        }
        long now = System.currentTimeMillis();
        if (entry == null || now - entry.timestamp < 420) {
            return;
        }
        RQBLEService.setCurrentRequest(service, entry);
        RQBLEService.setLastTime(service, now);
        if (entry.attempts < 3) {
            RQBLEService.retryRequest(service, address, kind == 0 ? 1 : 2);
        } else {
            RQBLEService.finishRequest(service, address, kind == 0 ? 1 : 2);
            Intent intent = new Intent(kind == 0 ? "com.normevo.ble.lamp.RFERROR" : "com.normevo.ble.lamp.RFREADERROR");
            intent.putExtra("com.normevo.ble.lamp.BLEADDRESS", address);
            service.sendBroadcast(intent);
        }
    }
}
