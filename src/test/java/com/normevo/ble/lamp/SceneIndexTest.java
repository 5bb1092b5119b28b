/*
 * Exercises the group's scene page: the strip of scenes along the top, the grid of lamp cells, and
 * the add, edit and delete pages reached from the strip. storeGroup prepares the phone and stores
 * group "Hall" with three lamps of types 0, 1 and 2, each registered with StandInLamp at the same
 * address. openGroup starts the app, taps the group and idles ten seconds for connection and
 * pairing. It then clears recorded writes, so each test sees only what its own actions sent.
 * Checks read view state, toasts, GroupDatabase rows and each StandInLamp's writes and levels.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;
import app.lamp.ui.Scene;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.normevo.ble.lamp.view.HorizontalListView;
import com.normevo.ble.lamp.view.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.StandInLamp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class SceneIndexTest {
    /**
     * The index into this array is also the lamp's type and its position in StandInLamp.LAMPS.
     */
    static final String[] MACS = {"C0:00:00:00:00:01", "C0:00:00:00:00:02", "C0:00:00:00:00:03"};
    /**
     * The exact request lamps 1 and 2 receive when the second scene is chosen.
     */
    static final String PROGRAM = "7:1280000000FF00FF00000000FF0000FF00FA";
    MainActivity main;
    GroupDatabase db;
    int groupId;
    /**
     * The last activity started for a result, kept so save() can return the result against the
     * same intent.
     */
    IntentForResult next;

    /** As the search page stores them: group "Hall" with a two-channel, a colour and a colour-and-white lamp, in range. */
    void storeGroup() {
        Phone.prepare();
        db = new GroupDatabase(Phone.app());
        groupId = Phone.storeGroup("Hall");
        for (int type = 0; type < 3; type++) {
            // Type and firmware code rise together: 0x11, 0x22 and 0x33 for types 0 to 2.
            Phone.storeLamp(groupId, MACS[type], "Lamp" + (type + 1), type, 0x11 * (type + 1));
            StandInLamp.add(Phone.app(), MACS[type], type, 0x11 * (type + 1), 3, 0);
        }
    }

    /** Starts the app and taps the group. */
    void openGroup() {
        main = Phone.start();
        ((GridView) main.findViewById(R.id.grid_LampLibGroup)).performItemClick(null, 0, 0);
        // Ten seconds covers connecting and pairing all three lamps.
        Phone.idle(10000);
        clearWrites();
    }

    HorizontalListView strip() {
        return main.findViewById(R.id.list_sceneindex);
    }

    GridView grid() {
        return ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView();
    }

    String title() {
        return ((TextView) main.findViewById(R.id.tvTop)).getText().toString();
    }

    boolean marked(int position) {
        // Positions count the strip's child views, so this only works for items that have been
        // laid out.
        return strip().getChildAt(position).findViewById(R.id.img_sceneindex_selected).getVisibility() == View.VISIBLE;
    }

    String icon(int cell) {
        ImageView view = grid().getChildAt(cell).findViewById(R.id.iv_scenelamp_icon);
        // Robolectric records which resource each drawable was built from, and that id is turned
        // into its entry name for comparison.
        return main.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static StandInLamp lamp(int i) {
        return StandInLamp.LAMPS.get(i);
    }

    static void clearWrites() {
        for (StandInLamp lamp : StandInLamp.LAMPS) {
            lamp.writes.clear();
        }
    }

    void tapScene(int position) {
        // The view, position and id passed are the same as a real tap on a strip item would give.
        strip().performItemClick(strip().getChildAt(position), position, position);
        Phone.idle(3000);
    }

    /** Taps the strip's "+" (after the group's scenes) and opens the RQ_SceneAdd that it asks for. */
    RQ_SceneAdd openSceneAdd() {
        // The "+" item is always the adapter's last entry, after every scene.
        int plus = strip().getAdapter().getCount() - 1;
        strip().performItemClick(strip().getChildAt(plus), plus, plus);
        return startedSceneAdd();
    }

    RQ_SceneAdd startedSceneAdd() {
        next = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(RQ_SceneAdd.class, next.intent).setup().get();
    }

    /** Taps OK and hands the result back to the page that asked, as the system does. */
    void save(RQ_SceneAdd add) {
        add.findViewById(R.id.btn_groupadd_ok).performClick();
        shadowOf(main).receiveResult(next.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Phone.idle(3000);
    }

    /** Long-presses a scene in the strip: the scene edit page opens. */
    ListView openSceneEdit() {
        // Calls the listener directly, always for the first scene, because long presses are not
        // simulated.
        strip().getOnItemLongClickListener().onItemLongClick(strip(), strip().getChildAt(0), 0, 0);
        Phone.idle(1000);
        return main.findViewById(R.id.list_groupedit);
    }

    /** Touches a row of the scene edit page, which shows its buttons, and taps one of them. */
    void tapRow(ListView rows, int row, int button) {
        // An ACTION_UP at (1, 1) on the row makes it show its buttons before one is clicked.
        rows.getChildAt(row).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        rows.getChildAt(row).findViewById(button).performClick();
        Phone.idle(500);
    }

    @Test
    public void openingAGroupShowsItsScenesAndConnectsAndPairsEachLamp() {
        storeGroup();
        openGroup();

        assertEquals("Hall(Normal)", title());
        // Three scenes plus the "+" item.
        assertEquals(4, strip().getChildCount());
        assertTrue(marked(0));
        assertFalse(marked(1));
        assertEquals(View.VISIBLE, strip().getChildAt(3).findViewById(R.id.rl_sceneindex_add).getVisibility());
        // Three lamp cells plus the add cell.
        assertEquals(4, grid().getChildCount());
        assertEquals(View.VISIBLE, grid().getChildAt(3).findViewById(R.id.ll_scenelamp_add).getVisibility());
        assertEquals("img_yellowlight_open", icon(0));
        assertEquals("img_colorlight_open", icon(1));
        assertEquals("img_sidelight_open", icon(2));
        for (int i = 0; i < 3; i++) {
            assertTrue(lamp(i).connected);
            // Each lamp was verified exactly once while the group was opened.
            assertEquals(1, lamp(i).verify);
        }
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x0F, 0, 0}, lamp(0).levels);
        assertArrayEquals(new byte[] {(byte) 0xFF, 0, 0, 0}, lamp(1).levels);
    }

    @Test
    public void choosingASceneMarksItAndSendsItsValuesToEachLamp() {
        storeGroup();
        openGroup();

        tapScene(1);

        // The scene name is cut short with "..." in the title.
        assertEquals("Hall(Colour s...)", title());
        assertFalse(marked(0));
        assertTrue(marked(1));
        // The type-0 lamp is sent an index-1 request, while the other two get the program string.
        assertEquals(Arrays.asList("1:00F000"), lamp(0).writes);
        assertEquals(Arrays.asList(PROGRAM), lamp(1).writes);
        assertEquals(Arrays.asList(PROGRAM), lamp(2).writes);
        assertArrayEquals(new byte[] {0, (byte) 0xF0, 0, 0}, lamp(0).levels);
    }

    @Test
    public void theSwitchTurnsEveryLampOffAndOnAgain() {
        storeGroup();
        openGroup();
        View onOff = main.findViewById(R.id.sb_sceneindex);

        onOff.performClick();
        Phone.idle(3000);
        for (int i = 0; i < 3; i++) {
            assertFalse(lamp(i).isOn());
        }
        assertEquals("img_yellowlight_close", icon(0));
        assertEquals("img_sidelight_close", icon(2));

        onOff.performClick();
        Phone.idle(3000);
        // Off then back on: index-1 requests for the type-0 lamp and index-2 requests for the
        // type-1 lamp.
        assertEquals(Arrays.asList("1:000000", "1:E10F00"), lamp(0).writes);
        assertEquals(Arrays.asList("2:0000000000", "2:FF00000000"), lamp(1).writes);
        assertEquals("img_colorlight_open", icon(1));
    }

    @Test
    public void pullingDownConnectsALampThatDropped() {
        storeGroup();
        openGroup();
        Phone.drop(MACS[1]);
        Phone.idle(1000);
        assertFalse(lamp(1).connected);
        // A dropped lamp's cell shows its "init" icon until it is connected again.
        assertEquals("img_colorlight_init", icon(1));

        PullToRefreshGridView pull = main.findViewById(R.id.grid_scenelamps);
        // Starts a refresh as a pull-down would; ten seconds covers reconnecting the lamp and
        // finishing the refresh.
        pull.setRefreshing();
        Phone.idle(10000);

        assertFalse(pull.isRefreshing());
        assertTrue(lamp(1).connected);
        assertTrue(lamp(1).writes.contains("2:FF00000000"));
        assertEquals("img_colorlight_open", icon(1));
    }

    @Test
    public void addingASceneStoresItWithARowPerLampAndShowsItAsCurrent() {
        storeGroup();
        openGroup();

        RQ_SceneAdd add = openSceneAdd();
        ((WheelView) add.findViewById(R.id.wheel_group)).setCurrentItem(3);
        assertEquals("Party", ((EditText) add.findViewById(R.id.et_groupadd_name)).getText().toString());
        save(add);

        List<Scene> scenes = db.getScenes(groupId);
        assertEquals(4, scenes.size());
        Scene party = scenes.get(3);
        assertEquals("Party", party.name);
        assertEquals(3, party.img);
        // The new scene gets one lamp row for each of the group's three lamps.
        assertEquals(3, db.getSceneLamps(-1, party.id).size());
        assertEquals(5, strip().getChildCount());
        assertTrue(marked(3));
        assertEquals("Hall(Party)", title());
        // The new scene becomes current at once, so its values are written to the lamps.
        assertEquals(Arrays.asList("1:003000"), lamp(0).writes);
        assertEquals(Arrays.asList("2:0000001E00"), lamp(1).writes);
    }

    @Test
    public void aSceneNameThatIsEmptyTooLongOrTakenIsRefused() {
        storeGroup();
        openGroup();
        RQ_SceneAdd add = openSceneAdd();
        EditText name = add.findViewById(R.id.et_groupadd_name);

        String tooShortOrLong = add.getString(R.string.toast_sceneadd_namenull);
        // "Seventeen letters" is 17 characters and gets the same toast as a blank name; "Normal"
        // is refused because the group's first scene already has it.
        String[][] refused = {{"  ", tooShortOrLong}, {"Seventeen letters", tooShortOrLong},
                {"Normal", add.getString(R.string.toast_sceneadd_warn)}};
        for (String[] attempt : refused) {
            name.setText(attempt[0]);
            add.findViewById(R.id.btn_groupadd_ok).performClick();
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            // A refused name keeps the add page open.
            assertFalse(add.isFinishing());
        }
        assertEquals(3, db.getScenes(groupId).size());
    }

    @Test
    public void editingRenamesASceneAndDeletingAsksThenRemovesItAndItsLampRows() {
        storeGroup();
        openGroup();
        ListView rows = openSceneEdit();
        // Id taken before deletion so the scene's lamp rows can be checked afterwards.
        int colourShow = db.getScenes(groupId).get(1).id;

        // Row 2 is the group's third scene.
        tapRow(rows, 2, R.id.btn_GroupEdit_Modify);
        RQ_SceneAdd modify = startedSceneAdd();
        ((EditText) modify.findViewById(R.id.et_groupadd_name)).setText("Cosy");
        save(modify);
        assertEquals("Cosy", db.getScenes(groupId).get(2).name);

        tapRow(rows, 1, R.id.btn_GroupEdit_Del);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Colour show?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(500);

        assertEquals(2, db.getScenes(groupId).size());
        // Deleting a scene also removes its lamp rows.
        assertEquals(0, db.getSceneLamps(-1, colourShow).size());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(main.getString(R.string.toast_del_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePinnedSceneCannotBeDeleted() {
        storeGroup();
        openGroup();
        ListView rows = openSceneEdit();

        tapRow(rows, 0, R.id.btn_GroupEdit_Del);

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog was made at all or the latest one is not showing.
        assertTrue(shown == null || !shown.isShowing());
        assertEquals(main.getString(R.string.toast_groupedit_common), ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.getScenes(groupId).size());
    }

    @Test
    public void tappingALampOpensItsPageOnlyWhenConnectedAndUsed() {
        storeGroup();
        Scene normal = db.getScenes(groupId).get(0);
        LampInfo unused = db.getSceneLamps(-1, normal.id).get(0);
        // Marks the first lamp unused in the Normal scene, so tapping its cell refuses with a
        // toast.
        unused.isUsed = 0;
        db.updateSceneLampUsage(false, unused);
        for (int i = 4; i <= 6; i++) {
            // These three lamps have no StandInLamp at their addresses, so they are never found or
            // connected.
            Phone.storeLamp(groupId, "C0:00:00:00:00:0" + i, "Lamp" + i, 1, 0x22);
        }
        openGroup();
        assertEquals(6, grid().getChildCount());

        // Cell 3 is Lamp4, which was never found.
        grid().performItemClick(grid().getChildAt(3), 3, 3);
        assertEquals(main.getString(R.string.toast_device_notfind), ShadowToast.getTextOfLatestToast());
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertEquals(main.getString(R.string.toast_device_notused), ShadowToast.getTextOfLatestToast());
        assertTrue(lamp(0).writes.isEmpty());

        // Cell 2 is the connected, used type-2 lamp, so its page, the RQ_LampSingle5 fragment,
        // opens.
        grid().performItemClick(grid().getChildAt(2), 2, 2);
        Phone.idle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RQ_LampSingle5").isVisible());
    }

    @Test
    public void screenOffDisconnectsScreenOnReconnectsAndBackReturnsToTheGroups() {
        storeGroup();
        openGroup();

        // Screen off disconnects every lamp, and the cells fall back to their "init" icons.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(1000);
        for (int i = 0; i < 3; i++) {
            assertFalse(lamp(i).connected);
        }
        assertEquals("img_yellowlight_init", icon(0));

        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.idle(10000);
        for (int i = 0; i < 3; i++) {
            assertTrue(lamp(i).connected);
        }
        assertEquals("img_yellowlight_open", icon(0));

        main.onBackPressed();
        Phone.idle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RQ_GroupIndex").isVisible());
    }

    @Test
    public void aReadBackThatDiffersInEveryByteIsResentAndOneThatDiffersInPartIsNot() {
        storeGroup();
        openGroup();

        // The lamp answers each request 30 ms later: its levels change after the write and before the read-back.
        strip().performItemClick(strip().getChildAt(2), 2, 2);
        Phone.idle(40);
        lamp(0).levels = new byte[4];
        Phone.idle(3000);
        // Two identical writes: the first, and one resend after the zeroed read-back; after that
        // the levels match.
        assertEquals(Arrays.asList("1:960A00", "1:960A00"), lamp(0).writes);
        assertArrayEquals(new byte[] {(byte) 0x96, 0x0A, 0, 0}, lamp(0).levels);

        clearWrites();
        strip().performItemClick(strip().getChildAt(0), 0, 0);
        Phone.idle(40);
        // This read-back differs only in its second byte from the E10F00 written, so nothing is
        // resent.
        lamp(0).levels = new byte[] {(byte) 0xE1, 0, 0, 0};
        Phone.idle(3000);
        assertEquals(Arrays.asList("1:E10F00"), lamp(0).writes);
    }
}
