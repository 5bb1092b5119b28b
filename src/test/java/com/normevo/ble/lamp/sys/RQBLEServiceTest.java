package com.normevo.ble.lamp.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
        StandInLamp.LAMPS.clear();
        lamp = StandInLamp.add(app, MAC, 1, 0x2A, 3, 0);
        service = Robolectric.setupService(RQBLEService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(MAC));
        idle(200);
        lamp.requests = 0;
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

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
    public void unansweredRequestsAreSentThreeTimesThenReportedWithTheAddress() {
        lamp.silent = true;
        assertTrue(service.writeCharacteristic(1, MAC, new byte[] {1, 2, 3}));
        idle(3000);
        assertEquals(3, lamp.requests);
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.RFERROR"));

        lamp.requests = 0;
        assertTrue(service.readCharacteristic(5, MAC));
        idle(3000);
        assertEquals(3, lamp.requests);
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.RFREADERROR"));
    }

    @Test
    public void answeredRequestIsNotSentAgain() {
        assertTrue(service.writeCharacteristic(1, MAC, new byte[] {1, 2, 3}));
        idle(3000);
        assertEquals(List.of("1:010203"), lamp.writes);
        assertEquals(List.of(MAC), broadcasts("com.normevo.ble.lamp.WRITE1"));
        assertTrue(broadcasts("com.normevo.ble.lamp.RFERROR").isEmpty());
    }
}
