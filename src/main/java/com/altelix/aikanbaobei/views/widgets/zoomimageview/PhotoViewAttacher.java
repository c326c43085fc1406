/*
 * Adds zooming to an ImageView: it becomes the view's OnTouchListener and sets its scale type to
 * MATRIX. The picture is first fitted and centred in the view (base matrix); double tap zooms in
 * to MID_SCALE around the tap point or back to fit, a pinch scales between MIN_SCALE and
 * MAX_SCALE around the fingers, and a drag moves a zoomed picture. The picture is kept against
 * the view's edges (centred when smaller than the view). Every change of the matrix is reported
 * to OnMatrixChangedListener with the picture's displayed rectangle, and a single tap on the
 * picture to OnPhotoTapListener as fractions (0..1) of its width and height. While the picture
 * is zoomed the parent (e.g. a ViewPager) may not take the touch; at fit size it may.
 */
package com.altelix.aikanbaobei.views.widgets.zoomimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给ImageView加上缩放、拖动
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

	/**
	 * 图片显示矩阵改变的回调
	 */
	public interface OnMatrixChangedListener {
		/**
		 * @param rect 图片当前的显示区域
		 */
		void onMatrixChanged(RectF rect);
	}

	/**
	 * 单击图片的回调
	 */
	public interface OnPhotoTapListener {
		/**
		 * @param view 图片view
		 * @param x    点击位置在图片宽度上的比例（0到1）
		 * @param y    点击位置在图片高度上的比例（0到1）
		 */
		void onPhotoTap(View view, float x, float y);
	}

	private static final String LOG_TAG = "PhotoViewAttacher";

	/**
	 * One logger shared by all attachers, forwarding to android.util.Log.
	 */
	private static final Logger LOG = new AndroidLogger();

	/**
	 * Levels are factors on the fitted size, read from mSuppMatrix; 1 is the picture as
	 * mBaseMatrix fits it, and pinching never goes below it.
	 */
	static final float MIN_SCALE = 1.0f;

	/**
	 * A double tap below this level zooms to it; at or above it, a double tap returns to
	 * MIN_SCALE.
	 */
	static final float MID_SCALE = 2.0f;

	static final float MAX_SCALE = 3.0f;

	private final ImageView mImageView;

	private final GestureDetector mScaleDragDetector;

	private final android.view.GestureDetector mTapDetector;

	/** 把图片适配到view中间 */
	private final Matrix mBaseMatrix = new Matrix();

	/** 用户的缩放和拖动 */
	private final Matrix mSuppMatrix = new Matrix();

	/**
	 * Result of getDrawMatrix, overwritten on each call.
	 */
	private final Matrix mDrawMatrix = new Matrix();

	/**
	 * Reused by getDisplayRect and passed to OnMatrixChangedListener, so its values change on the
	 * next update.
	 */
	private final RectF mDisplayRect = new RectF();

	private final float[] mMatrixValues = new float[9];

	private OnMatrixChangedListener mMatrixChangeListener;

	private OnPhotoTapListener mPhotoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		Context context = imageView.getContext();
		// Replaces any earlier touch listener; ImageView applies setImageMatrix only with the
		// MATRIX scale type.
		imageView.setOnTouchListener(this);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		mScaleDragDetector = new ScaleDragDetector(context);
		mScaleDragDetector.setOnGestureListener(this);

		mTapDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Confirmed only when no second tap follows, so a double tap never also reports a
				// photo tap.
				return onPhotoTap(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// At 1.5 this zooms to 2 (factor 1.33 around the tap); at 2, or at 3 after a
				// pinch, it goes back to 1.
				if (getScale() < MID_SCALE) {
					zoomTo(MID_SCALE, e.getX(), e.getY());
				} else {
					zoomTo(MIN_SCALE, e.getX(), e.getY());
				}
				return true;
			}
		});

		// 同一个PhotoView只由最后创建的attacher管理
		if (imageView instanceof PhotoView) {
			((PhotoView) imageView).setAttacher(this);
		}
		// With no size yet the base matrix stays identity; for a PhotoView, setFrame calls update
		// again once the view is sized.
		update();
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		mMatrixChangeListener = listener;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * 图片或view大小变了：重新适配，取消缩放
	 */
	void update() {
		// The fit is rebuilt before the user's zoom and pan are dropped, and only then is the
		// result shown and reported.
		updateBaseMatrix();
		mSuppMatrix.reset();
		setImageViewMatrix();
	}

	private void updateBaseMatrix() {
		Drawable drawable = mImageView.getDrawable();
		float viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		// No drawable, a drawable without size or an unsized view leaves the identity matrix.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| viewWidth <= 0 || viewHeight <= 0) {
			LOG.d(LOG_TAG, "no picture or view not laid out yet, base matrix left as identity");
			return;
		}
		RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		// CENTER uses the smaller ratio: a 400x200 picture in a 1000x1000 area scales by min(2.5,
		// 5) = 2.5 to 1000x500 and moves down 250.
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		// The user matrix applies after the fit, so its scale counts from fit size and its offsets
		// are view pixels.
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/**
	 * 图片当前的显示区域（view坐标），没有图片时为null
	 */
	private RectF getDisplayRect() {
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null) {
			return null;
		}
		mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * 当前缩放倍数（相对适配大小）
	 */
	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// MSCALE_X alone is enough because every postScale here uses one factor for both axes.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		// From 3 to 1 the factor is 1/3; the focus point stays in place until checkBounds shifts
		// the picture.
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		checkAndDisplayMatrix();
	}

	private void checkAndDisplayMatrix() {
		checkBounds();
		setImageViewMatrix();
	}

	/**
	 * 图片比view小时居中，比view大时不留空边
	 */
	private void checkBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();

		float deltaX;
		// With a 1000 wide area, an 800 wide picture at left 50 moves by (1000-800)/2-50 = 50 to
		// be centred. A 1200 wide one at left 30 moves by -30, and one ending at 950 moves by 50.
		// Height follows the same rules.
		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		} else {
			deltaX = 0;
		}

		float deltaY;
		if (rect.height() <= viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		} else {
			deltaY = 0;
		}
		// Only the user matrix takes the correction, so update's reset also drops it.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private void setImageViewMatrix() {
		mImageView.setImageMatrix(getDrawMatrix());
		if (mMatrixChangeListener != null) {
			RectF rect = getDisplayRect();
			if (rect != null) {
				mMatrixChangeListener.onMatrixChanged(rect);
			}
		}
	}

	private boolean onPhotoTap(float x, float y) {
		RectF rect = getDisplayRect();
		if (mPhotoTapListener == null || rect == null || !rect.contains(x, y)) {
			return false;
		}
		// With the picture at left 100 and 800 wide, a tap at x 500 gives (500-100)/800 = 0.5.
		mPhotoTapListener.onPhotoTap(mImageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Without a drawable the event is left unconsumed.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		// Set once per gesture at the first finger; the 0.01 margin absorbs float error after
		// zooming back to 1.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			// 放大时自己处理拖动，适配大小时让父容器（ViewPager）翻页
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE + 0.01f);
		}
		// Both detectors see every event, taps first; returning true keeps the whole gesture here.
		mTapDetector.onTouchEvent(ev);
		mScaleDragDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onScale(float scale, float focusX, float focusY) {
		float current = getScale();
		// At 2.5 a pinch factor of 1.5 would give 3.75, clamped to 3, so the applied factor is
		// 1.2.
		float target = Math.max(MIN_SCALE, Math.min(current * scale, MAX_SCALE));
		float factor = target / current;
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		checkAndDisplayMatrix();
		// During a pinch the parent may not intercept, even if the gesture began at fit size.
		if (mImageView.getParent() != null) {
			mImageView.getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public void onDrag(float distanceX, float distanceY) {
		// Centroid movement is ignored during a pinch.
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		// At fit size checkBounds re-centres the picture, so a drag there shows no movement.
		mSuppMatrix.postTranslate(distanceX, distanceY);
		checkAndDisplayMatrix();
	}

	@Override
	public void onFling(float velocityX, float velocityY, float x, float y) {
		// 不做惯性滑动，图片停在松手的位置
	}

	/**
	 * 识别双指缩放和单指拖动（含松手时的速度）
	 */
	private static class ScaleDragDetector implements GestureDetector {

		private final ScaleGestureDetector mScaleDetector;

		/**
		 * Pixels a finger must move, scaled for density, before movement counts as a drag.
		 */
		private final float mTouchSlop;

		private final float mMinimumVelocity;

		private OnGestureListener mListener;

		private VelocityTracker mVelocityTracker;

		private boolean mIsDragging;

		private float mLastTouchX;

		private float mLastTouchY;

		ScaleDragDetector(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			mTouchSlop = configuration.getScaledTouchSlop();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float scaleFactor = detector.getScaleFactor();
					// A bad factor is dropped; returning false lets ScaleGestureDetector keep
					// accumulating until an event is handled.
					if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor) || mListener == null) {
						return false;
					}
					mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			mScaleDetector.onTouchEvent(ev);

			// 用所有手指的中点（抬起的那根除外）作为拖动位置，手指数变化时位置不会跳
			int action = ev.getActionMasked();
			// The lifting finger is still in a POINTER_UP event, so its index is skipped.
			int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
			float sumX = 0;
			float sumY = 0;
			int count = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				if (i != skipIndex) {
					sumX += ev.getX(i);
					sumY += ev.getY(i);
					count++;
				}
			}
			// Fingers at x 100 and 300 give 200. When the second lifts, the centroid becomes 100
			// and is stored, so the next move measures from 100 with no jump.
			float x = count == 0 ? mLastTouchX : sumX / count;
			float y = count == 0 ? mLastTouchY : sumY / count;

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(ev);
					mLastTouchX = x;
					mLastTouchY = y;
					mIsDragging = false;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					mLastTouchX = x;
					mLastTouchY = y;
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = x - mLastTouchX;
					float dy = y - mLastTouchY;
					if (!mIsDragging) {
						// Until dragging starts, the stored point stays at the down point. With
						// slop 8, a move of (5,6) is 7.8 and not yet a drag, and the first drag
						// delta includes all the distance moved so far.
						mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
					}
					if (mIsDragging) {
						if (mListener != null) {
							mListener.onDrag(dx, dy);
						}
						mLastTouchX = x;
						mLastTouchY = y;
						if (mVelocityTracker != null) {
							mVelocityTracker.addMovement(ev);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mIsDragging && mVelocityTracker != null && mListener != null) {
						mVelocityTracker.addMovement(ev);
						// Units of 1000 give pixels per second; the faster axis must reach
						// mMinimumVelocity.
						mVelocityTracker.computeCurrentVelocity(1000);
						float velocityX = mVelocityTracker.getXVelocity();
						float velocityY = mVelocityTracker.getYVelocity();
						if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= mMinimumVelocity) {
							mListener.onFling(velocityX, velocityY, x, y);
						}
					}
					recycle();
					break;
				case MotionEvent.ACTION_CANCEL:
					recycle();
					break;
				default:
					break;
			}
			return true;
		}

		/**
		 * Returns the tracker to the platform pool; also run on ACTION_CANCEL.
		 */
		private void recycle() {
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mIsDragging = false;
		}
	}

	/**
	 * 用android.util.Log输出日志
	 */
	private static class AndroidLogger implements Logger {

		@Override
		public int d(String tag, String msg, Throwable tr) {
			// Each method forwards to android.util.Log and returns its result.
			return Log.d(tag, msg, tr);
		}

		@Override
		public int d(String tag, String msg) {
			return Log.d(tag, msg);
		}

		@Override
		public int e(String tag, String msg, Throwable tr) {
			return Log.e(tag, msg, tr);
		}

		@Override
		public int e(String tag, String msg) {
			return Log.e(tag, msg);
		}

		@Override
		public int i(String tag, String msg, Throwable tr) {
			return Log.i(tag, msg, tr);
		}

		@Override
		public int i(String tag, String msg) {
			return Log.i(tag, msg);
		}

		@Override
		public int v(String tag, String msg, Throwable tr) {
			return Log.v(tag, msg, tr);
		}

		@Override
		public int v(String tag, String msg) {
			return Log.v(tag, msg);
		}

		@Override
		public int w(String tag, String msg, Throwable tr) {
			return Log.w(tag, msg, tr);
		}

		@Override
		public int w(String tag, String msg) {
			return Log.w(tag, msg);
		}
	}
}
