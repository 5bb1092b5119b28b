/*
 * Drives the lamp timer page end to end under Robolectric. Each test prepares the phone through
 * Phone, pins the system clock, stores group "Hall" with two lamps and seeds the desk lamp's on
 * and off timer frames. It then opens the group, taps the first lamp and presses its time button.
 * A timer frame is ten bytes: the save-time clock as fourteen digits passed through hexToBytes,
 * then hour, minute and a flag byte. Expected frames are therefore built by appending those three
 * bytes to the string save() returned. Each StandInLamp records its requests as text starting with
 * an index and a colon, which writes() counts.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;
import standin.StandInLamp;

/** The lamp timer page and its time picker, run from the start with stand-in lamps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class LampTimeTest {

    /**
     * DESK is stored first, so it is the cell openLampPage taps and the lamp whose timers the page
     * reads. SHELF receives timers only once the all-lamps box is ticked.
     */
    private static final String DESK = "C0:00:00:00:00:01";
    private static final String SHELF = "C0:00:00:00:00:02";
    private StandInLamp desk;
    private StandInLamp shelf;
    /**
     * Set by openLampPage; every view helper below reads it, so a page must be opened before they
     * are used.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Must come before the lamps are added, because prepare clears StandInLamp.LAMPS.
        Phone.prepare();
        // Pins the clock so the frames start from a known time. Idling moves it on, which is why
        // tests take the clock from save() instead of this value.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2025, 2, 14, 9, 5, 0).getTimeInMillis());
        // addLamp passes group id 1 rather than this call's return value.
        Phone.storeGroup("Hall");
        desk = addLamp(DESK, "Desk", 0x11);
        shelf = addLamp(SHELF, "Shelf", 0x22);
        // Flag byte 0x81 is read as switch and repeat on, and 0x80 as switch on with repeat off.
        // The page shows these two frames as 18:30 and 21:00.
        desk.onTimer = AppState.hexToBytes("20250314090507183081");
        desk.offTimer = AppState.hexToBytes("20250314090507210080");
    }

    /**
     * Stores the lamp row in group 1 with type 0, and registers a StandInLamp at the same address
     * with the same type and code, so the stored row has a device to connect to.
     */
    private static StandInLamp addLamp(String mac, String name, int code) {
        Phone.storeLamp(1, mac, name, 0, code);
        return StandInLamp.add(Phone.app(), mac, 0, code, 3, 0);
    }

    /** Opens the group, lets its lamps connect and taps the first lamp. */
    private void openLampPage() {
        main = Phone.start();
        ((GridView) main.findViewById(R.id.grid_LampLibGroup)).performItemClick(null, 0, 0);
        // Five seconds lets the group's lamps connect before a cell is tapped; tapping earlier
        // would find them unconnected.
        Phone.idle(5000);
        ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView().performItemClick(null, 0, 0);
        Phone.idle(1000);
    }

    private void openTimerPage() {
        openLampPage();
        pressTimeButton();
    }

    private void pressTimeButton() {
        main.findViewById(R.id.ibtn_single2_time).performClick();
        // Two seconds covers the page's timer read and the lamp's answers.
        Phone.idle(2000);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) main.findViewById(id)).isChecked();
    }

    private boolean toast(int id) {
        return ShadowToast.showedToast(Phone.app().getString(id));
    }

    /** Presses save and returns the phone's clock, as the frame holds it, at that moment. */
    private String save() {
        ShadowToast.reset();
        // Formatted just before the click, with no idling in between, so the seconds match what
        // the page writes into the frames.
        String clock = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ShadowSystem.currentTimeMillis()));
        main.findViewById(R.id.btn_lamptime_save).performClick();
        return clock;
    }

    private static int writes(StandInLamp lamp, int index) {
        // Counts recorded requests whose text begins with the index and a colon. Index 3 is the
        // on-timer write, as the rewrite test's counts show.
        return (int) lamp.writes.stream().filter(w -> w.startsWith(index + ":")).count();
    }

    /** Taps a time, sets it in the picker that opens, and presses OK there. */
    private String pick(int timeView, int hour, int minute) {
        main.findViewById(timeView).performClick();
        // The page starts the picker for a result; the picker is built from that same intent, so
        // it sees the same extras.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        RQ_LampTimePicker picker = Robolectric.buildActivity(RQ_LampTimePicker.class, started.intent).setup().get();
        TimePicker time = (TimePicker) picker.findViewById(R.id.tp_Timer);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.button_OK).performClick();
        // Hands the picker's result back to main as the system would; without this the page's time
        // text would not change.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker labels itself "On time" or "Off time" according to the view that opened it.
        return ((TextView) picker.findViewById(R.id.tv_timeInfo)).getText().toString();
    }

    private static LampInfo row(String mac) {
        // Rows of scene 1, the group's first scene, which is where the page stores its timers on
        // leaving.
        for (LampInfo lamp : new GroupDatabase(Phone.app()).getSceneLamps(-1, 1)) {
            if (lamp.mac.equals(mac)) {
                return lamp;
            }
        }
        // The address goes into the error so a missing row names its lamp.
        throw new AssertionError(mac);
    }

    @Test
    public void opensWithTheTimersReadFromTheConnectedLamp() {
        openTimerPage();
        assertEquals("Desk", text(R.id.tv_time_name));
        assertEquals("18:30", text(R.id.tv_lamptime_opentime));
        assertEquals("21:00", text(R.id.tv_lamptime_closetime));
        // Follows from the seeded flag bytes: 0x81 for the on-timer, 0x80 for the off-timer.
        assertTrue(checked(R.id.sb_open_switch) && checked(R.id.sb_open_repeat));
        assertTrue(checked(R.id.sb_close_switch) && !checked(R.id.sb_close_repeat));
        assertTrue(main.findViewById(R.id.btn_lamptime_save).isEnabled());
        assertTrue(toast(R.string.toast_lamp_connsucess));
    }

    @Test
    public void connectsTheLampFirstWhenItIsNotConnected() {
        openTimerPage();
        main.onBackPressed();
        Phone.idle(1000);
        // The lamp's link drops while its page is shown; the timer page then has to connect it
        // (and the page left before answers nothing).
        Phone.drop(DESK);
        // Cleared so the count below holds only what reopening the page sent.
        desk.writes.clear();
        main.findViewById(R.id.ibtn_single2_time).performClick();
        Phone.idle(10);
        // After 10 ms the lamp is still being connected, so save stays disabled until its timers
        // are read.
        assertFalse(main.findViewById(R.id.btn_lamptime_save).isEnabled());
        Phone.idle(2000);
        // Exactly one index-6 request follows the reconnect.
        assertEquals(1, writes(desk, 6));
        assertEquals("18:30", text(R.id.tv_lamptime_opentime));
        assertTrue(main.findViewById(R.id.btn_lamptime_save).isEnabled());
    }

    @Test
    public void pickedTimesAreShown() {
        openTimerPage();
        assertEquals("On time", pick(R.id.tv_lamptime_opentime, 6, 45));
        assertEquals("Off time", pick(R.id.tv_lamptime_closetime, 22, 5));
        assertEquals("06:45", text(R.id.tv_lamptime_opentime));
        assertEquals("22:05", text(R.id.tv_lamptime_closetime));
        // Picking changes only the page; the lamp's frame keeps its seeded value until save.
        assertArrayEquals(AppState.hexToBytes("20250314090507183081"), desk.onTimer);
    }

    @Test
    public void saveWritesBothTimersWithTheClockAndReadsThemBack() {
        openTimerPage();
        pick(R.id.tv_lamptime_closetime, 22, 5);
        // Baseline, so only the save's own requests are counted.
        int requests = desk.requests;
        String clock = save();
        Phone.idle(1000);
        assertArrayEquals(AppState.hexToBytes(clock + "183081"), desk.onTimer);
        assertArrayEquals(AppState.hexToBytes(clock + "220580"), desk.offTimer);
        // Four requests, matching two timers written and two read back.
        assertEquals(4, desk.requests - requests);
        assertTrue(toast(R.string.toast_lamp_timesetbegin) && toast(R.string.toast_lamp_timesetok));
        // Without the all-lamps box, the shelf lamp gets no on-timer write.
        assertEquals(0, writes(shelf, 3));
    }

    @Test
    public void allLampsGetTheTimersAndTheSceneKeepsThemForEach() {
        openTimerPage();
        // Ticks the all-lamps box, so save sends the same frames to every lamp in the group.
        main.findViewById(R.id.cb_lamptime_all).performClick();
        Phone.idle(1000);
        pick(R.id.tv_lamptime_opentime, 7, 0);
        String clock = save();
        Phone.idle(1000);
        for (StandInLamp lamp : Arrays.asList(desk, shelf)) {
            // "070081": the picked 07:00 with the seeded flags 0x81, unchanged; the off frame
            // keeps 21:00 and 0x80.
            assertArrayEquals(AppState.hexToBytes(clock + "070081"), lamp.onTimer);
            assertArrayEquals(AppState.hexToBytes(clock + "210080"), lamp.offTimer);
        }
        assertTrue(toast(R.string.toast_lamp_timesetok));
        main.onBackPressed();
        Phone.idle(1000);
        // Leaving the page stores each lamp's times in its scene row as HHMM, without the colon.
        assertEquals("0700", row(SHELF).timeOpenTime);
        assertEquals("2100", row(SHELF).timeCloseTime);
        assertEquals("0700", row(DESK).timeOpenTime);
    }

    @Test
    public void leavingStoresTheTimersInTheSceneAndBackReturnsToTheLampPage() {
        openTimerPage();
        pick(R.id.tv_lamptime_opentime, 6, 45);
        // Reset so the toast checked next comes only from leaving the page.
        ShadowToast.reset();
        main.onBackPressed();
        Phone.idle(1000);
        assertTrue(toast(R.string.toast_save_suc));
        assertTrue(main.findViewById(R.id.ibtn_single2_time).isShown());
        LampInfo stored = row(DESK);
        assertEquals("0645", stored.timeOpenTime);
        // timeOpen and timeOpenRepeat are both 1, taken from the seeded 0x81 flags.
        assertEquals(1, stored.timeOpen);
        assertEquals(1, stored.timeOpenRepeat);
        assertEquals("2100", stored.timeCloseTime);
        // The shelf lamp's row is untouched because only the desk lamp's page was left.
        assertEquals("", row(SHELF).timeOpenTime);

        // Opened again, the page shows the scene's timers without asking the lamp.
        desk.onTimer = new byte[10];
        int requests = desk.requests;
        pressTimeButton();
        assertEquals("06:45", text(R.id.tv_lamptime_opentime));
        assertEquals(requests, desk.requests);
        assertTrue(main.findViewById(R.id.btn_lamptime_save).isEnabled());

        // Back before the page has its lamp stores nothing.
        main.onBackPressed();
        Phone.idle(1000);
        // Back is pressed with no idling after the time button, before the page has its lamp, so
        // the stored 0645 must survive.
        main.findViewById(R.id.ibtn_single2_time).performClick();
        main.onBackPressed();
        Phone.idle(1000);
        assertEquals("0645", row(DESK).timeOpenTime);
        assertTrue(main.findViewById(R.id.ibtn_single2_time).isShown());
    }

    @Test
    public void timerFrameFlagBitsBothWays() {
        // Bytes 0 and 1 zero: no timer stored, so the switches stay off whatever byte 9 says.
        desk.onTimer = AppState.hexToBytes("00000000000000061581");
        openTimerPage();
        assertEquals("06:15", text(R.id.tv_lamptime_opentime));
        assertFalse(checked(R.id.sb_open_switch) || checked(R.id.sb_open_repeat));
        // Bit 0 repeat, bit 1 delay (shared by both), bit 7 enabled.
        main.findViewById(R.id.sb_open_switch).performClick();
        main.findViewById(R.id.cb_lamptime_delay).performClick();
        main.findViewById(R.id.sb_close_repeat).performClick();
        main.findViewById(R.id.sb_close_switch).performClick();
        // Open: switch on (0x80) plus delay (0x02) gives 0x82. Close: repeat (0x01) plus delay
        // (0x02) with the switch now off gives 0x03.
        String clock = save();
        Phone.idle(1000);
        assertArrayEquals(AppState.hexToBytes(clock + "061582"), desk.onTimer);
        assertArrayEquals(AppState.hexToBytes(clock + "210003"), desk.offTimer);
    }

    @Test
    public void readBackMismatchIsRewrittenAtMostThreeTimes() {
        openTimerPage();
        String clock = save();
        // Polls in 5 ms steps until the first index-4 request appears, so the frame is zeroed
        // after the on-timer write but before the read-back is answered.
        for (int i = 0; i < 100 && writes(desk, 4) == 0; i++) {
            Phone.idle(5);
        }
        desk.onTimer = new byte[10];
        Phone.idle(1000);
        // Two index-3 writes: the first write and one rewrite, after which the read-back matches.
        assertEquals(2, writes(desk, 3));
        assertArrayEquals(AppState.hexToBytes(clock + "183081"), desk.onTimer);

        // A lamp that never keeps the on-timer: three rewrites, then the page gives up.
        desk.writes.clear();
        save();
        // The frame is zeroed every 5 ms for 1.5 s, so every read-back mismatches.
        for (int i = 0; i < 300; i++) {
            Phone.idle(5);
            desk.onTimer = new byte[10];
        }
        // Four index-3 writes: the save's own write plus three rewrites. The success toast still
        // shows after the page stops retrying.
        assertEquals(4, writes(desk, 3));
        assertTrue(toast(R.string.toast_lamp_timesetok));
    }
}
