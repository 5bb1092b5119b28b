package app.lamp.ui;

import android.support.v4.app.Fragment;

/**
 * Supplies tab fragments by tag, the tab set, and a readiness flag.
 */
public abstract class TabHost2 {

    public abstract Fragment createFragment(String fragmentTag);

    public abstract FragmentSet getTabSet();

    public abstract boolean isReady();
}
