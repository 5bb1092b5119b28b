/*
 * Runs each colour-program page once per lamp type: position 0 opens a type-1 lamp whose multi tab
 * is RQ_LampMulti4, and position 2 opens a type-2 lamp showing RQ_LampMulti5. Every test calls
 * open(), which stores a group of three lamps, puts matching StandInLamp objects in range and
 * walks the UI from the group grid to the lamp's multi tab. Each test then edits the four slots
 * with taps, the colour wheel, the bars or the step-time picker. It checks the cells through
 * shown() and the bytes each lamp received through writes(), filtered by characteristic: 2 carries
 * previews and 7 carries the program frame. The fields filled by open() are the state the helpers
 * share.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.normevo.ble.lamp.view.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInLamp;

/** The colour-program pages, run for each: RQ_LampMulti4 (colour lamp) and RQ_LampMulti5 (colour with white). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class LampProgramTest {

    /**
     * The three lamps of the group; MACS[i] goes with TYPES[i] and with the firmware byte 0x20 + i
     * given in open(), and i is both the scene-grid cell and the lamps index.
     */
    private static final String[] MACS = {"C0:00:00:00:00:01", "C0:00:00:00:00:02", "C0:00:00:00:00:03"};
    /**
     * Position 0 picks a type-1 lamp and position 2 a type-2 lamp; the type-1 lamp at index 1 is
     * never the one opened, but it takes part in the all-lamps test.
     */
    private static final int[] TYPES = {1, 1, 2};
    /** The four default slots on air: length 18, white/mode 0x80, then time, G, B, R per slot. */
    private static final String DEFAULTS = "1280000000FF00FF00000000FF0000FF00FA";

    /**
     * Each row is {position, tag}; naming runs by "{1}" makes a failure report which page it hit.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[] {0, "RQ_LampMulti4"}, new Object[] {2, "RQ_LampMulti5"});
    }

    /**
     * Grid cell and lamps index of the lamp under test, fixed for the whole run.
     */
    private final int position;
    private final String tag;
    private MainActivity main;
    /**
     * Opens the same store the Phone helpers write to, so tests can read back what the pages
     * saved.
     */
    private GroupDatabase db;
    /** The app's bindings to the lamp service while the scene page shows. */
    private int sceneBindings;
    /**
     * Filled by open(); each element records its writes as "characteristic:hex" strings and keeps
     * the program and levels it was last given.
     */
    private final StandInLamp[] lamps = new StandInLamp[3];

    public LampProgramTest(int position, String tag) {
        this.position = position;
        this.tag = tag;
    }

    /** The group of three lamps stored and in range; the app started, the group opened, the lamp tapped, then its multi tab. */
    private void open() {
        // The group and lamp rows are stored before the app starts, so MainActivity finds them on
        // its first read.
        Phone.prepare();
        db = new GroupDatabase(Phone.app());
        int groupId = Phone.storeGroup("Hall");
        for (int i = 0; i < 3; i++) {
            Phone.storeLamp(groupId, MACS[i], "Lamp" + i, TYPES[i], 0x20 + i);
            // Each lamp in range carries the MAC, type and firmware byte of its stored row, so the
            // app connects to what it expects.
            lamps[i] = StandInLamp.add(Phone.app(), MACS[i], TYPES[i], 0x20 + i, 3, 0);
        }
        main = Phone.start();
        GridView groups = main.findViewById(R.id.grid_LampLibGroup);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // The 8000 ms let the scene page connect the lamps; the binding count taken right after is
        // the baseline the back test compares against.
        Phone.idle(8000);
        sceneBindings = Phone.bindings();
        GridView sceneLamps = ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView();
        // Position and id both equal position; each 2000 ms wait covers one page change, first to
        // the single page and then to the multi tab.
        sceneLamps.performItemClick(sceneLamps.getChildAt(position), position, position);
        Phone.idle(2000);
        main.findViewById(R.id.btn_single4_multi).performClick();
        Phone.idle(2000);
        // Fails early if the lamp type led to the other program page.
        assertEquals(tag, currentTag());
        // Clearing writes and toasts leaves each test with only what its own steps caused.
        for (StandInLamp lamp : lamps) {
            lamp.writes.clear();
        }
        ShadowToast.reset();
    }

    /**
     * Tag of the fragment now in fragmentRoot, which is how the tests tell which page is showing.
     */
    private String currentTag() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentRoot).getTag();
    }

    private GridView slots() {
        return main.findViewById(R.id.gv_single4_multi);
    }

    /**
     * The 100 ms idle lets the redraw, and any dialog the tap opens, settle before shown() or
     * answer() reads them.
     */
    private void tapSlot(int slot) {
        slots().performItemClick(slots().getChildAt(slot), slot, slot);
        Phone.idle(100);
    }

    /**
     * Acts on the newest alert dialog, so it must follow a tap that opened one.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.idle(100);
    }

    /** A tap on the switch image: the program goes to the lamp. */
    private void send() {
        // 1000 ms is enough in these tests for the frame write and the lamp's read-back to finish.
        main.findViewById(R.id.iv_single4_switch).performClick();
        Phone.idle(1000);
    }

    /** Each slot as "colour/icon/label": colour as RRGGBB, icon y (edited), n (used) or u (unused). */
    private String shown() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < slots().getChildCount(); i++) {
            View cell = slots().getChildAt(i);
            // colour & 0xFFFFFF drops the alpha byte, so 0xFFFF0000 prints as "FF0000"; an icon
            // from neither resource counts as unused.
            int colour = ((ColorDrawable) cell.findViewById(R.id.ll_multi_color).getBackground()).getColor();
            int icon = shadowOf(((ImageView) cell.findViewById(R.id.iv_multi_checked)).getDrawable()).getCreatedFromResId();
            String mark = icon == R.drawable.img_multicolor_yes ? "y" : icon == R.drawable.img_multicolor_no ? "n" : "u";
            out.add(String.format("%06X/%s/%s", colour & 0xFFFFFF, mark, ((TextView) cell.findViewById(R.id.tv_Multi_time)).getText()));
        }
        return String.join(" ", out);
    }

    /**
     * Writes on one characteristic to the lamp under test.
     */
    private List<String> writes(int index) {
        return writes(lamps[position], index);
    }

    private static List<String> writes(StandInLamp lamp, int index) {
        List<String> out = new ArrayList<>();
        // Keeps writes that begin with "index:" and drops the first two characters, so index must
        // be a single digit: "7:1280…" yields "1280…".
        for (String write : lamp.writes) {
            if (write.startsWith(index + ":")) {
                out.add(write.substring(2));
            }
        }
        return out;
    }

    /** A finger put down on the view at (x, half its height), then lifted. */
    private static void press(View view, float x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event is stamped with the current uptime and followed by a 200 ms idle, so the
            // UP is handled only after the DOWN.
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
            Phone.idle(200);
        }
    }

    @Test
    public void programPageShowsTheProgramAsFourSlotsWithTheFirstEdited() {
        open();
        // Colours follow DEFAULTS: slot 3 holds time 00, G FF, B 00, R FA, which shows as FAFF00.
        assertEquals("FF0000/y/Time 00FF00/n/Time 0000FF/n/Time FAFF00/n/Time", shown());
        assertEquals("Lamp" + position, ((TextView) main.findViewById(R.id.tv_single4_name)).getText().toString());
    }

    @Test
    public void chosenSlotTakesTheWheelColourAndTheLampShowsIt() {
        open();
        tapSlot(1);
        // The wheel's left edge is hue 180: cyan, previewed as [W, G, B, R, 0].
        press(main.findViewById(R.id.picker), 0);
        // Only slot 1 changed, and the edit mark moved to it.
        assertEquals("FF0000/n/Time 00FFFF/y/Time 0000FF/n/Time FAFF00/n/Time", shown());
        // The first preview write's white byte is 00 for the colour lamp and 80 for the lamp with
        // white.
        assertEquals(position == 0 ? "00FFFF0000" : "80FFFF0000", writes(2).get(0));
        send();
        // Compared with DEFAULTS, only slot 1's four bytes change, from 00FF0000 (green) to
        // 00FFFF00: G FF, B FF, R 00.
        assertEquals(List.of("1280000000FF00FFFF000000FF0000FF00FA"), writes(7));
    }

    @Test
    public void switchSendsTheProgramWhichTheLampHolds() {
        open();
        send();
        // With no edits the lamp gets exactly the default frame once, keeps it as its program, and
        // the time-set toast confirms it.
        assertEquals(List.of(DEFAULTS), writes(7));
        assertEquals(DEFAULTS, AppState.bytesToHex(lamps[position].program));
        assertEquals(main.getString(R.string.toast_lamp_timesetok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lampAnsweringAnotherProgramIsSentItAgain() {
        open();
        // Clicking without send() lets the wait below stop right after the frame is written and
        // before the read-back.
        main.findViewById(R.id.iv_single4_switch).performClick();
        // Polls in 5 ms steps; it never ends if nothing arrives on characteristic 7.
        while (writes(7).isEmpty()) {
            Phone.idle(5);
        }
        // The lamp has taken the frame but answers the read-back with another program.
        lamps[position].program = new byte[] {0};
        // During this 1000 ms the read-back returns the one-byte program, which differs from the
        // frame, so the app writes the same frame again.
        Phone.idle(1000);
        // Two identical frames, and the lamp left holding DEFAULTS, show that one resend was
        // enough.
        assertEquals(List.of(DEFAULTS, DEFAULTS), writes(7));
        assertEquals(DEFAULTS, AppState.bytesToHex(lamps[position].program));
    }

    @Test
    public void allLampsGetTheProgramThenStartInStep() {
        open();
        ((View) main.findViewById(R.id.cb_lampsingle_all)).performClick();
        // The 3000 ms cover every lamp of the group, not only the one opened.
        Phone.idle(3000);
        for (StandInLamp lamp : lamps) {
            // The MAC is the assertion message, so a failure names the lamp.
            assertEquals(lamp.mac, List.of(DEFAULTS), writes(lamp, 7));
            // Each lamp gets the program once, then two writes on characteristic 2 in this order:
            // all zero, then FFFFFFFF00.
            assertEquals(lamp.mac, List.of("0000000000", "FFFFFFFF00"), writes(lamp, 2));
        }
        assertEquals(main.getString(R.string.toast_lamp_timesetok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressGivesTheSlotAStepTimeThatIsSentWithTheProgram() {
        open();
        // Calls the long-click listener directly; the page answers with startActivityForResult,
        // and that intent builds the time picker.
        slots().getOnItemLongClickListener().onItemLongClick(slots(), slots().getChildAt(1), 1, 1);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        RQ_LampMultiTime picker = Robolectric.buildActivity(RQ_LampMultiTime.class, request).setup().get();
        assertEquals("Colour 2: step time", ((TextView) picker.findViewById(R.id.tv_lamptime_info)).getText().toString());
        WheelView unit = picker.findViewById(R.id.wheel_lamptime_type);
        WheelView value = picker.findViewById(R.id.wheel_lamptime_time);
        // The value wheel starts at 5, and its limit follows the unit: 99 is clamped to 59 with
        // unit 0 and to 23 with unit 2, and switching to unit 1 resets it to 0.
        assertEquals(5, value.getCurrentItem());
        value.setCurrentItem(99);
        assertEquals(59, value.getCurrentItem());
        unit.setCurrentItem(2);
        value.setCurrentItem(99);
        assertEquals(23, value.getCurrentItem());
        unit.setCurrentItem(1);
        assertEquals(0, value.getCurrentItem());
        value.setCurrentItem(30);
        picker.findViewById(R.id.btn_lamptime_ok).performClick();
        // Hands the picker's result to main with the same request intent, as the system would.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Phone.idle(100);
        // Slot 1 now shows its step time as its label and carries the edit mark.
        assertEquals("FF0000/n/Time 00FF00/y/30 \u5206 0000FF/n/Time FAFF00/n/Time", shown());
        send();
        // Only slot 1's time byte changes, from 00 to 5E; every colour stays as in DEFAULTS.
        assertEquals(List.of("1280000000FF5EFF00000000FF0000FF00FA"), writes(7));
    }

    @Test
    public void deletingAfterTheQuestionClearsTheSlotAndThoseAfterIt() {
        open();
        // Tapping the slot that is already edited asks a question; the negative answer leaves
        // every slot as it was.
        tapSlot(0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("FF0000/y/Time 00FF00/n/Time 0000FF/n/Time FAFF00/n/Time", shown());
        // The first tap makes slot 2 the edited slot; the second asks whether to delete it.
        tapSlot(2);
        tapSlot(2);
        assertEquals(main.getString(R.string.dialog_lampmulti_delcolor),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Slots 2 and 3 become unused and the edit mark moves back to slot 1.
        assertEquals("FF0000/n/Time 00FF00/y/Time 0000FF/u/Time FAFF00/u/Time", shown());
        send();
        // The frame shrinks with the slot count: length 0A is 2 header bytes plus 2 slots of 4
        // bytes, red then green.
        assertEquals(List.of("0A80000000FF00FF0000"), writes(7));
    }

    @Test
    public void slotIsAddedBackWithItsDefaultsOnlyAfterTheSlotsBeforeIt() {
        open();
        // Slot 1 turned cyan, then deleted with those after it: one slot left, too few to send.
        tapSlot(1);
        // Slot 1 is made cyan before it is deleted, so the later check can show that a slot added
        // back does not keep its old colour.
        press(main.findViewById(R.id.picker), 0);
        tapSlot(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // With a single slot the send is refused with the error toast, and nothing reaches
        // characteristic 7.
        send();
        assertEquals(main.getString(R.string.toast_lampmulti_error), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), writes(7));
        // Slot 3 cannot come back while slot 1 is unused; the tap only moves the edit mark to slot
        // 0.
        tapSlot(3);
        // Slot 3 stays unused while slot 1 is; slot 1 comes back green at full level.
        assertEquals("FF0000/y/Time 00FF00/u/Time 0000FF/u/Time FAFF00/u/Time", shown());
        tapSlot(1);
        // Slot 1 returns in its default green, not the cyan it had.
        assertEquals("FF0000/n/Time 00FF00/y/Time 0000FF/u/Time FAFF00/u/Time", shown());
        send();
        assertEquals(List.of("0A80000000FF00FF0000"), writes(7));
    }

    @Test
    public void levelBarSetsTheSlotBrightnessInPreviewAndProgram() {
        open();
        SeekBar bar = main.findViewById(R.id.vsb_RGB);
        // A touch near the bar's left end gives a low level, which is read from getProgress rather
        // than assumed.
        press(bar, 1);
        int level = bar.getProgress();
        String white = "80";
        // The latest preview holds the level in its R byte: with level 0x10 the colour lamp writes
        // 0000001000.
        assertEquals(String.format("%s0000%02X00", position == 0 ? "00" : white, level), writes(2).get(writes(2).size() - 1));
        // Only the lamp with white has this bar; its value replaces the 80 white byte, and this
        // preview carries full red FF.
        if (position == 2) {
            SeekBar whiteBar = main.findViewById(R.id.vsb_Bright);
            press(whiteBar, 1);
            white = String.format("%02X", whiteBar.getProgress());
            assertEquals(white + "0000FF00", writes(2).get(writes(2).size() - 1));
        }
        send();
        // Only the frame's white byte and slot 0's R byte take the new values; slots 1 to 3 stay
        // as in DEFAULTS.
        assertEquals(List.of(String.format("12%s000000%02X00FF00000000FF0000FF00FA", white, level)), writes(7));
    }

    @Test
    public void singleTabSavesTheProgramIntoTheSceneAndShowsTheSinglePage() {
        open();
        // Slot 2 onward is deleted before leaving, so the save has a shortened program to store.
        tapSlot(2);
        tapSlot(2);
        answer(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btn_single4_single).performClick();
        Phone.idle(1000);
        // The single tab leads to the single page that matches the lamp type.
        assertEquals(position == 0 ? "RQ_LampSingle4" : "RQ_LampSingle5", currentTag());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_save_suc)));
    }

    @Test
    public void leavingBeforeTheLampHasConnectedShowsTheScenePage() {
        open();
        // The drop and the silence happen on the single page; the multi tab is then reopened for a
        // lamp that no longer answers.
        main.findViewById(R.id.btn_single4_single).performClick();
        Phone.idle(1000);
        // The lamp drops out on the single page and answers no more.
        Phone.drop(MACS[position]);
        lamps[position].silent = true;
        Phone.idle(1000);
        main.findViewById(R.id.btn_single4_multi).performClick();
        Phone.idle(500);
        assertEquals(tag, currentTag());
        main.findViewById(R.id.ibtn_single4_back).performClick();
        // Back must reach the scene page within 3000 ms even though the lamp stays silent.
        Phone.idle(3000);
        assertEquals("RQ_SceneIndex", currentTag());
    }

    @Test
    public void backSavesTheProgramIntoTheSceneAndShowsTheScenePageLeavingNoServiceBindingBehind() {
        open();
        tapSlot(2);
        tapSlot(2);
        answer(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.ibtn_single4_back).performClick();
        Phone.idle(3000);
        assertEquals("RQ_SceneIndex", currentTag());
        // An unchanged binding count shows the program page gave back any service binding it took.
        assertEquals(sceneBindings, Phone.bindings());
        // The scene row is looked up with lamp id position + 1, following the order in which
        // open() stored the lamps.
        LampInfo saved = db.getSceneLamps(position + 1, db.getGroups().get(0).sceneId).get(0);
        assertEquals(1, saved.colorType);
        // change holds the two-slot frame the page would send, and changeProcess reads FFFF.
        assertEquals("0A80000000FF00FF0000", saved.change);
        assertEquals("FFFF", saved.changeProcess);
        GridView sceneLamps = ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView();
        sceneLamps.performItemClick(sceneLamps.getChildAt(position), position, position);
        Phone.idle(2000);
        assertEquals(tag, currentTag());
        // Reloaded from the database, the two kept slots show 0 followed by a unit instead of
        // "Time", and slot 0 is edited again.
        assertEquals("FF0000/y/0 \u79D2 00FF00/n/0 \u79D2 0000FF/u/Time FAFF00/u/Time", shown());
    }
}
