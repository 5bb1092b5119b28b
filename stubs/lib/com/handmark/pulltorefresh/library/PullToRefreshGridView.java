/*
 * Stand-in: a small replacement for an outside pull-to-refresh library that is not served. Own
 * code written from the app's calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that can be pulled down to refresh. It takes android:numColumns from the XML (3 when
 * not given).
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {
    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView grid = new GridView(context);
        // Only numColumns is read; the library hands all XML attributes to its GridView.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.numColumns});
        grid.setNumColumns(a.getInt(0, 3));
        a.recycle();
        return grid;
    }
}
