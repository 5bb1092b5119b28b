/*
 * Tests the single-colour pages for the three lamp types, reached as a user would: openGroup()
 * stores a group with one lamp of each type and a DIY scene, then opens that group. tap() opens
 * one lamp's page, and diyWithLevels() first switches to the DIY scene and gives the lamp levels
 * to read back. The helpers touch bars and the colour ring at computed points, then wait with
 * Phone.idle. Each test checks the lamp's held levels and last writes, toasts, switches and the
 * rows saved. lamp() clears a lamp's writes on every lookup, so each check sees only what came
 * after it.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;
import app.lamp.ui.Scene;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.larswerkman.colorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInLamp;

/** The single-colour lamp pages, reached as a user does: group, connected lamps, a tap on a lamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class LampSingleTest {
    /** One lamp of each type: 0 two-channel (RQ_LampSingle2), 1 colour (RQ_LampSingle4), 2 colour with white (RQ_LampSingle5). */
    static final String[] MACS = {"C0:00:00:00:00:01", "C0:00:00:00:00:02", "C0:00:00:00:00:03"};
    MainActivity main;

    /** A group with a lamp of each type and a DIY scene, whose lamps have no stored values; the app opens the group. */
    @Before
    public void openGroup() {
        Phone.prepare();
        // The DIY scene is stored with image 5 in the new group, before the lamps, so the app
        // lists it with the group's scenes.
        Scene diy = new Scene();
        diy.groupId = Phone.storeGroup("Hall");
        diy.name = "DIY";
        diy.img = 5;
        new GroupDatabase(Phone.app()).addScene(diy);
        for (int type = 0; type < 3; type++) {
            // Firmware bytes are 0x11 * (type + 1): 0x11, 0x22 and 0x33.
            Phone.storeLamp(diy.groupId, MACS[type], "Lamp" + type, type, 0x11 * (type + 1));
            StandInLamp.add(Phone.app(), MACS[type], type, 0x11 * (type + 1), 3, 0);
        }
        main = Phone.start();
        ((AdapterView<?>) main.findViewById(R.id.grid_LampLibGroup)).performItemClick(null, 0, 0);
        // 20000 ms give the scene page time to connect all three lamps.
        Phone.idle(20000);
    }

    /** Taps the lamp of this type on the scene page and returns the lamp, its writes so far forgotten. */
    StandInLamp tap(int type, String tag) {
        // The item position is the type, since the lamps were stored in type order.
        AdapterView<?> grid = ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView();
        grid.performItemClick(grid.getChildAt(type), type, 0);
        Phone.idle(3000);
        assertTrue(tag, visible(tag));
        return lamp(type);
    }

    /** Chooses the DIY scene, then lets this lamp hold the given levels, as another phone may have left it. */
    void diyWithLevels(int type, int... levels) {
        ((AdapterView<?>) main.findViewById(R.id.list_sceneindex)).performItemClick(null, 3, 0);
        Phone.idle(10000);
        for (int i = 0; i < 4; i++) {
            // Level bytes as the tests read them: white, or the first channel, then G, B, R. For
            // example {0, 0, 0xFF, 0} shows as blue.
            lamp(type).levels[i] = (byte) levels[i];
        }
    }

    boolean visible(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    static StandInLamp lamp(int type) {
        StandInLamp lamp = StandInLamp.find(MACS[type]);
        // Every lookup drops earlier writes, including lookups that only read levels.
        lamp.writes.clear();
        return lamp;
    }

    static String held(StandInLamp lamp) {
        // Levels as hex, e.g. {0x78, 0x08, 0, 0} gives "78080000".
        return AppState.bytesToHex(lamp.levels);
    }

    static String last(StandInLamp lamp) {
        // Throws if the lamp has received no writes.
        return lamp.writes.get(lamp.writes.size() - 1);
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        Phone.idle(3000);
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP are sent at the same point with no idle between, the UP stamped 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put down on the bar at this value and lifted. */
    void slide(int id, int progress) {
        SeekBar bar = view(id);
        // Width of the track without padding: with paddingLeft 10, span 200, max 255 and progress
        // 128, x = 10 + 200 × 128 / 255 ≈ 110.4.
        int span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, bar.getPaddingLeft() + span * progress / (float) bar.getMax(), bar.getHeight() / 2f);
    }

    /** A tap on the colour ring at this hue (0 red, 120 green, 240 blue). */
    void wheel(int degrees) {
        View picker = view(R.id.picker);
        // A radius of 0.4 × width lands on the ring; with a 500 px square view, 90 degrees touches
        // (250, 450), because y grows downwards.
        float r = picker.getWidth() * 0.4f;
        touch(picker, picker.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees))),
                picker.getHeight() / 2f + (float) (r * Math.sin(Math.toRadians(degrees))));
        Phone.idle(3000);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    int progress(int id) {
        return ((SeekBar) view(id)).getProgress();
    }

    // ---- RQ_LampSingle2: a two-channel lamp

    @Test
    public void twoChannelPageShowsTheLampAndItsSwitchTurnsItOffAndOn() {
        StandInLamp lamp = tap(0, "RQ_LampSingle2");
        assertEquals("Lamp0", ((TextView) view(R.id.tv_single2_name)).getText().toString());
        assertTrue(((CompoundButton) view(R.id.sb_lamp2_switch)).isChecked());
        // With no stored values both bars start at 15.
        assertEquals(15, progress(R.id.seekBar_bright));
        assertEquals(15, progress(R.id.seekBar_color));

        click(R.id.sb_lamp2_switch);
        // Switching off writes 000001 on characteristic 1 and the lamp reports off; switching on
        // writes FFFF01.
        assertEquals("1:000001", last(lamp));
        assertFalse(lamp.isOn());
        click(R.id.sb_lamp2_switch);
        assertEquals("1:FFFF01", last(lamp));
    }

    @Test
    public void twoChannelSlidersSetBrightnessAndColourTemperatureAndTheDelaySwitchIsSent() {
        StandInLamp lamp = tap(0, "RQ_LampSingle2");
        slide(R.id.seekBar_bright, 8);
        Phone.idle(3000);
        // Brightness 8 leaves the lamp holding 78 08 00 00; colour temperature 3 then changes the
        // first two bytes to 18 68.
        assertEquals("78080000", held(lamp));
        assertEquals("Settings applied", toast());
        slide(R.id.seekBar_color, 3);
        Phone.idle(3000);
        assertEquals("18680000", held(lamp));
        click(R.id.sb_lamp2_delayswitch);
        // The delay switch sends FFFF00, with a last byte of 00 where the power switch sends 01.
        assertEquals("1:FFFF00", last(lamp));
    }

    @Test
    public void twoChannelPageShowsTheStepsReadFromALampWithoutStoredValues() {
        // The same 18 68 levels read back as steps 8 and 3, the reverse of the previous test.
        diyWithLevels(0, 0x18, 0x68, 0, 0);
        tap(0, "RQ_LampSingle2");
        assertEquals(8, progress(R.id.seekBar_bright));
        assertEquals(3, progress(R.id.seekBar_color));
        assertTrue(((CompoundButton) view(R.id.sb_lamp2_switch)).isChecked());
    }

    @Test
    public void readBackResendsTheLevelsWhenTheLampHoldsOthers() {
        StandInLamp lamp = tap(0, "RQ_LampSingle2");
        slide(R.id.seekBar_bright, 8);
        // Waits in 5 ms steps for the first write, so the levels can be changed before the
        // read-back.
        while (lamp.writes.isEmpty()) {
            Phone.idle(5);
        }
        lamp.levels = new byte[] {1, 2, 0, 0};
        Phone.idle(3000);
        // The read-back sees levels 01 02, which differ from the write, so the same write is sent
        // again and the lamp ends on 78080000.
        assertEquals("[1:780800, 1:780800]", lamp.writes.toString());
        assertEquals("78080000", held(lamp));
    }

    // ---- RQ_LampSingle4: a colour lamp

    @Test
    public void colourPageShowsTheStateReadFromTheLampAndItsWheelAndBarSetTheColour() {
        diyWithLevels(1, 0, 0, 0xFF, 0);
        StandInLamp lamp = tap(1, "RQ_LampSingle4");
        // Levels 0, 0, FF, 0 show as opaque blue on the wheel and 255 on the bar.
        assertEquals(0xFF0000FF, ((ColorPicker) view(R.id.picker)).getColor());
        assertEquals(255, progress(R.id.sb_single4_bright));

        wheel(0);
        // wheel(0) is red: only the R byte is FF.
        assertEquals("000000FF", held(lamp));
        slide(R.id.sb_single4_bright, 128);
        Phone.idle(3000);
        // Bar value 128 scales the red byte to 0x80.
        assertEquals("00000080", held(lamp));
        assertEquals("Settings applied", toast());
    }

    @Test
    public void colourPagePowerTurnsTheLampOffAndOnAndItsTabOpensTheProgramPage() {
        StandInLamp lamp = tap(1, "RQ_LampSingle4");
        assertEquals("FF000000", held(lamp));
        click(R.id.iv_single4_switch);
        // Power off writes all zero; power on sends FFFFFFFF00 then FF00000000, and the lamp holds
        // FF000000 again.
        assertEquals("2:0000000000", last(lamp));
        assertFalse(lamp.isOn());
        lamp.writes.clear();
        click(R.id.iv_single4_switch);
        assertEquals("[2:FFFFFFFF00, 2:FF00000000]", lamp.writes.toString());
        assertEquals("FF000000", held(lamp));

        click(R.id.btn_single4_multi);
        assertTrue(visible("RQ_LampMulti4"));
    }

    // ---- RQ_LampSingle5: a colour lamp with white

    @Test
    public void colourWithWhitePageShowsTheWhiteLevelReadFromTheLamp() {
        diyWithLevels(2, 0x40, 0, 0, 0xFF);
        StandInLamp lamp = tap(2, "RQ_LampSingle5");
        // Levels 40, 0, 0, FF show a red wheel, 0x40 on the bright bar and 255 on the rgb bar.
        assertEquals(0xFFFF0000, ((ColorPicker) view(R.id.picker)).getColor());
        assertEquals(0x40, progress(R.id.sb_single4_bright));
        assertEquals(255, progress(R.id.sb_single4_rgb));

        slide(R.id.sb_single4_rgb, 128);
        Phone.idle(3000);
        // The rgb bar at 128 sets R to 0x80 and keeps the white 0x40.
        assertEquals("40000080", held(lamp));
    }

    @Test
    public void colourWithWhitePageSetsColourWhiteAndPowerAndItsTabOpensTheProgramPage() {
        StandInLamp lamp = tap(2, "RQ_LampSingle5");
        wheel(120);
        // wheel(120) is green: G FF, with the white byte at FF.
        assertEquals("FFFF0000", held(lamp));
        slide(R.id.sb_single4_bright, 100);
        Phone.idle(3000);
        // The bright bar at 100 sets the white byte to 0x64.
        assertEquals("64FF0000", held(lamp));
        click(R.id.iv_single4_switch);
        assertFalse(lamp.isOn());
        click(R.id.iv_single4_switch);
        // Off and then on restores every level, white included.
        assertEquals("64FF0000", held(lamp));

        click(R.id.btn_single4_multi);
        assertTrue(visible("RQ_LampMulti5"));
    }

    // ---- On each page

    @Test
    public void allLampsBoxAppliesTheChangeToEveryConnectedLampOfTheGroup() {
        tap(0, "RQ_LampSingle2");
        // The box is ticked before the slide, so all three lamps, whatever their type, end up with
        // the same levels.
        click(R.id.cb_lampsingle2_all);
        slide(R.id.seekBar_bright, 8);
        Phone.idle(3000);
        for (int type = 0; type < 3; type++) {
            assertEquals("78080000", held(lamp(type)));
        }
        // The three lamps of the group are selected.
        assertEquals(3, AppState.selectedLampIds.size());

        click(R.id.ibtn_Single2_Index);
        Phone.idle(10000);
        tap(1, "RQ_LampSingle4");
        click(R.id.cb_lampsingle_all);
        // Blue from wheel(240) reaches all three lamps as 0000FF00.
        wheel(240);
        for (int type = 0; type < 3; type++) {
            assertEquals("0000FF00", held(lamp(type)));
        }
        assertEquals("Settings applied", toast());
    }

    @Test
    public void leavingSavesTheLampStateWhichTheScenePageSendsNextTime() {
        tap(0, "RQ_LampSingle2");
        slide(R.id.seekBar_bright, 8);
        Phone.idle(3000);
        click(R.id.ibtn_Single2_Index);
        // Leaving shows "Saved"; within 10000 ms the scene page sends the saved brightness write
        // 780800.
        assertEquals("Saved", toast());
        Phone.idle(10000);
        assertTrue(StandInLamp.find(MACS[0]).writes.contains("1:780800"));

        tap(1, "RQ_LampSingle4");
        wheel(0);
        click(R.id.ibtn_single4_back);
        tap(2, "RQ_LampSingle5");
        slide(R.id.sb_single4_bright, 100);
        Phone.idle(3000);
        click(R.id.ibtn_single4_back);
        // Rows of scene id 1, in the order the lamps were stored.
        List<LampInfo> saved = new GroupDatabase(Phone.app()).getSceneLamps(-1, 1);
        // The two-channel row holds the step values 8 and 15, not the level bytes.
        assertEquals("8 15", saved.get(0).brightness + " " + saved.get(0).color);
        // The colour lamp's row holds red 255 with brightness 0.
        assertEquals("0 255 0 0", saved.get(1).brightness + " " + saved.get(1).red + " " + saved.get(1).green + " " + saved.get(1).blue);
        // The lamp with white stores its white level, 100, as brightness.
        assertEquals(100, saved.get(2).brightness);
    }

    @Test
    public void timeButtonOpensTheTimerPageAndBackReturnsToTheScenePageLeavingNoServiceBindingBehind() {
        String[] tags = {"RQ_LampSingle2", "RQ_LampSingle4", "RQ_LampSingle5"};
        int[] times = {R.id.ibtn_single2_time, R.id.btn_single4_time, R.id.btn_single4_time};
        int[] backs = {R.id.ibtn_Single2_Index, R.id.ibtn_single4_back, R.id.ibtn_single4_back};
        // Binding count on the scene page, before any lamp page opens.
        int bound = Phone.bindings();
        for (int type = 0; type < 3; type++) {
            tap(type, tags[type]);
            click(times[type]);
            assertTrue(visible("RQ_LampTime"));
            // Back from the timer page returns to the lamp page, not the scene page.
            main.onBackPressed();
            Phone.idle(3000);
            assertTrue(visible(tags[type]));
            click(backs[type]);
            Phone.idle(10000);
            assertTrue(visible("RQ_SceneIndex"));
        }
        // After the three round trips no extra service binding is left.
        assertEquals(bound, Phone.bindings());
    }

    @Test
    public void aLampThatDropsStopsThePageAndTheScenePageConnectsItAgain() {
        StandInLamp lamp = tap(1, "RQ_LampSingle4");
        Phone.drop(lamp.mac);
        Phone.idle(3000);
        // Within 3000 ms of the drop the toast shows and the power switch is disabled.
        assertEquals("Lamp disconnected", toast());
        assertFalse(view(R.id.iv_single4_switch).isEnabled());
        click(R.id.ibtn_single4_back);
        // Within 20000 ms of returning, the scene page has connected the lamp again.
        Phone.idle(20000);
        assertTrue(lamp.connected);
    }
}
