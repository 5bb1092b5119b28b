/*
 * Prepares the Robolectric world the UI tests share and drives the app through it. prepare() turns
 * on Bluetooth LE, clears StandInLamp.LAMPS and registers a running RQBLEService so the app's
 * bindService reaches it; it must run before lamps are added or the app starts. start() builds the
 * splash, idles until it starts its next activity, and builds MainActivity from that intent. The
 * store methods write groups and lamp rows straight into GroupDatabase. idle() advances the main
 * looper, which is how tests let posted Bluetooth callbacks and timers run; describe and
 * screenshot dump the current window.
 */
package com.normevo.ble.lamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.lamp.ui.Group;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;

import com.normevo.ble.lamp.sys.RQBLEService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInLamp;

/** What a phone gives the app: Bluetooth LE present and on, the lamp service to bind, and the start. */
final class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth LE present and switched on, and RQBLEService ready for bindService. */
    static void prepare() {
        Application app = app();
        // Declares the BLE feature so the app's feature check finds it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // LAMPS is static, so it is cleared before each test registers its own lamps.
        StandInLamp.LAMPS.clear();
        StandInLamp.adapter(app);
        // The service is created through its lifecycle, and the binder it returns is registered so
        // every bindService for this component gets it.
        RQBLEService service = Robolectric.setupService(RQBLEService.class);
        ComponentName name = new ComponentName(app, RQBLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, RQBLEService.class)));
    }

    /** Starts StartGradual, lets the splash hand over and returns MainActivity showing its first page. */
    static MainActivity start() {
        StartGradual splash = Robolectric.buildActivity(StartGradual.class).setup().get();
        Intent next = null;
        // Tries for at most 50 × 100 ms, five seconds of looper time, before failing.
        for (int i = 0; i < 50 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash did not open MainActivity");
        }
        // Built from the splash's own intent, so MainActivity receives whatever extras the splash
        // set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);
        return main;
    }

    static void idle(long millis) {
        // Runs every main-looper task due within the given time, advancing the clock by that much.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Drops the lamp's link: the app's gatt for this address disconnects, and the stand-in reports it. */
    static void drop(String mac) {
        // RQBLEService.gatts holds plain Objects, so each is cast. Every gatt with the address is
        // disconnected, then 100 ms lets the disconnect callback run.
        for (Object gatt : RQBLEService.gatts) {
            if (((BluetoothGatt) gatt).getDevice().getAddress().equals(mac)) {
                ((BluetoothGatt) gatt).disconnect();
            }
        }
        idle(100);
    }

    /** How many bindings to the lamp service the app holds now. */
    static int bindings() {
        return shadowOf(app()).getBoundServiceConnections().size();
    }

    /** Stores the phone's first group, by this name, and returns its id. */
    static int storeGroup(String name) {
        GroupDatabase db = new GroupDatabase(app());
        Group group = new Group();
        group.name = name;
        db.addGroup(group);
        // Returns the id of the first group listed, so it matches the new group only when it is
        // the first one stored.
        return db.getGroups().get(0).id;
    }

    /** Stores a lamp in the group, as the search page does once it is added. */
    static void storeLamp(int groupId, String mac, String name, int type, int firm) {
        LampInfo lamp = new LampInfo();
        lamp.groupId = groupId;
        lamp.mac = mac;
        lamp.name = name;
        lamp.firm = firm;
        lamp.type = type;
        new GroupDatabase(app()).addPairLamp(lamp);
    }

    /** Prints what the screen shows: each visible text, with its view's id name. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out, "");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id are listed only when they show text.
        String id = view.getId() > 0 ? safeName(view) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (!id.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of an AdapterView get "  | " appended to the indent so list rows stand
                // out; other groups pass the indent on unchanged.
                describe(group.getChildAt(i), out, view instanceof AdapterView ? indent + "  | " : indent);
            }
        }
    }

    private static String safeName(View view) {
        try {
            // Resources throws a RuntimeException for ids with no entry name, such as generated
            // ones; those print no name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws the window into a PNG file. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sizes are kept at least 1 because createBitmap rejects zero, which an unmeasured window
        // would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under "target", relative to the working directory, whose folder is created if
        // missing.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
