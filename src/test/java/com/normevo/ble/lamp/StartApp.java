package com.normevo.ble.lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInLamp;

/**
 * The start (not a test; run it with README's start command): a phone with Bluetooth LE on and
 * stand-in lamps in range starts the app, and the first page is printed and saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInLamp.Gatt.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.prepare();
        // After the address come type, pairing code, firmware major and minor; each name ends in
        // the address's last two characters, so this lamp advertises as RqBleLight01.
        StandInLamp.add(Phone.app(), "C0:00:00:00:00:01", 0, 0x11, 3, 0);
        StandInLamp.add(Phone.app(), "C0:00:00:00:00:02", 1, 0x22, 3, 0);
        StandInLamp.add(Phone.app(), "C0:00:00:00:00:03", 2, 0x33, 3, 0);
        StandInLamp.add(Phone.app(), "C0:00:00:00:00:04", 3, 0x44, 3, 0);
        MainActivity main = Phone.start();
        System.out.println("== The screen shows:");
        System.out.print(Phone.describe(main));
        System.out.println("== Picture: " + Phone.screenshot(main, "screen").getAbsolutePath());
    }
}
