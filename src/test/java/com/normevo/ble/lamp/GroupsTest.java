/*
 * Drives MainActivity and the RQ_GroupAdd pop-up under Robolectric, through the group grid, the
 * management list, the About tabs, back handling and the Bluetooth checks. It asserts on views,
 * toasts, AppState and the database. Groups are stored before start so the activity reads them
 * when it opens. Robolectric does not launch started activities, so openAdd and the edit test
 * build RQ_GroupAdd from the started intent, and returnResult hands its result back. Phone.idle
 * follows each action that posts work, so that work runs before the next assertion.
 */
package com.normevo.ble.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.lamp.ui.AppState;
import app.lamp.ui.Group;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampDatabaseHelper;

import com.normevo.ble.lamp.view.wheel.WheelView;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import standin.StandInLamp;

/** The group page, group add/edit/delete, the About page, back and exit, and Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class GroupsTest {

    private MainActivity main;

    @Before
    public void phone() {
        // These fields are static, so a value left by one test could reach the next; each test
        // starts them at zero.
        MainActivity.backPressCount = 0;
        MainActivity.mainType = 0;
        MainActivity.subType = 0;
        Phone.prepare();
    }

    // ---- jobs ----

    @Test
    public void showGroupsListsIconNameAndLampCountThenTheAddCell() {
        Group kitchen = store("Kitchen", 2, 0);
        store("Study", 4, 0);
        Phone.storeLamp(kitchen.id, "C0:00:00:00:00:01", "", 0, 0);
        start();
        GridView grid = grid();
        // Two stored groups, with the add cell always last.
        assertEquals(3, grid.getChildCount());
        assertCell(grid.getChildAt(0), "Kitchen", "1", R.drawable.img_kitchen);
        assertCell(grid.getChildAt(1), "Study", "0", R.drawable.img_study);
        assertCell(grid.getChildAt(2), main.getString(R.string.title_groupadd), "", R.drawable.img_add);
    }

    @Test
    public void addGroupTakesTheWheelsRoomAndWritesItWithThreeScenes() {
        start();
        RQ_GroupAdd add = openAdd();
        // Wheel index 2 gives the name "Kitchen" and img_kitchen, the same icon the grid shows for
        // img 2. setCurrentItem notifies the wheel's listeners when the index changes, and the
        // name field and icon follow.
        WheelView wheel = add.findViewById(R.id.wheel_group);
        wheel.setCurrentItem(2);
        assertEquals("Kitchen", ((EditText) add.findViewById(R.id.et_groupadd_name)).getText().toString());
        assertIcon((ImageView) add.findViewById(R.id.img_groupadd_icon), R.drawable.img_kitchen);
        save(add);
        assertEquals(main.getString(R.string.toast_add_suc), ShadowToast.getTextOfLatestToast());
        // The grid changes only after the pop-up's result is delivered.
        returnResult(add);
        assertEquals(2, grid().getChildCount());
        assertCell(grid().getChildAt(0), "Kitchen", "0", R.drawable.img_kitchen);
        Group stored = new GroupDatabase(main).getGroups().get(0);
        // Three default scenes, as GroupDatabaseTest also checks.
        assertEquals(3, new GroupDatabase(main).getScenes(stored.id).size());
    }

    @Test
    public void manageGroupsModifyRenamesAndMakesTheGroupDefault() {
        store("Hall", 0, 1);
        store("Den", 6, 0);
        start();
        openManagement(1);
        // Modify on Den's row starts RQ_GroupAdd for a result; its intent carries the group, as
        // the "Den" in the name field shows.
        rowButton(1, R.id.btn_GroupEdit_Modify).performClick();
        Phone.idle(100);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        RQ_GroupAdd add = Robolectric.buildActivity(RQ_GroupAdd.class, edit).setup().get();
        assertEquals("Den", name(add).getText().toString());
        name(add).setText("Cellar");
        ((CheckBox) add.findViewById(R.id.cb_groupadd_common)).setChecked(true);
        save(add);
        returnResult(add);
        ListView list = main.findViewById(R.id.list_groupedit);
        assertEquals("Cellar" + main.getString(R.string.tv_groupedit_common), rowName(list, 0));
        assertEquals("Hall", rowName(list, 1));
        // Back leaves the management page for the grid, where the new default is the first cell.
        main.onBackPressed();
        Phone.idle(100);
        assertCell(grid().getChildAt(0), "Cellar", "0", R.drawable.img_lounge);
    }

    @Test
    public void manageGroupsDeleteAsksThenRemovesOnlyThatGroupWithItsScenesAndLamps() {
        store("Hall", 0, 1);
        Group den = store("Den", 6, 0);
        Phone.storeLamp(den.id, "C0:00:00:00:00:02", "", 0, 0);
        store("Attic", 8, 0);
        start();
        openManagement(0);
        // Leaving and reopening management checks that the delete flow works on a page opened a
        // second time.
        main.onBackPressed();
        Phone.idle(100);
        openManagement(0);
        rowButton(1, R.id.btn_GroupEdit_Del).performClick();
        Phone.idle(100);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        // A single dialog is shown, and its message names the group.
        assertEquals("Delete Den?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertFalse(ask.isShowing());
        assertEquals(main.getString(R.string.toast_del_suc), ShadowToast.getTextOfLatestToast());
        // The in-memory AppState.groups list is updated as well as the database, and Attic moves
        // up to second.
        assertEquals(2, AppState.groups.size());
        assertEquals("Attic", ((Group) AppState.groups.get(1)).name);
        assertEquals(2, new GroupDatabase(main).getGroups().size());
        // Only Den's three scenes are gone, so the other two groups keep 6. Den held the only
        // lamp, so no pair-lamp or scene-lamp rows remain.
        assertEquals(0, count("t_Scene where g_ID = " + den.id));
        assertEquals(0, count("t_PairLamp"));
        assertEquals(0, count("t_SceneLamp"));
        assertEquals(6, count("t_Scene"));
    }

    @Test
    public void touchingAnotherRowGivesTheFirstRowItsHintBackInPlaceOfItsButtons() {
        store("Hall", 0, 1);
        store("Den", 6, 0);
        start();
        openManagement(0);
        // Touching row 1 shows its buttons; touching row 0 after it must return row 1 to its hint.
        rowButton(1, R.id.btn_GroupEdit_Del);
        rowButton(0, R.id.btn_GroupEdit_Del);
        View den = main.<ListView>findViewById(R.id.list_groupedit).getChildAt(1);
        assertEquals(View.GONE, den.findViewById(R.id.btn_GroupEdit_Del).getVisibility());
        assertEquals(View.VISIBLE, den.findViewById(R.id.tv_groupMove).getVisibility());
    }

    @Test
    public void openGroupShowsItsScenePage() {
        Group hall = store("Hall", 0, 0);
        start();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        // The longer idle lets the switch to the scene page run.
        Phone.idle(500);
        assertTrue(shown("RQ_SceneIndex"));
        // groupIndex holds the group's id, not the grid position.
        assertEquals(hall.id, MainActivity.groupIndex);
    }

    @Test
    @Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
    public void aboutOpensOnItsAboutTabAndEachHalfOfTheStripTapsItsTab() {
        start();
        main.findViewById(R.id.iv_guoupindex_help).performClick();
        Phone.idle(100);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The help icon opens the About page on its "about" tab.
        assertEquals("about", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lltab_about).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rltab_function).getVisibility());
        TabWidget strip = tabs.getTabWidget();
        assertEquals(2, strip.getTabCount());
        for (int tab = 0; tab < 2; tab++) { // half of the strip each, less the divider between them
            // A tolerance of 2 px allows for the divider between the tabs.
            assertEquals(strip.getWidth() / 2f, strip.getChildTabViewAt(tab).getWidth(), 2);
        }
        // A tap at a quarter of the strip hits the first tab, "function"; a tap at three quarters
        // hits the second, "about".
        tap(strip, 0.25f);
        assertEquals("function", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rltab_function).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lltab_about).getVisibility());
        ViewPager pager = main.findViewById(R.id.InfoPages);
        assertDot(0);
        assertPicture(pager, R.drawable.img_in_pindex);
        pager.beginFakeDrag();
        // Dragging left by 70% of a page passes the half-way point, so the pager settles on the
        // next page; the dot and picture then show the second of the set.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        for (int frame = 0; frame < 60; frame++) { // the settling scroll moves on each drawn frame
            Phone.idle(16);
            pager.computeScroll();
        }
        assertEquals(1201, pager.getCurrentItem());
        assertDot(1);
        assertPicture(pager, R.drawable.img_in_pedit);
        tap(strip, 0.75f);
        assertEquals("about", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lltab_about).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rltab_function).getVisibility());
        main.onBackPressed();
        Phone.idle(100);
        // Back from About returns to the group page.
        assertTrue(shown("RQ_GroupIndex"));
    }

    @Test
    public void backClimbsOneLevelLeavingNoServiceBindingThenTheGroupPageAsksBeforeLeavingAndAsksAgainAfterAbout() {
        Group hall = store("Hall", 0, 0);
        start();
        // The number of service bindings before opening a group; the same count after coming back
        // means nothing bound on the scene page was left bound.
        int bound = Phone.bindings();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        Phone.idle(500);
        main.onBackPressed();
        Phone.idle(100);
        assertTrue(shown("RQ_GroupIndex"));
        assertEquals(bound, Phone.bindings());
        // savedGroupIndex keeps Hall's id after the scene page is left.
        assertEquals(hall.id, MainActivity.savedGroupIndex);
        SecurityManager none = System.getSecurityManager();
        // The second back on the group page ends in an exit call with status 0. NoExit turns that
        // call into a SecurityException so the test process keeps running. The previous manager is
        // put back in finally.
        System.setSecurityManager(new NoExit());
        try {
            main.onBackPressed();
            // The first back only shows the exit toast.
            assertEquals(main.getString(R.string.toast_app_exit), ShadowToast.getTextOfLatestToast());
            main.findViewById(R.id.iv_guoupindex_help).performClick();
            Phone.idle(100);
            // Opening About and backing out must reset the back count, so the next back asks again
            // instead of exiting.
            main.onBackPressed();
            Phone.idle(100);
            assertTrue(shown("RQ_GroupIndex"));
            ShadowToast.reset();
            main.onBackPressed(); // the About page started the exit over: asked again
            assertEquals(main.getString(R.string.toast_app_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            try {
                main.onBackPressed();
                fail("the second back did not exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            System.setSecurityManager(none);
        }
        // finish was called before the exit call threw.
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothLeMissingSaysSoAndCloses() {
        // With Bluetooth LE reported missing, starting shows the toast and finishes the activity.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals(main.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndHandlesBothAnswers() {
        shadowOf(StandInLamp.adapter(Phone.app())).setEnabled(false);
        start();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The enable request uses request code 2.
        assertEquals(2, ask.requestCode);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth has turned on ", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A STATE_OFF broadcast while running asks again; cancelling that request closes the
        // activity.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idle(100);
        ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Problem in BT Turning ON ", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    // ---- rules ----

    @Test
    public void groupNamesEmptyTooLongOrTakenAreRefusedAndNothingIsWritten() {
        store("Hall", 0, 0);
        start();
        RQ_GroupAdd add = openAdd();
        // typed, shown after saving, toast
        Object[][] cases = {
                {"   ", "   ", R.string.toast_groupadd_namenull},
                {"Seventeen letters", "Seventeen letters", R.string.toast_groupadd_namenull},
                {" Hall ", "Hall2", R.string.toast_groupadd_warn}, // a short taken name gets a suggestion
        };
        // Each case saves from the same open pop-up, which must stay open. Only "Hall" must ever
        // be stored. " Hall " is trimmed, found taken, and the field is replaced by the
        // suggestion. "Seventeen letters" is 17 characters and gets the same toast as a blank
        // name.
        for (Object[] c : cases) {
            name(add).setText((String) c[0]);
            save(add);
            assertEquals(main.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
            assertEquals(c[1], name(add).getText().toString());
            assertFalse(add.isFinishing());
        }
        assertEquals(1, new GroupDatabase(main).getGroups().size());
    }

    @Test
    public void theFirstGroupIsTheDefaultAndCannotBeDeletedWhileOthersExist() {
        start();
        RQ_GroupAdd add = openAdd();
        // The first group is saved with the wheel's starting item and the second with item 1, and
        // only the first becomes common.
        save(add);
        returnResult(add);
        add = openAdd();
        add.<WheelView>findViewById(R.id.wheel_group).setCurrentItem(1);
        save(add);
        returnResult(add);
        assertEquals(1, ((Group) AppState.groups.get(0)).common);
        assertEquals(0, ((Group) AppState.groups.get(1)).common);
        openManagement(0);
        rowButton(0, R.id.btn_GroupEdit_Del).performClick();
        Phone.idle(100);
        // Deleting the default while another group exists shows only a toast: no dialog opens and
        // both groups stay.
        assertEquals(main.getString(R.string.toast_groupedit_common), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, new GroupDatabase(main).getGroups().size());
    }

    // ---- helpers ----

    /** The platform's own TabHost, laid out and tapped as on a phone (Robolectric's keeps a list of tabs). */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    /** Lets the platform's TabSpec run as it is. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    /** A finger's tap on the window at a fraction of the strip's width, halfway down it. */
    private void tap(View strip, float across) {
        // Window coordinates match what the decor view dispatches, so the tap goes through the
        // platform's own hit testing down to the TabWidget.
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        float x = at[0] + strip.getWidth() * across;
        float y = at[1] + strip.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.idle(100);
    }

    /**
     * Turns System.exit into an exception for one call (Java 17). Not instrumented: the sandbox's
     * own calls pass through its checks.
     */
    @DoNotInstrument
    static final class NoExit extends SecurityManager {
        /**
         * An empty check allows every other permission, so installing this manager changes only
         * exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The message carries the status, "exit 0" for status 0.
            throw new SecurityException("exit " + status);
        }
    }

    private void start() {
        main = Phone.start();
    }

    /**
     * Writes a group straight to the database and returns the last listed group, the stored copy
     * with its id.
     */
    private Group store(String name, int img, int common) {
        Group group = new Group();
        group.name = name;
        group.img = img;
        group.common = common;
        GroupDatabase db = new GroupDatabase(Phone.app());
        db.addGroup(group);
        java.util.List<Group> groups = db.getGroups();
        return groups.get(groups.size() - 1);
    }

    private GridView grid() {
        return main.findViewById(R.id.grid_LampLibGroup);
    }

    private boolean shown(String tag) {
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
        // The page must be visible, not just added.
        return page != null && page.isVisible();
    }

    private RQ_GroupAdd openAdd() {
        GridView grid = grid();
        // The add cell is always the last child.
        int last = grid.getChildCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, last);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // An intent without extras opens the pop-up to add a group rather than edit one.
        assertNull(intent.getExtras());
        return Robolectric.buildActivity(RQ_GroupAdd.class, intent).setup().get();
    }

    private static EditText name(RQ_GroupAdd add) {
        return add.findViewById(R.id.et_groupadd_name);
    }

    private static void save(RQ_GroupAdd add) {
        add.findViewById(R.id.btn_groupadd_ok).performClick();
    }

    /** Hands the pop-up's result back to the page that started it, as the phone does. */
    private void returnResult(RQ_GroupAdd add) {
        ShadowActivity pop = shadowOf(add);
        assertTrue(add.isFinishing());
        // The pop-up's own intent matches it to the started request, so MainActivity's
        // onActivityResult gets that request's code along with the result code and data.
        shadowOf(main).receiveResult(add.getIntent(), pop.getResultCode(), pop.getResultIntent());
        Phone.idle(100);
    }

    private void openManagement(int position) {
        GridView grid = grid();
        AdapterView.OnItemLongClickListener longPress = grid.getOnItemLongClickListener();
        // Calls the long-click listener directly instead of timing a long press, and requires it
        // to report the click as handled.
        assertTrue(longPress.onItemLongClick(grid, grid.getChildAt(position), position, position));
        Phone.idle(100);
        assertTrue(shown("RQ_GroupEdit"));
    }

    /** Touches the row, which shows its buttons, and returns one of them. */
    private Button rowButton(int row, int id) {
        View item = main.<ListView>findViewById(R.id.list_groupedit).getChildAt(row);
        // Down then up at (1, 1), inside the row's top-left corner.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Button button = item.findViewById(id);
        // A row's buttons are visible only after it has been touched.
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    private static String rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_GroupName)).getText().toString();
    }

    private static void assertCell(View cell, String name, String count, int icon) {
        assertEquals(name, ((TextView) cell.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals(count, ((TextView) cell.findViewById(R.id.tv_group_count)).getText().toString());
        assertIcon((ImageView) cell.findViewById(R.id.iv_group_icon), icon);
    }

    private static void assertIcon(ImageView view, int drawable) {
        assertNotNull(view.getDrawable());
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private void assertDot(int index) {
        ViewGroup dots = main.findViewById(R.id.viewGroup);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Only the dot at index uses the focused drawable; all others must be unfocused.
            int want = i == index ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused;
            assertEquals("dot " + i, want, shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    /** The picture that fills the pager's window. */
    private static void assertPicture(ViewPager pager, int drawable) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll position is the one filling the
            // window.
            if (page.getLeft() == pager.getScrollX()) {
                assertEquals(drawable, shadowOf(page.getBackground()).getCreatedFromResId());
                return;
            }
        }
        fail("no picture shown");
    }

    private static int count(String tableAndWhere) {
        SQLiteDatabase db = new LampDatabaseHelper(Phone.app()).getReadableDatabase();
        // The argument is pasted into the SQL as it stands, so a WHERE clause can follow the table
        // name. The helper's database is closed after each count.
        try (Cursor cursor = db.rawQuery("select count(*) from " + tableAndWhere, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }
}
