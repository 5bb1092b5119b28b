/*
 * Stand-in: a small replacement for an outside pull-to-refresh library that is not served. Own
 * code written from the app's calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.lamp.ui.PullListener;

/**
 * A list with a header above it. When the list is scrolled to its top, pulling it down shows the
 * header; released past the threshold, the view enters "refreshing" and tells the listener's
 * onPullDownToRefresh. onRefreshComplete() hides the header again. Item positions are the
 * adapter's (no header row inside the list).
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {
    private final T refreshableView;
    private final TextView header;
    private final LoadingLayout loadingLayout = new LoadingLayout();
    private final int threshold;
    private final int touchSlop;
    private PullListener listener;
    private boolean refreshing;
    private float startY;
    private String lastUpdated = "";

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.DKGRAY);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** The wrapped list, built once from the XML attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        refreshableView.setOnItemLongClickListener(listener);
    }

    public void setOnRefreshListener(PullListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Performs a pull-down: enters "refreshing", then tells the listener (which may complete it at once). */
    public void setRefreshing() {
        refreshing = true;
        showHeader("Refreshing\u2026");
        if (listener != null) {
            listener.onPullDownToRefresh(this);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(View.GONE);
    }

    /**
     * Only the last-updated label can be set here. The library's proxy can also set the pull,
     * release and refreshing labels, which this stub keeps fixed.
     */
    public LoadingLayout getLoadingLayoutProxy() {
        return loadingLayout;
    }

    private void showHeader(String text) {
        header.setText(lastUpdated.length() == 0 ? text : text + "\n" + lastUpdated);
        header.setVisibility(View.VISIBLE);
    }

    private boolean isAtTop() {
        return refreshableView.getChildCount() == 0 || (refreshableView.getFirstVisiblePosition() == 0
                && refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        }
        // Only a pull down from the list's top is seen. The library can also pull up from the end,
        // depending on its mode, which this stub does not have.
        return event.getAction() == MotionEvent.ACTION_MOVE && !refreshing && isAtTop()
                && event.getY() - startY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = event.getY() - startY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                showHeader(pulled > threshold ? "Release to refresh" : "Pull to refresh");
                break;
            case MotionEvent.ACTION_UP:
                if (pulled > threshold) {
                    setRefreshing();
                } else {
                    onRefreshComplete();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                break;
        }
        return true;
    }

    /** The header's text parts that the app may set. */
    public class LoadingLayout {
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated = label == null ? "" : label.toString();
            if (header.getVisibility() == View.VISIBLE) {
                showHeader(refreshing ? "Refreshing\u2026" : "Pull to refresh");
            }
        }
    }
}
