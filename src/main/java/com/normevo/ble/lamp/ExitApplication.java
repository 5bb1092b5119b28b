/*
 * Keeps one lazily created instance that holds a list of activities. finishAll calls finish on
 * each activity in that list and then ends the whole process with System.exit(0).
 */
package com.normevo.ble.lamp;

import android.app.Activity;
import android.app.Application;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends Application {
    private List activities;

    private ExitApplication() {
        this.activities = new LinkedList();
    }

    private static ExitApplication instance;

    public static ExitApplication getInstance() {
        if (null == ExitApplication.instance) {
            ExitApplication.instance = new ExitApplication();
        }
        return ExitApplication.instance;
    }

    public final void finishAll() {
        Iterator iterator = this.activities.iterator();
        while (iterator.hasNext()) {
            ((Activity) iterator.next()).finish();
        }
        // The exit comes after every finish call, so code that follows a finishAll call never
        // runs.
        System.exit(0);
    }


}
