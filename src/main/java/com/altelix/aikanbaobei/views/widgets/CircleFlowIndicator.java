/*
 * FlowIndicator that draws one small circle per real page of its ViewFlow (getViewsCount), in a
 * centred row, with the current page's circle in the active colour. The current page follows
 * the flow's scroll offset (rounded to the nearest page) and is reset on each switch.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altelix.aikanbaobei.R;

/**
 * 圆点页面指示器
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	/**
	 * Fill colour for the dot of the current page; the other dots use mInactivePaint.
	 */
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Radius of each dot in pixels, read once from the dimension resource; onMeasure,
	 * getContentWidth and onDraw all use it.
	 */
	private final float mRadius;

	/**
	 * Gap between the edges of two neighbouring dots, not between their centres.
	 */
	private final float mSpacing;

	private ViewFlow mViewFlow;

	/** 上次测量时的点数 */
	private int mMeasuredCount;

	/**
	 * Adapter position from the last onSwitched call. onDraw uses it only when the flow width is
	 * still 0, and reduces it modulo the dot count there.
	 */
	private int mCurrentPosition;

	/**
	 * Horizontal scroll offset reported by the flow. Divided by mFlowWidth in onDraw, it gives the
	 * index of the active dot.
	 */
	private int mCurrentScroll;

	private int mFlowWidth;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mActivePaint.setColor(getResources().getColor(R.color.flow_indicator_active));
		mInactivePaint.setColor(getResources().getColor(R.color.flow_indicator_inactive));
		mRadius = getResources().getDimension(R.dimen.flow_indicator_radius);
		mSpacing = getResources().getDimension(R.dimen.flow_indicator_spacing);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		// The flow may not be laid out yet, so this width can be 0. Until a later call supplies
		// it, onDraw falls back to mCurrentPosition.
		mFlowWidth = view.getWidth();
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		// The width is read again on each scroll so a resized flow still maps scroll offsets to
		// the right dot.
		mFlowWidth = mViewFlow.getWidth();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		int count = getCount();
		mCurrentPosition = position;
		mFlowWidth = mViewFlow.getWidth();
		// Rebuilds the scroll from the wrapped position. For example, with 3 dots, position 7 and
		// width 720, 7 % 3 = 1 gives 720, and onDraw rounds 720 / 720 to dot 1.
		mCurrentScroll = count > 0 ? (position % count) * mFlowWidth : 0;
		// The measured width depends on the dot count, so a new layout is needed only when the
		// count has changed since the last onMeasure.
		if (count != mMeasuredCount) {
			requestLayout();
		}
		invalidate();
	}

	private int getCount() {
		return mViewFlow == null ? 0 : mViewFlow.getViewsCount();
	}

	private float getContentWidth(int count) {
		// For example, 3 dots with radius 4 and spacing 6 give 3 * 8 + 2 * 6 = 36 pixels; 0 or
		// fewer dots give 0.
		return count <= 0 ? 0 : count * 2 * mRadius + (count - 1) * mSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMeasuredCount = getCount();
		int width = (int) Math.ceil(getContentWidth(mMeasuredCount)) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count <= 0) {
			return;
		}
		// Rounds to the nearest page, so the active dot changes halfway through a drag. For
		// example, scroll 1100 with width 720 is about 1.53, which rounds to 2.
		int active = mFlowWidth > 0 ? Math.round((float) mCurrentScroll / mFlowWidth) : mCurrentPosition;
		active %= count;
		// Java's % keeps the sign of the dividend. With 3 dots, a negative scroll giving -1
		// becomes -1 + 3 = 2.
		if (active < 0) {
			active += count;
		}

		// Centres the row inside the padded area: half the spare width is added after the left
		// padding.
		float left = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - getContentWidth(count)) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// Dot centres step by one diameter plus the spacing. With radius 4 and spacing 6,
			// centres sit at left + 4, left + 18 and left + 32.
			float cx = left + mRadius + i * (2 * mRadius + mSpacing);
			canvas.drawCircle(cx, cy, mRadius, i == active ? mActivePaint : mInactivePaint);
		}
	}
}
