package app.lamp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

/** LE scanning for the pages (SDK 21 and later): every result goes to the ScanListener. */
public class BleScanner {
    private final Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanListener listener;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (listener != null) {
                listener.onScanResult(result);
            }
        }
    };

    public BleScanner(Context context) {
        this.context = context;
    }

    /** True when the phone has a Bluetooth adapter; the LE scanner is fetched when a scan starts. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(null, settings, callback);
            }
        } catch (IllegalStateException | SecurityException e) {
            Log.w("BleScanner", "startScan: " + e);
        }
    }

    public void stopScan() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(callback);
        } catch (IllegalStateException | SecurityException e) {
            Log.w("BleScanner", "stopScan: " + e);
        }
    }
}
