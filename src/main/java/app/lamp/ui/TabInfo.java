/*
 * Plain holder for one tab: its fragment class, arguments, tag and a fragment slot.
 */
package app.lamp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class TabInfo {
    public Bundle args;
    public Class clazz;
    public Fragment fragment;
    public String tag;
}
