/*
 * Stand-in for PullToRefreshGridView of the Android-PullToRefresh library (com.handmark.pulltorefresh.library),
 * which no registry serves: a PullToRefreshBase around a GridView that takes the GridView attributes given
 * to this view in the layout (numColumns, spacing, ...).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView grid = new GridView(context, attrs);
        grid.setId(android.R.id.list);
        return grid;
    }
}
