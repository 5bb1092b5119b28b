package app.lamp.ui;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Told when a pull-to-refresh list is pulled down (or up) far enough to refresh.
 */
public interface PullListener {
    void onPullDownToRefresh(PullToRefreshBase refreshView);

    void onPullUpToRefresh(PullToRefreshBase refreshView);
}
