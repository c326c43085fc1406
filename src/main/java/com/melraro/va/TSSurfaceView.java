/*
 * SurfaceView form of TSRenderView. It takes its initial scale mode and video size from XML
 * attributes, then in onMeasure shrinks one side so the view keeps the video's aspect ratio when
 * the mode is 1 and both sizes are known. setVideoSize and setScallMode only store values, so
 * callers must call requestLayout() for them to affect layout.
 */
package com.melraro.va;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;

public class TSSurfaceView extends SurfaceView implements TSRenderView {

	public TSSurfaceView(Context context) {
		this(context, null);
	}

	public TSSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Any failure while reading the attributes falls back to mode 1 and leaves the video size at
	 * 0, which gives default measuring until setVideoSize; the finally block recycles the
	 * TypedArray on every path.
	 */
	public TSSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.TSRenderView);

			mScallMode = (byte) a.getInteger(R.styleable.TSRenderView_scallMode,
					1);

			mVideoWidth = a
					.getInteger(R.styleable.TSRenderView_video_width, 0);
			mVideoHeight = a.getInteger(
					R.styleable.TSRenderView_video_height, 0);

		} catch (NoClassDefFoundError e) {
			mScallMode = 1;
			e.printStackTrace();
		} catch (Exception e) {
			mScallMode = 1;
			e.printStackTrace();
		} finally {
			if (a != null)
				a.recycle();
		}
	}

	@Override
	public void setVideoSize(int videoWidth, int videoHeight) {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
	}

	// 1: keep the video aspect ratio, 2: fill the view
	private byte mScallMode;
	private int mVideoWidth;
	private int mVideoHeight;

	@Override
	public void setScallMode(byte mode) {
		mScallMode = mode;
	}

	@Override
	public byte getScallMode() {
		return mScallMode;
	}

	@Override
	public Surface getSurface() {
		return getHolder().getSurface();
	}

	/**
	 * The ratios show which side limits the fit: for a 1080x1920 view and 1920x1080 video, dh =
	 * 0.5625 and dw ≈ 1.78, so the height becomes 1080*1080/1920 = 607 by integer division, giving
	 * 1080x607.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int viewWidth = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int viewHeight = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		// A zero video side would divide by zero below; any mode other than 1, such as 2, keeps
		// the normal measuring and fills the view.
		if (videoWidth == 0 || videoHeight == 0
				|| mScallMode != 1) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (mScallMode == 1) {
			float dh = (float) videoHeight / viewHeight;
			float dw = (float) videoWidth / viewWidth;

			if (dw > dh) {
				viewHeight = videoHeight * viewWidth / videoWidth;
			} else {
				viewWidth = videoWidth * viewHeight / videoHeight;
			}
			// Required because super.onMeasure is not called on this branch.
			setMeasuredDimension(viewWidth, viewHeight);
		}

	}

}
