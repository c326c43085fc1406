/*
 * Draws a horizontal time axis and coloured interval bars over it. The axis covers either 24
 * hours, with a tick each hour, or one hour, with a tick each minute and a label every fifth
 * minute. onMeasure sets the pixel scale from screen density and widens the view by one screen,
 * leaving half a screen on each side. onLayout then places the axis line, and onDraw reads those
 * points, so drawing depends on a prior layout. markInterval clips second ranges to the visible
 * span and converts them to pixels with the scale from the last measure.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View {
    /**
     * Pixels between adjacent ticks: one hour apart in day mode and one minute apart in hour mode.
     * It is set in onMeasure.
     */
    private int mLengthPerUnit;
    private boolean mShowOneHour;
    /**
     * Axis endpoints as x0, y0, x1, y1, built in onLayout.
     */
    private float[] mPoints;
    private float mTextHeight;

    /**
     * Markers already added keep the pixel positions computed under the previous scale.
     */
    public void setShowOneHour(boolean show) {
        mShowOneHour = show;

        requestLayout();
        invalidate();
    }

    private float mSecondsPerPixel;
    private int mOffsetSecond;

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mShowOneHour = false;
        mSecondsPerPixel = 0;
        mOffsetSecond = 0;
        mPaint.setColor(0xFF888888);

        // Text size is 10dp rounded to whole pixels; the cached height places labels below the
        // axis.
        mPaint.setTextSize((int)((10) * getResources().getDisplayMetrics().density + 0.5f));
        mTextHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context) {
        this(context, null);
    }

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w;
        if ( mShowOneHour ) {

            // At density 2 this gives 48 px per minute, a width of screen plus 2880, and
            // 3600/60/48 = 1.25 seconds per pixel.
            mLengthPerUnit = (int)((24) * getResources().getDisplayMetrics().density + 0.5f);

            w = getResources().getDisplayMetrics().widthPixels + mLengthPerUnit * 60;

            mSecondsPerPixel = 3600 / 60.0f / mLengthPerUnit;
        }
        else {
            // At density 2 this gives 120 px per hour, a width of screen plus 2880, and
            // 86400/24/120 = 30 seconds per pixel.
            mLengthPerUnit = (int)((60) * getResources().getDisplayMetrics().density + 0.5f);

            w = getResources().getDisplayMetrics().widthPixels + mLengthPerUnit * 24;

            mSecondsPerPixel = 86400 / 24.0f / mLengthPerUnit;
        }

        // Only the width is overridden; the height comes from the parent's measure.
        setMeasuredDimension(w, getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int offset = getLeftOffset();

        // The axis is vertically centred and inset by the left offset at both ends.
        mPoints = new float[]{
            offset
            ,(bottom - top) / 2 + top
            ,right - offset
            , (bottom - top) / 2 + top
        };
    }

    public void setOffsetSecond(int offsetSecond) {
        mOffsetSecond = offsetSecond;
    }

    public int getOffsetSecond() {
        return mOffsetSecond;
    }

    public long getEndSecond() {
        // The end is the offset plus the span of the current mode, in seconds.
        return mOffsetSecond + (mShowOneHour ? 3600 : 86400 );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLines(mPoints, mPaint);

        float x = mPoints[0];
        float y = mPoints[1] + mTextHeight;

        int tick = (int)((2) * getResources().getDisplayMetrics().density + 0.5f);
        // The label baseline sits one text height plus one and a half tick lengths below the axis.
        int text = (int)(y + 1.5 * tick + 0.5);

        String s = String.format("%02d:%02d", 1, 0);

        // Every label has five characters, so one widths buffer sized from a sample serves all of
        // them.
        float[] widths = new float[s.length()];

        if ( !mShowOneHour ) {
            // 25 ticks cover 00:00 through 24:00, so both ends of the axis get a label.
            for ( int i=0; i<25; i++ )
            {
                canvas.drawLine(x + i * mLengthPerUnit, mPoints[1], x + i * mLengthPerUnit, tick + mPoints[1], mPaint);

                s = String.format("%02d:%02d", i, 0);
                mPaint.getTextWidths(s, widths);

                float w = 0;
                for ( float v : widths )
                {
                    w += v;
                }

                // The summed glyph widths centre each label under its tick.
                canvas.drawText(s, x + i * mLengthPerUnit - w / 2, text, mPaint);
            }
        }
        else {
            // 61 ticks mark each minute from 0 to 60; only every fifth gets a label.
            for ( int i=0; i<61; i++ )
            {
                canvas.drawLine(x + i * mLengthPerUnit, mPoints[1], x + i * mLengthPerUnit, tick + mPoints[1], mPaint);

                if ( i % 5 == 0)
                {
                    s = String.format("%02d:%02d", i, 0);
                    mPaint.getTextWidths(s, widths);

                    float w = 0;
                    for ( float v : widths )
                    {
                        w += v;
                    }

                    canvas.drawText(s, x + i * mLengthPerUnit - w / 2, text, mPaint);
                }
            }
        }

        if ( mMarkers != null )
        {
            int offset = (int)((20) * getResources().getDisplayMetrics().density + 0.5f);
            for ( TimeLineMarker tlm : mMarkers )
            {
                mMarkerPaint.setColor(tlm.mColor);

                // Marker spans are stored as pixels from the axis start, so the left offset shifts
                // them into view coordinates.
                float begin = getLeftOffset() + tlm.mBegin;
                float end = getLeftOffset() + tlm.mEnd;

                // Bars fill from 20dp above the axis down to one pixel above it.
                canvas.drawRect(begin, mPoints[1] - offset, end, mPoints[1] - 1, mMarkerPaint);
            }
        }
    }

    private Paint mMarkerPaint;

    /**
     * Pixel span, measured from the axis start, and colour of one interval bar.
     */
    class TimeLineMarker
    {
        int mBegin;
        int mEnd;
        int mColor;
    }

    /**
     * Seconds Length per pixel
     * @return
     */
    public float getSecondsPerPixel() {
        return mSecondsPerPixel;
    }

    /**
     * pixel per second
     * @return
     */
    public float getLengthPerSecond() {
        // This is the reciprocal of getSecondsPerPixel: 120 px per hour is 120/3600, one pixel per
        // 30 seconds.
        return mShowOneHour ? mLengthPerUnit * 1.0f / 60 : mLengthPerUnit * 1.0f / 3600;
    }

    public int getLeftOffset() {
        // Half the screen width, rounded; it matches the padding onMeasure adds to each side.
        return (int)(getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
    }

    public int getRightOffset() {
        return (int)(getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
    }

    private ArrayList<TimeLineMarker> mMarkers;
    /**
     * Takes begin and length in seconds and stores a pixel span relative to the axis start.
     */
    public void markInterval(int begin, int length, int color, boolean invalidateNow) {

        if ( mMarkers == null )
        {
            mMarkers = new ArrayList<TimeLineMarker>();
        }

        try
        {
            // Intervals lying wholly outside the offset plus span are dropped, though the finally
            // block still invalidates when asked.
            int max = getOffsetSecond() + ( mShowOneHour ? 3600 : 86400 );

            if ( begin >= max ) return;
            if ( begin + length <= getOffsetSecond() )  return;

            // Clip left: with offset 0, begin -600 and length 4200 become begin 0 and length 3600.
            if ( begin < getOffsetSecond() )
            {
                //截左边
                int lop = getOffsetSecond() - begin;

                length -= lop;
                begin = getOffsetSecond();
            }

            // Clip right: in day mode with offset 0, begin 85000 and length 3600 trim to length
            // 1400.
            if ( begin + length > max )
            {
                length = max - begin;
            }

            begin -= getOffsetSecond();

            TimeLineMarker tlm = new TimeLineMarker();

            // At 30 seconds per pixel the example above gives mBegin 2833 and mEnd 2833 + 46 =
            // 2879; start and length are truncated separately.
            tlm.mBegin = (int)(begin / getSecondsPerPixel());
            tlm.mEnd = tlm.mBegin + (int)(length/getSecondsPerPixel());
            tlm.mColor = color;

            mMarkers.add(tlm);

        }
        finally
        {
            if ( invalidateNow) invalidate();
        }
    }

    /**
     * Drops the list entirely, and markInterval recreates it. Nothing is invalidated when no list
     * existed.
     */
    public void clearMarker(boolean invalidateNow) {
        if ( mMarkers != null ) {
            mMarkers.clear();
            mMarkers = null;
            if ( invalidateNow ) {
                invalidate();
            }
        }
    }
}
