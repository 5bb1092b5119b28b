/*
 * On launch, loads every group from GroupDatabase into AppState.groups and sets each group's
 * lampCount from countPairLamps for that group's id. It then fades the layout from 0.3 to full
 * opacity over 2000 ms, with GradualAnimationListener attached. The static openMain starts
 * MainActivity and finishes this activity.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.GradualAnimationListener;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.Group;
import app.lamp.ui.AppState;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;

/**
 * Splash screen that fades in and then navigates to MainActivity.
 * Loads all group info and initializes the global group list on startup.
 */
public class StartGradual extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(this, R.layout.activity_start, null);
        setContentView(view);
        GroupDatabase db  = new GroupDatabase(this);
        AppState.groups = db.getGroups();
        for (Group group : AppState.groups) {
            // Runs one count query per group, so startup work grows with the number of groups.
            group.lampCount = db.countPairLamps(group.id);
        }
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(2000);
        view.startAnimation(animation);
        animation.setAnimationListener(new GradualAnimationListener(this));
    }

    public static void openMain(StartGradual gradual) {
        gradual.startActivity(new Intent(gradual, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back in MainActivity does not
        // return to it.
        gradual.finish();
    }
}
