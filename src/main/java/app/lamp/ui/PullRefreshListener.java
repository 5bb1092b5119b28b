/*
 * Handles pull gestures on the search list. A pull-down rebuilds the lamp list through
 * RefreshTask3 unless a scan is already running, and a pull-up is only logged.
 */
package app.lamp.ui;

import android.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.normevo.ble.lamp.RQ_LampSearch;

public final class PullRefreshListener implements PullListener {
    final RQ_LampSearch activity;

    public PullRefreshListener(RQ_LampSearch activity) {
        this.activity = activity;
    }

    @Override
    public final void onPullDownToRefresh(PullToRefreshBase refreshView) {
        Log.e("TAG", "onPullDownToRefresh");
        // While a scan runs only the list's onRefreshComplete() is called; otherwise a refresh is posted first.
        if (RQ_LampSearch.isScanning(activity)) {
            RQ_LampSearch.getListView(activity).onRefreshComplete();
        } else {
            activity.getActivity().runOnUiThread(new RefreshTask3(this));
            // onRefreshComplete is called in both branches, so the pull indicator is closed
            // whether or not a rebuild starts.
            RQ_LampSearch.getListView(activity).onRefreshComplete();
        }
    }

    @Override
    public final void onPullUpToRefresh(PullToRefreshBase refreshView) {
        Log.e("TAG", "onPullUpToRefresh");
    }
}
