/*
 * A horizontal scroll view that turns raw scrolling into three events for one listener: begin,
 * each change, and finish. A finger press sets a gesture flag. The first scroll change seen while
 * that flag is set reports the begin. Each later change of an active scroll, and each finger lift,
 * restarts an 800 ms timer. When the timer finally runs, the scroll is marked inactive and the
 * finish is reported. The finish therefore comes once motion, including any fling, has been quiet
 * for 800 ms.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeLineScrollView extends HorizontalScrollView {

    /**
     * Set on finger down and cleared on lift; a scroll begin is only reported while it is set.
     */
    private boolean mGuestureBegin;
    private boolean mFling;

    /**
     * True from the reported begin until the finish detector runs; it is only set when a listener
     * is present.
     */
    private boolean mScrollBegin;

    public static interface TimeLineScrollChangeListener
    {
        public void onScrollBegin();
        public void onScrollChanged(int l, int t, int oldl, int oldt);
        public void onScrollFinish();
    }

    public TimeLineScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineScrollView(Context context) {
        this(context, null);
    }

    public TimeLineScrollChangeListener getScrollChangeListener() {
        return mScrollChangeListener;
    }

    public void setOnScrollChangeListener(TimeLineScrollChangeListener l) {
        this.mScrollChangeListener = l;
    }

    /**
     * This is the only listener; every callback is skipped while it is null.
     */
    TimeLineScrollChangeListener mScrollChangeListener;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The parent handles scrolling and fling first, so any onScrollChanged it triggers runs
        // before the flags below change.
        boolean r = super.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            mGuestureBegin = true;
            break;

        case MotionEvent.ACTION_UP:
            mGuestureBegin = false;

            // Restarting the timer on lift means a tap with no scrolling still reports
            // onScrollFinish 800 ms later.
            removeCallbacks(mScrollFinishDetector);
            postDelayed(mScrollFinishDetector, 800);
            break;


        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_CANCEL:

            break;
        }

        return r;
    }

    private Runnable mScrollFinishDetector = new Runnable() {
        @Override
        public void run() {
            mScrollBegin = false;

            if ( mScrollChangeListener != null )
            {
                mScrollChangeListener.onScrollFinish();
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if ( mScrollChangeListener != null ) {
            // A scroll that starts while no finger is down reports changes but no begin.
            if ( mGuestureBegin && !mScrollBegin ) {
                mScrollBegin = true;
                mScrollChangeListener.onScrollBegin();
            }

            mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }

        // Each step of an active scroll, including fling steps after lift, pushes the finish back
        // another 800 ms.
        if ( mScrollBegin && mScrollChangeListener != null) {
            removeCallbacks(mScrollFinishDetector);
            postDelayed(mScrollFinishDetector, 800);
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);

        mFling = true;

    }
}
