/*
 * Checks GroupDatabase against SQLite in a Robolectric application. Adding a group must create
 * default scenes, adding a paired lamp must write a row for it in each of its group's scenes, and
 * deleting a group must remove its dependent rows. Scene-lamp fields must also read back as
 * written. Each test gets a new GroupDatabase in setUp, and the helpers write through the same API
 * and read stored objects back, so ids come from the database.
 */
package app.lamp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupDatabaseTest {

    private GroupDatabase db;

    @Before
    public void setUp() {
        db = new GroupDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Asserts the insert reports one row. It returns the last listed group as the stored copy,
     * with id and sceneId filled, which relies on getGroups listing the newest group last.
     */
    private Group addGroup(String name) {
        Group group = new Group();
        group.name = name;
        group.img = 2;
        assertEquals(1, db.addGroup(group));
        List<Group> groups = db.getGroups();
        return groups.get(groups.size() - 1);
    }

    /**
     * Returns the object that was written, not a copy read back. Tests that need stored values
     * read them through getSceneLamps.
     */
    private LampInfo addLamp(Group group, String mac, int type) {
        LampInfo lamp = new LampInfo();
        lamp.groupId = group.id;
        lamp.mac = mac;
        lamp.name = "lamp " + mac;
        lamp.firm = 42;
        lamp.type = type;
        assertEquals(1, db.addPairLamp(lamp));
        return lamp;
    }

    @Test
    public void addGroupWritesThreeDefaultScenesAndPointsAtTheFirst() {
        // The default scenes are checked below: three of them, named in this order, with img equal
        // to their index, the first marked common and set as the group's sceneId.
        Group group = addGroup("Home");
        assertEquals("Home", group.name);
        assertEquals(2, group.img);
        List<Scene> scenes = db.getScenes(group.id);
        assertEquals(3, scenes.size());
        String[] names = {"Normal", "Colour show", "Reading"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], scenes.get(i).name);
            assertEquals(i, scenes.get(i).img);
        }
        assertEquals(1, scenes.get(0).common);
        assertEquals(scenes.get(0).id, group.sceneId);
    }

    @Test
    public void deleteGroupRemovesItsScenesLampsAndSceneLampRows() {
        Group gone = addGroup("Gone");
        addLamp(gone, "00:11:22:33:44:01", 1);
        Group kept = addGroup("Kept");
        addLamp(kept, "00:11:22:33:44:02", 1);

        // Each group has one lamp, so deleting one group shows what is left for the other.
        assertEquals(1, db.deleteGroup(gone.id));

        assertEquals(1, db.getGroups().size());
        assertTrue(db.getScenes(gone.id).isEmpty());
        assertEquals(0, db.countPairLamps(gone.id));
        // Reads the table directly through a new LampDatabaseHelper on the same application, and
        // closes it when done.
        SQLiteDatabase raw = new LampDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = raw.rawQuery("select count(*) from [t_SceneLamp]", null);
        cursor.moveToFirst();
        // The three rows left are the kept group's lamp in each of that group's three default
        // scenes.
        assertEquals(3, cursor.getInt(0));
        cursor.close();
        raw.close();
    }

    @Test
    public void addPairLampGivesTheLampARowInEverySceneOfItsGroup() {
        Group group = addGroup("Home");
        addLamp(group, "00:11:22:33:44:01", 0);
        for (Scene scene : db.getScenes(group.id)) {
            // The tests pass -1 for the lamp to get every lamp in the scene, and a lampId to
            // narrow to one.
            List<LampInfo> lamps = db.getSceneLamps(-1, scene.id);
            assertEquals(1, lamps.size());
            assertEquals("00:11:22:33:44:01", lamps.get(0).mac);
        }
        // a white lamp in the common scene: white mode, level 15 and colour 15, as addScene gives it
        LampInfo common = db.getSceneLamps(-1, group.sceneId).get(0);
        assertEquals(0, common.colorType);
        assertEquals(15, common.brightness);
        assertEquals(15, common.color);
    }

    @Test
    public void countPairLampsCountsAGroupOrAll() {
        Group first = addGroup("First");
        Group second = addGroup("Second");
        addLamp(first, "00:11:22:33:44:01", 0);
        addLamp(first, "00:11:22:33:44:02", 1);
        addLamp(second, "00:11:22:33:44:03", 2);
        assertEquals(2, db.countPairLamps(first.id));
        assertEquals(1, db.countPairLamps(second.id));
        // -1 counts across all groups: 2 + 1 = 3.
        assertEquals(3, db.countPairLamps(-1));
    }

    @Test
    public void scenesAndTheirLampsReadBackAsWritten() {
        Group group = addGroup("Home");
        LampInfo lamp = addLamp(group, "00:11:22:33:44:01", 2);
        Scene scene = new Scene();
        scene.groupId = group.id;
        scene.name = "Party";
        scene.img = 3;
        assertEquals(1, db.addScene(scene));
        List<Scene> scenes = db.getScenes(group.id);
        Scene stored = scenes.get(scenes.size() - 1);
        assertEquals("Party", stored.name);
        assertEquals(3, stored.img);

        LampInfo row = db.getSceneLamps(-1, stored.id).get(0);
        assertEquals(lamp.mac, row.mac);
        assertEquals(lamp.name, row.name);
        assertEquals(42, row.firm);
        assertEquals(2, row.type);
        // A scene added after the lamp still gets a row for it, with red 255 and rgbProcess 160 as
        // starting values.
        assertEquals(255, row.red);
        assertEquals(160, row.rgbProcess);

        row.colorType = 1;
        row.change = "1280000000FF00FF00000000FF0000FF00FA";
        row.changeProcess = "FFFFFFFF";
        row.timeOpen = 1;
        row.timeOpenTime = "0730";
        // State and timer are written by separate calls, each changing one row. The read by lampId
        // and scene id checks that both kept their values.
        assertEquals(1, db.updateSceneLampState(row));
        assertEquals(1, db.updateSceneLampTime(row));
        LampInfo again = db.getSceneLamps(row.lampId, stored.id).get(0);
        assertEquals(1, again.colorType);
        assertEquals(row.change, again.change);
        assertEquals("FFFFFFFF", again.changeProcess);
        assertEquals(1, again.timeOpen);
        assertEquals("0730", again.timeOpenTime);
    }
}
