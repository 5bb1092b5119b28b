package app.lamp.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for the About page: an empty view. The panels themselves are shown and hidden by
 * AboutTabChangeListener.
 */
public final class TabViewFactory implements TabHost.TabContentFactory {
    private final Context context;

    public TabViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public final View createTabContent(String tag) {
        return new View(context);
    }
}
