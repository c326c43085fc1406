/*
 * ListView with a pull-to-refresh header and a load-more footer. Pulling down at the top opens
 * the header; released past its full height it calls IXListViewListener.onRefresh and stays open
 * until stopRefresh. Pulling up at the bottom lifts the footer; released past the pull distance,
 * or on a tap on the footer, it calls onLoadMore until stopLoadMore. Header and footer are not
 * selectable list items, so they never reach an OnItemClickListener, but they do count in the
 * list's positions (the header is position 0).
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 */
public class XListView extends ListView {

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called when a released pull has opened the header past its content height.
		 */
		void onRefresh();

		void onLoadMore();
	}

	/** 手指移动距离与头部/底部伸出距离之比 */
	private static final float OFFSET_RADIO = 1.8f;

	private static final int SCROLL_DURATION = 400;

	/**
	 * mScrollBack values telling computeScroll whether the shared Scroller drives the header
	 * height or the footer margin.
	 */
	private static final int SCROLL_BACK_HEADER = 0;

	private static final int SCROLL_BACK_FOOTER = 1;

	private IXListViewListener mListViewListener;

	private final Scroller mScroller;

	/**
	 * Set just before each snap-back animation starts and read by computeScroll.
	 */
	private int mScrollBack;

	/**
	 * -1 means no gesture is in progress; the next touch event sets the baseline, and release sets
	 * it back to -1.
	 */
	private float mLastY = -1;

	// 头部
	private final LinearLayout mHeaderView;

	private final View mHeaderContent;

	private final TextView mHeaderHint;

	private final TextView mHeaderTime;

	/** 头部内容高度，下拉超过它松手就刷新 */
	private final int mHeaderContentHeight;

	private boolean mEnablePullRefresh = true;

	private boolean mPullRefreshing = false;

	// 底部
	private final View mFooterView;

	private final View mFooterContent;

	private final TextView mFooterHint;

	/** 上拉超过这个距离松手就加载更多 */
	private final int mFooterPullDelta;

	/**
	 * Off by default, so the footer content stays hidden until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;

	private boolean mPullLoading = false;

	/**
	 * Ensures the footer is added only once across repeated setAdapter calls.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		// Passes the platform list style so the list looks like a normal ListView.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		// The header starts at height 0, which hides it; pulling and snapping then change only
		// this layout height.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderContentHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// Passing false makes the header non-selectable, but it still takes list position 0.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterPullDelta = getResources().getDimensionPixelSize(R.dimen.xlistview_footer_pull_delta);
		// The footer stays in the list, but its content is hidden until pull-to-load is enabled.
		mFooterContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，且在setAdapter之前
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter, so the ListView wraps the adapter together with the
			// footer.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE leaves the header content in the layout but hides its hint and time; the flag
		// alone stops pulling from opening the header.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 是否可以上拉（或点击底部）加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			// A tap on the footer goes through startLoadMore, whose guards also block a second
			// load while one is running.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
			// Removing the listener leaves the view clickable, so clickable is switched off
			// explicitly.
			mFooterView.setClickable(false);
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running; otherwise it restores the hint and animates
		// the header closed.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			resetHeaderHeight();
		}
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// Only the state and hint are reset; the footer margin was already animated back when
			// the finger lifted.
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/**
	 * 上次刷新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Stops a second load from a tap or a pull while one is running or after loading has been
		// disabled.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText(R.string.xlistview_footer_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
		// A push upward can make the sum negative, so the height is held at 0.
		params.height = Math.max(0, height);
		mHeaderView.setLayoutParams(params);
	}

	private void updateHeaderHeight(float delta) {
		// The delta is cut to an int before it is added, so moves smaller than 1 px leave the
		// height unchanged.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// The hint says 'ready' once the header is taller than its content, the same test used
			// on release to start a refresh.
			mHeaderHint.setText(getHeaderVisibleHeight() > mHeaderContentHeight
					? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
		// Keeps the list scrolled to its top while the header grows, so the growth shows instead
		// of the list scrolling.
		setSelection(0);
	}

	/**
	 * 头部回弹：刷新中停在内容高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// Nothing to do when closed. During a refresh, a header no taller than its content stays
		// where it is; for example, 40 of 60 stays at 40.
		if (height == 0 || (mPullRefreshing && height <= mHeaderContentHeight)) {
			return;
		}
		// For example, a height of 150 during a refresh with content 60 animates from 150 to 60;
		// otherwise it animates to 0.
		int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
		mScrollBack = SCROLL_BACK_HEADER;
		// The Scroller's y value stands for the height, from the current height to finalHeight.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		// The bottom margin raises the footer content; negative values are held at 0.
		params.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(params);
	}

	private void updateFooterHeight(float delta) {
		setFooterBottomMargin(getFooterBottomMargin() + (int) delta);
		if (mEnablePullLoad && !mPullLoading) {
			mFooterHint.setText(getFooterBottomMargin() > mFooterPullDelta
					? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		}
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		if (margin > 0) {
			mScrollBack = SCROLL_BACK_FOOTER;
			// Animates the margin from its current value down to 0.
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	private boolean isAtBottom() {
		// Counts include the header and footer, so this is true only when the footer row is
		// visible.
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// If no DOWN reached this list, the first event sets the baseline, so its delta is 0.
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Screen coordinates are used, so the delta does not change as the list moves
				// under the finger.
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// The header is changed only at the top and when not loading; once it is open,
				// upward moves shrink it. The footer rules mirror this at the bottom with the
				// opposite direction.
				if (mEnablePullRefresh && !mPullLoading && getFirstVisiblePosition() == 0
						&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
					// 在顶部下拉：伸出头部
					updateHeaderHeight(deltaY / OFFSET_RADIO);
				} else if (mEnablePullLoad && !mPullRefreshing && isAtBottom()
						&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
					// 在底部上拉：抬起底部
					updateFooterHeight(-deltaY / OFFSET_RADIO);
				}
				break;
			// Every action except DOWN and MOVE lands here, including pointer up and cancel.
			default:
				// 抬起或取消
				mLastY = -1;
				if (getFirstVisiblePosition() == 0) {
					// A refresh starts only when the header was released taller than its content
					// and no refresh is running.
					if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderContentHeight) {
						startRefresh();
					}
					// Runs after startRefresh, so a header that just started refreshing settles at
					// its content height instead of closing.
					resetHeaderHeight();
				}
				if (isAtBottom()) {
					// A load starts only when the footer was released more than mFooterPullDelta
					// above its rest position.
					if (mEnablePullLoad && getFooterBottomMargin() > mFooterPullDelta) {
						startLoadMore();
					}
					resetFooterHeight();
				}
				break;
		}
		// The list still gets every event, so normal scrolling and flinging go on around the
		// header and footer handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Each frame applies the Scroller's y to whichever part mScrollBack names, then posts
		// another frame until the animation is done.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLL_BACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		// Runs in every case, so the list's own scrolling animation keeps working.
		super.computeScroll();
	}
}
