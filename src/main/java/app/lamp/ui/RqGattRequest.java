package app.lamp.ui;

import com.normevo.ble.lamp.sys.RQBLEService;

/** A read or write queued in RQBLEService until its callback arrives. */
public class RqGattRequest {
    public String address;
    /** 0 write, 1 read. */
    public int type;
    public int index;
    public int attempts;
    public long timestamp;
    public byte[] data;

    public RqGattRequest(RQBLEService service) {
    }
}
