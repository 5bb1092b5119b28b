/*
 * Stand-in for the Bluetooth LE lamps (a device, not rebuilt here). It plays one or more lamps under
 * Robolectric: each advertises under a name holding "RqBleLight" with the scan record that
 * RQ_LampSearch decodes, accepts a GATT connection, offers SERVICE_UUID with CHAR1..CHAR7, keeps what
 * the app writes, answers reads from that state and checks the pairing write with
 * AppState.buildAuthCode. Test scope only: the start and the tests use it.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.lamp.ui.AppState;

public final class StandInLamp {

    /** The lamps in range; tests and the start fill it through add(). */
    public static final List<StandInLamp> LAMPS = new ArrayList<>();
    /** Delay of every answer: well within the app's 420 ms check. */
    static final long ANSWER_MS = 30;
    static final byte[] KEY = AppState.hexToBytes("0201060302515206");

    public final String mac;
    public final String name;
    public final int type;
    public final int code;
    public final int major;
    public final int minor;
    /** Char 1/2 levels [L0, L1, L2, L3]: char 1 fills L0, L1. */
    public byte[] levels = new byte[4];
    public byte[] onTimer = new byte[10];
    public byte[] offTimer = new byte[10];
    public byte[] program = {0};
    /** 0 pending, 1 accepted, 2 rejected; reset on each connection. */
    public int verify;
    public boolean connected;
    /** -1: the pairing write decides the verdict; 0 (never decides) or 2 (keyed for another app): always that. */
    public int verdict = -1;
    /** When true the lamp takes requests but answers none (to try the app's resend path). */
    public boolean silent;
    /** Every read and write request the app hands to the stack, answered or not. */
    public int requests;
    /** Every write, as "index:HEX". */
    public final List<String> writes = new ArrayList<>();

    private StandInLamp(String mac, String name, int type, int code, int major, int minor) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.code = code;
        this.major = major;
        this.minor = minor;
    }

    /** Adds a lamp in range and makes it known to the phone's adapter and LE scanner. */
    public static StandInLamp add(Context context, String mac, int type, int code, int major, int minor) {
        StandInLamp lamp = new StandInLamp(mac, "RqBleLight" + mac.substring(mac.length() - 2), type, code, major, minor);
        LAMPS.add(lamp);
        BluetoothAdapter adapter = adapter(context);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(lamp.name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(gatt -> ((Gatt) Shadow.extract(gatt)).open(gatt));
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The shadow keeps its results in a HashSet: a linked set hands them out in the order the lamps came in range.
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        if (!(results instanceof LinkedHashSet)) {
            ReflectionHelpers.setField(scanner, "scanResults", new LinkedHashSet<>(results));
        }
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(lamp.record()), -50,
                SystemClock.elapsedRealtimeNanos()));
        return lamp;
    }

    /** Gives the phone Bluetooth LE, switched on. */
    public static BluetoothAdapter adapter(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        return adapter;
    }

    public static StandInLamp find(String mac) {
        for (StandInLamp lamp : LAMPS) {
            if (lamp.mac.equals(mac)) {
                return lamp;
            }
        }
        return null;
    }

    /** The advertisement record: flags, manufacturer data (code at 12, type at 13, firmware), name. */
    public byte[] record() {
        byte[] nameBytes = name.getBytes();
        byte[] head = {2, 1, 6, 0x0D, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0,
                (byte) code, (byte) type, (byte) major, (byte) minor, 0, (byte) (nameBytes.length + 1), 9};
        byte[] record = Arrays.copyOf(head, head.length + nameBytes.length);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        return record;
    }

    /** Char 6 status: [6] lit, [9] pairing code, [10] type, [11] verify, [15] and [16] firmware. */
    byte[] status() {
        byte[] status = new byte[17];
        status[6] = (byte) (isOn() ? 1 : 0);
        status[9] = (byte) code;
        status[10] = (byte) type;
        status[11] = (byte) verify;
        status[15] = (byte) major;
        status[16] = (byte) minor;
        return status;
    }

    public boolean isOn() {
        for (byte level : levels) {
            if (level != 0) {
                return true;
            }
        }
        return false;
    }

    void write(int index, byte[] data) {
        writes.add(index + ":" + AppState.bytesToHex(data));
        switch (index) {
            case 1:
                levels = new byte[] {data[0], data[1], 0, 0};
                break;
            case 2:
                levels = Arrays.copyOf(data, 4);
                break;
            case 3:
                onTimer = data.clone();
                break;
            case 4:
                offTimer = data.clone();
                break;
            case 6:
                byte[] auth = AppState.buildAuthCode(code, data[0] & 0xFF, KEY);
                verify = verdict >= 0 ? verdict : data.length >= 5 && Arrays.equals(Arrays.copyOfRange(data, 1, 5), Arrays.copyOf(auth, 4)) ? 1 : 2;
                break;
            case 7:
                program = data.clone();
                break;
            default:
                break;
        }
    }

    byte[] read(int index) {
        switch (index) {
            case 3:
                return onTimer.clone();
            case 4:
                return offTimer.clone();
            case 5:
                return new byte[] {levels[0], levels[1], levels[2], levels[3], (byte) (isOn() ? 1 : 0)};
            case 6:
                return status();
            default:
                return program.clone();
        }
    }

    /** The GATT side of the lamps: answers the app's requests a moment later, as a phone's stack does. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private BluetoothGatt gatt;

        private StandInLamp lamp() {
            return find(gatt.getDevice().getAddress());
        }

        /**
         * Answers are posted on the main looper, and callbacks therefore run there. On Android,
         * BluetoothGatt callbacks come on a Binder thread unless a Handler is given.
         */
        private void later(Runnable answer) {
            StandInLamp lamp = lamp();
            if (lamp != null && !lamp.silent) {
                handler.postDelayed(() -> {
                    if (!isClosed()) {
                        answer.run();
                    }
                }, ANSWER_MS);
            }
        }

        /** Called for each gatt that connectGatt makes: offers the service and reports the connection. */
        void open(BluetoothGatt newGatt) {
            gatt = newGatt;
            BluetoothGattService service = new BluetoothGattService(AppState.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            UUID[] uuids = {AppState.CHAR1_UUID, AppState.CHAR2_UUID, AppState.CHAR3_UUID, AppState.CHAR4_UUID,
                    AppState.CHAR5_UUID, AppState.CHAR6_UUID, AppState.CHAR7_UUID};
            for (UUID uuid : uuids) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            addDiscoverableService(service);
            connect();
        }

        @Implementation
        @Override
        protected boolean connect() {
            later(() -> {
                lamp().verify = 0;
                lamp().connected = true;
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
            });
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            later(() -> {
                lamp().connected = false;
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            });
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            later(() -> super.discoverServices());
            return true;
        }

        private static int indexOf(BluetoothGattCharacteristic characteristic) {
            return (int) (characteristic.getUuid().getMostSignificantBits() >>> 32) & 0xFF;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            lamp().requests++;
            later(() -> {
                lamp().write(indexOf(characteristic), data);
                // The callback's characteristic then holds the lamp's read-back state rather than
                // the bytes written, unlike Android, where it keeps the written value.
                characteristic.setValue(lamp().read(indexOf(characteristic)));
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            lamp().requests++;
            later(() -> {
                characteristic.setValue(lamp().read(indexOf(characteristic)));
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }
    }
}
