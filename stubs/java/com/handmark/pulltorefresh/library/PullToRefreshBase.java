/*
 * Stand-in for PullToRefreshBase of the Android-PullToRefresh library (com.handmark.pulltorefresh.library),
 * which no registry serves: only what the app calls. A vertical layout around the refreshable view with
 * a line of text above and below it: dragging down at the top of the content calls
 * OnRefreshListener2.onPullDownToRefresh, dragging up at its end calls onPullUpToRefresh; the line shows
 * "正在加载…" until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told when the user pulls down at the top (refresh) or up at the end (load more). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private OnRefreshListener2<T> listener;
    private float downY;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        header = loadingLine(context);
        footer = loadingLine(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView loadingLine(Context context) {
        TextView line = new TextView(context);
        line.setGravity(Gravity.CENTER);
        line.setPadding(0, 16, 0, 16);
        line.setText("正在加载…");
        line.setVisibility(GONE);
        return line;
    }

    /** The scrolling view this layout wraps (made once, with the layout's attributes). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** The app has its data: hides the loading line and lets the next pull start. */
    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pull(event);
        return true;
    }

    /** True once a drag beyond the top or the end has started a refresh. */
    private boolean pull(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || refreshing || listener == null) {
            return refreshing;
        }
        float dy = event.getY() - downY;
        if (dy > touchSlop && !refreshableView.canScrollVertically(-1)) {
            refreshing = true;
            header.setVisibility(VISIBLE);
            listener.onPullDownToRefresh(this);
        } else if (dy < -touchSlop && !refreshableView.canScrollVertically(1)) {
            refreshing = true;
            footer.setVisibility(VISIBLE);
            listener.onPullUpToRefresh(this);
        }
        return refreshing;
    }
}
