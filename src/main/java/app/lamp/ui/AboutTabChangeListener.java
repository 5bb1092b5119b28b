package app.lamp.ui;

import android.view.View;
import android.widget.TabHost;

import com.normevo.ble.lamp.RQ_About;

/**
 * Shows the panel of the chosen tab: "function" the guide pages, "about" the about text.
 */
public final class AboutTabChangeListener implements TabHost.OnTabChangeListener {
    final RQ_About about;

    public AboutTabChangeListener(RQ_About about) {
        this.about = about;
    }

    @Override
    public final void onTabChanged(String tabId) {
        boolean function = "function".equals(tabId);
        about.functionTab.setVisibility(function ? View.VISIBLE : View.GONE);
        about.aboutTab.setVisibility(function ? View.GONE : View.VISIBLE);
    }
}
