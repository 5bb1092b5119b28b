/*
 * Drives the search, add and edit flows from a group's scene page, with StandInLamp objects placed
 * in range by MAC. startOnScenePage() stores a group with some saved lamps and opens it. The
 * helpers then reach each flow: openSearch() taps the "+" cell, search() taps Refind, and
 * openAdd()/openEdit() start the dialog activities by hand. open() and close() rebuild what the
 * system would do around a dialog activity: pause the page, run the dialog, deliver its result,
 * resume the page, then destroy the dialog. Tests check the rows listed, the toasts, the lamps'
 * connections and writes, and the rows stored through GroupDatabase.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInLamp;

/** Finding, adding, renaming and deleting lamps, from the scene page, with stand-in lamps in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class LampSearchTest {
    /**
     * Three MACs that differ only in their last byte; the found rows read RqBleLight0A, 0B and 0C
     * for them in these tests.
     */
    private static final String A = "C0:00:00:00:00:0A", B = "C0:00:00:00:00:0B", C = "C0:00:00:00:00:0C";

    private MainActivity main;
    private GroupDatabase db;
    /**
     * Set by startOnScenePage(); the group has at least three scenes, reached through
     * scene(index).
     */
    private int groupId;

    @Test
    public void searchListsTheUnsavedLampsInRangeAndVerifiesTheFirst() {
        startOnScenePage(0);
        PullToRefreshListView list = openSearch();
        // A refresh with nothing in range leaves the no-lamp text showing after 3500 ms.
        list.setRefreshing();
        Phone.idle(3500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_search_nolamp).getVisibility());

        // A is stored in the group before it is placed in range, so the search must pass over it.
        Phone.storeLamp(groupId, A, "Saved", 0, 0);
        StandInLamp.add(Phone.app(), A, 0, 0x11, 3, 0);
        StandInLamp b = StandInLamp.add(Phone.app(), B, 2, 0x92, 3, 0);
        StandInLamp c = StandInLamp.add(Phone.app(), C, 1, 0x33, 3, 0);
        search();

        // Only the unsaved B and C are listed, in that order.
        assertEquals("RqBleLight0B RqBleLight0C", rows());
        assertEquals(View.GONE, main.findViewById(R.id.tv_search_nolamp).getVisibility());
        // The two listed lamps carry state values 80 and 21, compared as they stand.
        assertEquals(80, AppState.lamps.get(0).state);
        assertEquals(21, AppState.lamps.get(1).state);
        // Only the first listed lamp is connected and verified; C waits until it is tapped.
        assertTrue(b.connected && b.verify == 1 && !c.connected);
        assertEquals(main.getString(R.string.toast_search_connok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPassesOverANearbyDeviceThatCarriesNoScanRecord() {
        startOnScenePage(0);
        StandInLamp.add(Phone.app(), B, 2, 0x92, 3, 0);
        BluetoothAdapter adapter = StandInLamp.adapter(Phone.app());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // A device whose scan record is null sits beside B; the search must neither fail nor list
        // it.
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("D0:00:00:00:00:01"), null, -60, 0));
        openSearch();
        search();
        assertEquals("RqBleLight0B", rows());
    }

    @Test
    public void addingAVerifiedLampGivesItARowInEachSceneOfTheGroup() {
        startOnScenePage(0);
        StandInLamp.add(Phone.app(), A, 0, 0x11, 3, 0);
        StandInLamp b = StandInLamp.add(Phone.app(), B, 2, 0x92, 3, 0);
        openSearch();
        search();
        // The binding count after the search is the baseline the closed dialog must return to.
        int bound = Phone.bindings();
        ActivityController<RQ_LampAdd> add = openAdd(1);
        // The dialog opens on a lamp the search has already connected.
        assertEquals(main.getString(R.string.tv_lamp_connected), text(add.get(), R.id.tv_lampadd_info));

        add.get().findViewById(R.id.ibtn_lampadd_test).performClick();
        Phone.idle(2500);
        // subList(1, …) skips the write made before the test button; the button then alternates
        // FFFFFFFF01 and 0000000001 five times, starting and ending with the first.
        assertEquals("[2:FFFFFFFF01, 2:0000000001, 2:FFFFFFFF01, 2:0000000001, 2:FFFFFFFF01]",
                b.writes.subList(1, b.writes.size()).toString());

        // The spaces around the name are trimmed, so the stored name is "Desk".
        name(add, "  Desk  ");
        close(add);
        assertEquals(bound, Phone.bindings());
        assertEquals(main.getString(R.string.toast_search_addok), ShadowToast.getTextOfLatestToast());
        // Once added, B leaves the list and is disconnected, while A stays listed.
        assertEquals("RqBleLight0A", rows());
        assertFalse(b.connected);
        List<LampInfo> rows = db.getSceneLamps(-1, scene(1));
        // firm is kept as a signed byte: (byte) 0x92 is -110, so the expected text reads "Desk
        // <groupId> 2 -110".
        assertEquals("Desk " + groupId + " 2 " + (byte) 0x92, rows.get(0).name + " " + rows.get(0).groupId + " "
                + rows.get(0).type + " " + rows.get(0).firm);
        // The new lamp has exactly one row in each of scenes 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, db.getSceneLamps(rows.get(0).lampId, scene(i)).size());
        }
    }

    @Test
    public void aLampTheDialogLeavesInTheListIsReconnectedWhenItsLinkDrops() {
        startOnScenePage(0);
        StandInLamp a = StandInLamp.add(Phone.app(), A, 1, 0x11, 3, 0);
        openSearch();
        search();
        ActivityController<RQ_LampAdd> add = openAdd(0);
        // Closing the dialog without adding leaves A listed and connected.
        add.get().findViewById(R.id.ibtn_lampadd_close).performClick();
        close(add);
        // 500 ms after its link drops, A is connected again.
        Phone.drop(A);
        Phone.idle(500);
        assertTrue(a.connected);
    }

    @Test
    public void editRenamesTheLampAndSetsItsUseInThisSceneAndDeleteRemovesIt() {
        startOnScenePage(1);
        int lampId = db.getSceneLamps(-1, scene(0)).get(0).lampId;
        ActivityController<RQ_LampEdit> edit = openEdit();
        assertEquals("Lamp0", text(edit.get(), R.id.et_lampedit_name));
        ((EditText) edit.get().findViewById(R.id.et_lampedit_name)).setText("Lounge");
        // Ticking the box and saving writes the new name to every scene, but sets isUsed to 0 only
        // in scene 0, the one on screen; scene 1 keeps 1.
        edit.get().findViewById(R.id.cb_lampedit_use).performClick();
        edit.get().findViewById(R.id.btn_lampedit_use).performClick();
        assertEquals(main.getString(R.string.toast_modify_suc), ShadowToast.getTextOfLatestToast());
        close(edit);
        LampInfo here = db.getSceneLamps(lampId, scene(0)).get(0);
        LampInfo other = db.getSceneLamps(lampId, scene(1)).get(0);
        assertEquals("Lounge 0 Lounge 1", here.name + " " + here.isUsed + " " + other.name + " " + other.isUsed);

        edit = openEdit();
        edit.get().findViewById(R.id.btn_lampedit_del).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The lamp is still stored while the question shows; only the positive answer deletes it.
        assertEquals(1, db.countPairLamps(groupId));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(main.getString(R.string.toast_del_suc), ShadowToast.getTextOfLatestToast());
        close(edit);
        assertEquals(0, db.countPairLamps(groupId));
        assertEquals(0, db.getSceneLamps(lampId, scene(1)).size());
        // Only the "+" cell is left on the grid.
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void editOfALampNoLongerStoredSaysSoInsteadOfCrashing() {
        startOnScenePage(1);
        // The row is deleted while the grid still shows the lamp, so the edit page cannot load it
        // and shows the error toast.
        db.deletePairLamp(db.getSceneLamps(-1, scene(0)).get(0).lampId);
        openEdit();
        assertEquals(main.getString(R.string.toast_para_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyForALampJustAddedLeavesTheLampStillListedAsItWas() {
        startOnScenePage(0);
        StandInLamp.add(Phone.app(), A, 0, 0x11, 3, 0);
        StandInLamp.add(Phone.app(), B, 0, 0x22, 3, 0);
        openSearch();
        search();
        // A's on flag is kept so the test can show that the reply from adding B leaves it
        // unchanged.
        boolean on = AppState.lamps.get(0).isOn;
        ActivityController<RQ_LampAdd> add = openAdd(1);
        add.get().findViewById(R.id.ibtn_lampadd_test).performClick();
        name(add, "Desk");
        close(add);
        assertEquals("RqBleLight0A", rows());
        assertEquals(on, AppState.lamps.get(0).isOn);
    }

    @Test
    public void theHomeIconDisconnectsTheSearchedLampsAndReturnsToTheScenePageLeavingNoServiceBindingBehind() {
        startOnScenePage(0);
        StandInLamp a = StandInLamp.add(Phone.app(), A, 1, 0x11, 3, 0);
        int bound = Phone.bindings();
        openSearch();
        search();
        assertTrue(a.connected);
        main.findViewById(R.id.ibtn_Index).performClick();
        Phone.idle(1000);
        assertFalse(a.connected);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RQ_SceneIndex").isVisible());
        assertEquals(bound, Phone.bindings());
    }

    @Test
    public void verificationPassesOnAcceptOrOldFirmwareAndFailsOnRejectOrSixPendingReads() {
        startOnScenePage(0);
        // A and B share verdict 2 but differ in the last two add arguments; C gets verdict 0.
        StandInLamp.add(Phone.app(), A, 1, 0x11, 3, 0).verdict = 2;
        StandInLamp.add(Phone.app(), B, 1, 0x22, 2, 3).verdict = 2;
        StandInLamp c = StandInLamp.add(Phone.app(), C, 1, 0x33, 3, 0);
        c.verdict = 0;
        openSearch();
        search();
        // A, first in range, is verified during the search and fails, so it leaves both the list
        // and its link.
        assertEquals(main.getString(R.string.toast_search_verifyfail), ShadowToast.getTextOfLatestToast());
        assertEquals("RqBleLight0B RqBleLight0C", rows());
        assertFalse(StandInLamp.find(A).connected);

        ActivityController<RQ_LampAdd> add = openAdd(0);
        // B passes, even with verdict 2.
        assertEquals(main.getString(R.string.toast_search_connok), ShadowToast.getTextOfLatestToast());
        add.get().onBackPressed();
        close(add);
        add = openAdd(1);
        assertEquals(main.getString(R.string.toast_search_verifyfail), ShadowToast.getTextOfLatestToast());
        // C has received 7 more requests than writes.
        assertEquals(7, c.requests - c.writes.size());
        close(add);
        // Closing the dialog after C fails removes C from the list and disconnects it.
        assertEquals(main.getString(R.string.toast_search_verifyfail), ShadowToast.getTextOfLatestToast());
        assertEquals("RqBleLight0B", rows());
        assertFalse(c.connected);

        // A new search does not list the lamp that failed again.
        search();
        assertEquals("RqBleLight0B", rows());
    }

    @Test
    public void addingRefusesABadNameASeventhLampInTheGroupAndALampAlreadySaved() {
        // Five saved lamps, so one add brings the group to six.
        startOnScenePage(5);
        StandInLamp.add(Phone.app(), A, 1, 0x11, 3, 0);
        StandInLamp.add(Phone.app(), B, 1, 0x22, 3, 0);
        openSearch();
        search();
        ActivityController<RQ_LampAdd> add = openAdd(0);
        // A name that is blank after trimming and a 13-character name both get the name-length
        // toast, and the dialog stays open for another try.
        for (String bad : new String[] {"   ", "Thirteen char"}) {
            name(add, bad);
            assertEquals(main.getString(R.string.toast_search_namelen), ShadowToast.getTextOfLatestToast());
        }
        name(add, "Desk");
        close(add);
        add = openAdd(0);
        name(add, "Shelf");
        // A seventh lamp is refused with the add-error toast, and the count stays at 6.
        assertEquals(main.getString(R.string.toast_scene_adderror), ShadowToast.getTextOfLatestToast());
        assertEquals(6, db.countPairLamps(groupId));
        // One lamp is deleted to make room and B is stored under the next group id, so the refusal
        // left is that B is already stored in another group.
        db.deletePairLamp(db.getSceneLamps(-1, scene(0)).get(0).lampId);
        Phone.storeLamp(groupId + 1, B, "Elsewhere", 0, 0);
        name(add, "Shelf");
        assertEquals(main.getString(R.string.toast_search_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(5, db.countPairLamps(groupId));

        add.get().onBackPressed();
        close(add);
        // Home returns to the scene page so a stored lamp can be long-pressed.
        main.findViewById(R.id.ibtn_Index).performClick();
        Phone.idle(1000);
        ActivityController<RQ_LampEdit> edit = openEdit();
        ((EditText) edit.get().findViewById(R.id.et_lampedit_name)).setText("");
        edit.get().findViewById(R.id.btn_lampedit_use).performClick();
        assertEquals(main.getString(R.string.toast_search_namelen), ShadowToast.getTextOfLatestToast());
        // An empty name keeps the edit page open.
        assertFalse(edit.get().isFinishing());
    }

    /** A group "Home" holding the given number of saved lamps, its scene page open. */
    private void startOnScenePage(int lamps) {
        Phone.prepare();
        db = new GroupDatabase(Phone.app());
        groupId = Phone.storeGroup("Home");
        for (int i = 0; i < lamps; i++) {
            // The MACs end in "01:0" + i, so a valid address needs i below 10; these lamps are
            // never placed in range.
            Phone.storeLamp(groupId, "C0:00:00:00:01:0" + i, "Lamp" + i, 0, 0);
        }
        main = Phone.start();
        GridView groups = main.findViewById(R.id.grid_LampLibGroup);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Phone.idle(1000);
    }

    /**
     * Scene id by its position in the list getScenes returns.
     */
    private int scene(int index) {
        return db.getScenes(groupId).get(index).id;
    }

    private GridView grid() {
        return ((PullToRefreshGridView) main.findViewById(R.id.grid_scenelamps)).getRefreshableView();
    }

    /** Taps the scene page's "+" cell. */
    private PullToRefreshListView openSearch() {
        // The "+" cell is the adapter's last item; the click passes a null view and id 0.
        grid().performItemClick(null, grid().getAdapter().getCount() - 1, 0);
        Phone.idle(500);
        return main.findViewById(R.id.list_Search);
    }

    /** Taps Refind and lets the 3 s scan and the first lamp's verification run. */
    private void search() {
        // The 3500 ms cover the scan and the first lamp's verification.
        main.findViewById(R.id.btn_Edit).performClick();
        Phone.idle(3500);
    }

    private String rows() {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_Search)).getRefreshableView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Visible rows only, joined by single spaces.
            names.append(i == 0 ? "" : " ").append(text(list.getChildAt(i), R.id.tv_lampNameEdit));
        }
        return names.toString();
    }

    /** Taps a found lamp: the add dialog opens over the paused search page and verifies the lamp. */
    private ActivityController<RQ_LampAdd> openAdd(int row) {
        ((PullToRefreshListView) main.findViewById(R.id.list_Search)).getRefreshableView().performItemClick(null, row, row);
        return open(RQ_LampAdd.class, 2500);
    }

    /** Long press on the scene page's first lamp. */
    private ActivityController<RQ_LampEdit> openEdit() {
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
        return open(RQ_LampEdit.class, 100);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, long idle) {
        // peek leaves the intent queued, so close() can later take this same intent with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The page is paused by hand, as it would be once a dialog activity opened over it, and
        // before the dialog is built.
        new Instrumentation().callActivityOnPause(main);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Phone.idle(idle);
        return controller;
    }

    /** As the phone does once a dialog activity finishes: it pauses, the page gets the result and resumes, then the dialog goes. */
    private void close(ActivityController<? extends Activity> dialog) {
        // The shadow is taken first so the result code and intent can still be read after the
        // dialog has paused.
        ShadowActivity shadow = shadowOf(dialog.get());
        dialog.pause();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadow.getResultCode(),
                shadow.getResultIntent());
        // The 500 ms idle after the resume lets the page act on the result before the dialog is
        // stopped and destroyed.
        new Instrumentation().callActivityOnResume(main);
        Phone.idle(500);
        dialog.stop().destroy();
    }

    private void name(ActivityController<RQ_LampAdd> add, String name) {
        ((EditText) add.get().findViewById(R.id.et_lampadd_name)).setText(name);
        // The outcome shows as a toast, or as the dialog finishing with a result.
        add.get().findViewById(R.id.btn_lampadd_add).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
