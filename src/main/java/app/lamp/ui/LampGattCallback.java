/*
 * Bridges GATT callbacks to the BLE service. Each callback first reports request completion or
 * failure to RQBLEService, keyed by device address and a kind: 1 after writes, 2 after reads, 0 on
 * disconnect. It then broadcasts an action named after the operation and characteristic.
 * Connection setup runs connect, then service discovery, then a DISCOVERED broadcast;
 * notification, descriptor and reliable-write callbacks do nothing.
 */
package app.lamp.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.UUID;

/**
 * Turns GATT callbacks into app broadcasts chosen by characteristic UUID.
 */
public final class LampGattCallback extends BluetoothGattCallback {
    final RQBLEService service;

    public LampGattCallback(RQBLEService bleService) {
        service = bleService;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
        // Only a successful read finishes the request and broadcasts; a failure hands the address
        // and kind 2 to retryRequest, and nothing is broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            RQBLEService.finishRequest(service, gatt.getDevice().getAddress(), 2);
            // CHAR1 and CHAR2 have no read branch, so reading them or any unknown UUID finishes
            // the request without a broadcast.
            UUID uuid = chara.getUuid();
            if (AppState.CHAR5_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.READ5", chara, gatt);
            else if (AppState.CHAR6_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.READ6", chara, gatt);
            else if (AppState.CHAR3_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.READ3", chara, gatt);
            else if (AppState.CHAR4_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.READ4", chara, gatt);
            else if (AppState.CHAR7_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.READ7", chara, gatt);
        } else {
            RQBLEService.retryRequest(service, gatt.getDevice().getAddress(), 2);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
        // Writes follow the same pattern with kind 1; CHAR5 has no write branch, so its writes and
        // unknown UUIDs finish silently.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            RQBLEService.finishRequest(service, gatt.getDevice().getAddress(), 1);
            UUID uuid = chara.getUuid();
            if (AppState.CHAR1_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE1", chara, gatt);
            else if (AppState.CHAR2_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE2", chara, gatt);
            else if (AppState.CHAR3_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE3", chara, gatt);
            else if (AppState.CHAR4_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE4", chara, gatt);
            else if (AppState.CHAR6_UUID.equals(uuid)) {
                // For CHAR6 the address is removed from the service's pending set before WRITE6 is
                // broadcast.
                RQBLEService.removePendingAddress(service, gatt.getDevice().getAddress());
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE6", chara, gatt);
            } else if (AppState.CHAR7_UUID.equals(uuid))
                RQBLEService.broadcastCharacteristic(service, "com.normevo.ble.lamp.WRITE7", chara, gatt);
        } else {
            RQBLEService.retryRequest(service, gatt.getDevice().getAddress(), 1);
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only STATE_CONNECTED and STATE_DISCONNECTED are handled; other states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            String address = gatt.getDevice().getAddress();
            // Service discovery starts on every connected state, before the status is checked; its
            // boolean return is only logged.
            Log.i("www.lamp-vendor.example", "Attempting to start service discovery:" + gatt.discoverServices());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                RQBLEService.broadcastAddress(service, "com.normevo.ble.lamp.CONNECTED", gatt);
            } else {
                // A connected state with a non-success status closes the device and sends
                // CONNECTEDERROR instead of CONNECTED.
                RQBLEService.closeDevice(gatt.getDevice().getAddress());
                RQBLEService.broadcastAddress(service, "com.normevo.ble.lamp.CONNECTEDERROR", gatt);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            String address = gatt.getDevice().getAddress();
            // Any outstanding request for this address is finished with kind 0. The device is
            // closed here only when the service is not itself disconnecting, and DISCONNECTED is
            // broadcast in both cases.
            RQBLEService.finishRequest(service, address, 0);
            if (!RQBLEService.isDisconnecting(service)) {
                RQBLEService.closeDevice(address);
            }
            RQBLEService.broadcastAddress(service, "com.normevo.ble.lamp.DISCONNECTED", gatt);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // An RSSI reading, whatever its status, is reported as another CONNECTED broadcast.
        RQBLEService.broadcastAddress(service, "com.normevo.ble.lamp.CONNECTED", gatt);
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // DISCOVERED is broadcast only on success; a failure is logged with the address and status
        // and nothing else happens.
        if (status == BluetoothGatt.GATT_SUCCESS)
            RQBLEService.broadcastAddress(service, "com.normevo.ble.lamp.DISCOVERED", gatt);
        else
            Log.w("www.lamp-vendor.example",
                (new StringBuilder(String.valueOf(gatt.getDevice().getAddress()))).append(
                    ": onServicesDiscovered received: ").append(status).toString());
    }
}
