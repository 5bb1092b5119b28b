package com.normevo.ble.lamp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.lamp.ui.Group;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.LampInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInLamp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInLamp.Gatt.class)
public class StartTest {

    @Test
    public void startShowsTheStoredGroupWithItsLampCountThenTheAddCell() {
        Phone.prepare();
        GroupDatabase db = new GroupDatabase(Phone.app());
        Group group = new Group();
        group.name = "Kitchen";
        group.img = 2;
        db.addGroup(group);
        LampInfo lamp = new LampInfo();
        lamp.groupId = db.getGroups().get(0).id;
        lamp.mac = "C0:00:00:00:00:01";
        lamp.name = "Ceiling";
        db.addPairLamp(lamp);

        MainActivity main = Phone.start();

        GridView grid = main.findViewById(R.id.grid_LampLibGroup);
        assertEquals(2, grid.getChildCount());
        assertEquals("Kitchen", text(grid.getChildAt(0), R.id.tv_group_name));
        assertEquals("1", text(grid.getChildAt(0), R.id.tv_group_count));
        assertEquals(main.getString(R.string.title_groupadd), text(grid.getChildAt(1), R.id.tv_group_name));
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
