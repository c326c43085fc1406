/*
 * Horizontal pager fed by an Adapter. Only the current page and one page on each side are kept as
 * children, laid out side by side; a drag scrolls them, and on release the flow snaps to the
 * nearest page (or the next one for a fast fling). After a switch the buffer is rebuilt around
 * the new position, keeping the views it already has. mSideBuffer is the number of real pages:
 * a looping banner returns a huge count from its adapter and wraps getItem, and the indicator
 * draws mSideBuffer dots; with 0 no page is loaded. startAutoFlowTimer moves to the next page
 * every mTimeSpan ms; a touch pauses it until the finger is lifted.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 横向滑动的页面容器（首页轮播图）
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * 切换到新页面时回调
	 */
	public interface ViewSwitchListener {

		/**
		 * @param view     新的当前页
		 * @param position 新页在adapter中的位置
		 */
		void onSwitched(View view, int position);
	}

	/**
	 * Value of mNextScreen when no snap is pending; computeScroll finishes a switch only when
	 * mNextScreen holds another value.
	 */
	private static final int INVALID_SCREEN = -1;

	/** 松手时超过这个速度（dp/秒）就翻到相邻页 */
	private static final int SNAP_VELOCITY = 600;

	/**
	 * Length in milliseconds of the Scroller animation that settles on a page.
	 */
	private static final int SNAP_DURATION = 400;

	/** 已加载的页面，顺序与子view一致 */
	private final LinkedList<View> mLoadedViews = new LinkedList<View>();

	private Adapter mAdapter;

	/** 当前页在adapter中的位置 */
	private int mCurrentAdapterIndex;

	/** 当前页在mLoadedViews中的下标 */
	private int mCurrentBufferIndex;

	/** 正在滚向的页（mLoadedViews中的下标） */
	private int mNextScreen = INVALID_SCREEN;

	/** 真实页数：指示器画几个点；为0时不加载页面 */
	private int mSideBuffer = 0;

	/**
	 * Default interval, in milliseconds, between automatic page turns.
	 */
	private long mTimeSpan = 3000;

	/**
	 * Set by startAutoFlowTimer; no method here sets it back to false. The runnable,
	 * dispatchTouchEvent and onAttachedToWindow all check it before rescheduling.
	 */
	private boolean mAutoFlow = false;

	private FlowIndicator mIndicator;

	private final Scroller mScroller;

	/**
	 * Obtained on the first touch event in onTouchEvent and recycled in endDrag, so each gesture
	 * gets a fresh tracker.
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * X of the last event handled. During a drag it is updated on each move, so each move scrolls
	 * only by its own delta.
	 */
	private float mLastMotionX;

	private boolean mDragging;

	private final int mTouchSlop;

	private final int mMaximumVelocity;

	/**
	 * SNAP_VELOCITY converted to pixels per second. At density 2, for example, 600 becomes 1200.
	 */
	private final int mSnapVelocity;

	private final Runnable mAutoFlowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAutoFlow) {
				showNext();
				// The runnable reposts itself, so there is one turn per mTimeSpan for as long as
				// mAutoFlow stays true and the callback is not removed.
				postDelayed(this, mTimeSpan);
			}
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Converted once here because the velocity tracker in onTouchEvent reports pixels per
		// second.
		mSnapVelocity = (int) (SNAP_VELOCITY * getResources().getDisplayMetrics().density);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// All views are dropped before setSelection, so resetBuffer finds nothing to keep and asks
		// the new adapter for every page.
		removeAllViewsInLayout();
		mLoadedViews.clear();
		mCurrentBufferIndex = 0;
		setSelection(0);
	}

	/**
	 * 设置真实页数（指示器的点数），并按它重新加载当前页
	 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
		// With mSideBuffer still 0, setAdapter loads nothing. Calling this afterwards loads the
		// pages around the current position.
		if (mAdapter != null) {
			setSelection(mCurrentAdapterIndex);
		}
	}

	/**
	 * 页面数（真实页数）
	 */
	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}

	/**
	 * 自动播放的间隔（毫秒）
	 */
	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	/**
	 * 启动自动播放
	 */
	public void startAutoFlowTimer() {
		mAutoFlow = true;
		// The old callback is removed first, so repeated calls leave only one pending run.
		removeCallbacks(mAutoFlowRunnable);
		postDelayed(mAutoFlowRunnable, mTimeSpan);
	}

	@Override
	public View getSelectedView() {
		// Null while nothing is loaded, for example before the adapter and mSideBuffer are both
		// set.
		return mLoadedViews.isEmpty() ? null : mLoadedViews.get(mCurrentBufferIndex);
	}

	@Override
	public void setSelection(int position) {
		// A snap still in flight would otherwise finish later through computeScroll and override
		// the chosen page.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mNextScreen = INVALID_SCREEN;
		resetBuffer(position);
		notifySwitched();
	}

	/**
	 * 以position为当前页重新装载：当前页和左右各一页，已有的页面直接沿用
	 */
	private void resetBuffer(int position) {
		SparseArray<View> kept = new SparseArray<View>();
		// Adapter position of the first loaded view. For example, with current position 5 at
		// buffer index 1, the loaded views are positions 4, 5 and 6.
		int firstLoaded = mCurrentAdapterIndex - mCurrentBufferIndex;
		for (int i = 0; i < mLoadedViews.size(); i++) {
			kept.put(firstLoaded + i, mLoadedViews.get(i));
		}
		// The views leave the layout but stay reachable through kept, so pages still inside the
		// new window are reused without calling getView.
		removeAllViewsInLayout();
		mLoadedViews.clear();
		// Negative positions are clamped to 0; the upper bound is applied below, once the adapter
		// count is known.
		mCurrentAdapterIndex = Math.max(0, position);
		mCurrentBufferIndex = 0;

		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// With mSideBuffer 0 or an empty adapter, no child is added, the buffer index stays 0 and
		// the scroll goes to 0.
		if (mSideBuffer > 0 && count > 0) {
			mCurrentAdapterIndex = Math.min(mCurrentAdapterIndex, count - 1);
			// The window is the current page plus one neighbour on each side, cut at the adapter
			// ends. Position 0 loads only 0 and 1, with buffer index 0.
			int first = Math.max(0, mCurrentAdapterIndex - 1);
			int last = Math.min(count - 1, mCurrentAdapterIndex + 1);

			// 不再用到的旧页面留作convertView
			List<View> recycled = new ArrayList<View>();
			for (int i = 0; i < kept.size(); i++) {
				int index = kept.keyAt(i);
				// Old views outside the new window are handed to getView as convertView, in
				// ascending key order.
				if (index < first || index > last) {
					recycled.add(kept.valueAt(i));
				}
			}
			for (int i = first; i <= last; i++) {
				View child = kept.get(i);
				if (child == null) {
					View convertView = recycled.isEmpty() ? null : recycled.remove(0);
					child = mAdapter.getView(i, convertView, this);
				}
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// The layout needs params, so a view returned without them gets MATCH_PARENT in
				// both directions.
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// addViewInLayout does not request a layout for each child; the single
				// requestLayout below covers the whole rebuild.
				addViewInLayout(child, -1, params, true);
				mLoadedViews.add(child);
			}
			// For example, position 5 gives first = 4 and buffer index 1; the last position p
			// gives first = p - 1 and index 1.
			mCurrentBufferIndex = mCurrentAdapterIndex - first;
		}
		requestLayout();
		invalidate();
		// Shows the current page at once. Before layout the width is 0, so onLayout aligns it
		// again when the size changes.
		scrollTo(mCurrentBufferIndex * getWidth(), 0);
	}

	private void notifySwitched() {
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrentAdapterIndex);
		}
	}

	/**
	 * 翻到下一页（自动播放）
	 */
	private void showNext() {
		// Auto play stops at the last adapter position and never wraps. When views are loaded,
		// mAdapter is set, so the getCount call is reached only then.
		if (mLoadedViews.isEmpty() || mDragging || mCurrentAdapterIndex >= mAdapter.getCount() - 1) {
			return;
		}
		snapToScreen(mCurrentBufferIndex + 1);
	}

	private void snapToDestination() {
		int width = getWidth();
		// Snaps to the nearest page. With width 720 and scrollX 1000, (1000 + 360) / 720 = 1.
		int whichScreen = width == 0 ? mCurrentBufferIndex : (getScrollX() + width / 2) / width;
		snapToScreen(whichScreen);
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to the loaded children, so a fling past the first or last loaded view settles on
		// it.
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int width = getWidth();
		if (width == 0) {
			// 还没有布局，直接切换
			finishSwitch();
			return;
		}
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Distance from the current scroll to the left edge of the target page; it is negative
		// when moving back.
		int delta = mNextScreen * width - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each step scrolls and posts another invalidate, which leads to the next computeScroll
		// until the Scroller is done.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			finishSwitch();
		}
	}

	/**
	 * 滚动结束：当前页变为mNextScreen
	 */
	private void finishSwitch() {
		// Adapter position of the target. For example, current 5 at buffer index 1 with target
		// index 2 gives 6.
		int position = mCurrentAdapterIndex + mNextScreen - mCurrentBufferIndex;
		mNextScreen = INVALID_SCREEN;
		// Snapping back to the same page only realigns the scroll; the buffer is not rebuilt and
		// the indicator is not told of a switch.
		if (position == mCurrentAdapterIndex) {
			scrollTo(mCurrentBufferIndex * getWidth(), 0);
			return;
		}
		resetBuffer(position);
		notifySwitched();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Every page is forced to the full width of the flow, since paging is done in whole
		// widths.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child's height comes from its own layout params, measured against the flow's
			// height spec minus the vertical padding.
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
					getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The flow is as tall as its tallest loaded page plus padding, within the limits of the
		// height spec.
		int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i starts at i * width, so page i fills the view exactly when scrollX is i *
			// width.
			int left = i * width;
			child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
		}
		// After a size change the scroll is realigned to the current page, but not while a snap or
		// a drag is moving it.
		if (changed && mScroller.isFinished() && !mDragging) {
			scrollTo(mCurrentBufferIndex * width, 0);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null && mSideBuffer > 0) {
			// 换算成在真实页中的偏移：第n页的起点是n*宽度
			int offset = (mCurrentAdapterIndex % mSideBuffer - mCurrentBufferIndex) * getWidth();
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 手指按下时暂停自动播放，抬起后重新计时
		int action = ev.getActionMasked();
		// dispatchTouchEvent sees every event, including those later intercepted, so pausing and
		// resuming happen here and not in onTouchEvent.
		if (action == MotionEvent.ACTION_DOWN) {
			removeCallbacks(mAutoFlowRunnable);
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mAutoFlow) {
			removeCallbacks(mAutoFlowRunnable);
			postDelayed(mAutoFlowRunnable, mTimeSpan);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				// A touch that lands while a snap is running is taken as a drag at once, so the
				// flow catches the moving page.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfNeeded(ev.getX());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
			default:
				break;
		}
		// Returning true takes the gesture from the child page, which then gets a cancel event.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					// 接住正在进行的滚动，松手时再吸附
					mScroller.abortAnimation();
					// Clearing the pending target stops computeScroll from finishing the old
					// switch while the finger is down; the release decides the page.
					mNextScreen = INVALID_SCREEN;
				}
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfNeeded(x);
				if (mDragging) {
					int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					// Scrolling is limited to the loaded pages, from 0 to the left edge of the
					// last child.
					int maxScrollX = (getChildCount() - 1) * getWidth();
					int scrollX = Math.max(0, Math.min(getScrollX() + deltaX, maxScrollX));
					scrollTo(scrollX, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					float velocityX = mVelocityTracker.getXVelocity();
					// A positive velocity means the finger moved right, which shows the previous
					// page; a fast leftward fling shows the next one.
					if (velocityX > mSnapVelocity) {
						snapToScreen(mCurrentBufferIndex - 1);
					} else if (velocityX < -mSnapVelocity) {
						snapToScreen(mCurrentBufferIndex + 1);
					} else {
						snapToDestination();
					}
				} else {
					// A touch without a drag still snaps, which realigns any offset left by an
					// aborted animation.
					snapToDestination();
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				snapToDestination();
				endDrag();
				break;
			default:
				break;
		}
		// Touches are consumed while any page is loaded, so the rest of the gesture keeps arriving
		// here.
		return true;
	}

	private void startDragIfNeeded(float x) {
		// A drag starts only after the finger moves more than the touch slop.
		if (!mDragging && Math.abs(x - mLastMotionX) > mTouchSlop) {
			mDragging = true;
			// Resetting the base here avoids a jump of the slop distance on the first scroll.
			mLastMotionX = x;
			if (getParent() != null) {
				// Stops a parent, such as a vertical scroll container, from taking over the
				// gesture once a horizontal drag has begun.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			// The tracker goes back to the system pool; the next gesture obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlow) {
			removeCallbacks(mAutoFlowRunnable);
			// Restarts auto play after a reattach, since onDetachedFromWindow removed the pending
			// callback.
			postDelayed(mAutoFlowRunnable, mTimeSpan);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching cancels auto play, so no page turn runs while the view is off the window.
		removeCallbacks(mAutoFlowRunnable);
		super.onDetachedFromWindow();
	}
}
