package com.normevo.ble.lamp.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInLamp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class RQBLEServiceTest {

    private static final String MAC = "00:11:22:33:44:01";
    private Application app;
    private RQBLEService service;
    private StandInLamp lamp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LAMPS is static and outlives a test, so without this a lamp from an earlier test could
        // still answer for its address.
        StandInLamp.LAMPS.clear();
        lamp = StandInLamp.add(app, MAC, 1, 0x2A, 3, 0);
        service = Robolectric.setupService(RQBLEService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(MAC));
        // Gives the lamp time for its delayed connection answer and whatever the service sends
        // after it.
        idle(200);
        // Starts the count from zero, so the tests count only the requests they cause themselves.
        lamp.requests = 0;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by this much and runs every task that falls due,
        // including the lamp's postDelayed answers and the service's timers.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the address extra of each broadcast sent with this action, in sending order; an
     * empty list means none was sent.
     */
    private List<String> broadcasts(String action) {
        List<String> addresses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                addresses.add(intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS"));
            }
        }
        return addresses;
    }

    @Test
    public void unansweredRequestsAreResentThreeTimesThenReportedWithTheAddress() {
        // A silent lamp still counts each request but never answers, so every send of the service
        // goes unanswered.
        lamp.silent = true;
        assertTrue(service.writeCharacteristic(1, MAC, new byte[] {1, 2, 3}));
        idle(3000);
        // Four is the first send plus three resends; 3000 ms leaves room for all of them to run
        // out.
        assertEquals(4, lamp.requests);
        // Exactly one error broadcast follows, carrying the address, and only after the last
        // resend.
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.RFERROR"));

        lamp.requests = 0;
        assertTrue(service.readCharacteristic(5, MAC));
        idle(3000);
        assertEquals(4, lamp.requests);
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.RFREADERROR"));
    }

    /** A phone's stack that hands back no gatt for the lamp named here, as it does while its Bluetooth service is gone. */
    @Implements(BluetoothDevice.class)
    public static class RefusingDevice extends ShadowBluetoothDevice {
        /**
         * Static so the shadow sees what the test set; the test's finally block resets it to null,
         * so later tests connect normally.
         */
        static String refused;
        @RealObject private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            return refused != null && refused.equals(device.getAddress())
                    ? null : super.connectGatt(context, autoConnect, callback);
        }
    }

    @Test
    @Config(shadows = {StandInLamp.Gatt.class, RefusingDevice.class})
    public void aLinkTheStackRefusedLeavesTheOtherLinksToBeDisconnectedAndClosed() {
        String refusedMac = "00:11:22:33:44:02";
        StandInLamp.add(app, refusedMac, 1, 0x2A, 3, 0);
        RefusingDevice.refused = refusedMac;
        try {
            assertTrue(service.connect(refusedMac));
            // Disconnecting the address that has no gatt must not stop the service from handling
            // the links it does hold.
            service.disconnect(refusedMac);
            // Index 0 is taken to be the gatt made by setUp's connection, the only one that
            // exists.
            BluetoothGatt gatt = (BluetoothGatt) RQBLEService.gatts.get(0);
            service.disconnectAll();
            idle(200);
            assertFalse(lamp.connected);
            service.onUnbind(new Intent());
            // The test expects onUnbind to close each gatt that is left; the shadow records that
            // close().
            assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
        } finally {
            RefusingDevice.refused = null;
        }
    }

    @Test
    public void answeredRequestIsNotSentAgain() {
        assertTrue(service.writeCharacteristic(1, MAC, new byte[] {1, 2, 3}));
        idle(3000);
        // The lamp logged this write once, as index and hex bytes, so the service sent no resend
        // after the answer.
        assertEquals(List.of("1:010203"), lamp.writes);
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.WRITE1"));
        assertTrue(broadcasts("com.normevo.ble.lamp.RFERROR").isEmpty());
    }
}
