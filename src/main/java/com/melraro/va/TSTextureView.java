/*
 * TextureView form of TSRenderView, with the same attribute reading and aspect-ratio measuring as
 * the surface form. Its Surface comes only from the inner SurfaceTextureListenerAdapter, which
 * creates mSurface when the texture becomes available and releases it when the texture is
 * destroyed. setSurfaceTextureListener accepts only that adapter or its subclasses, so getSurface
 * is null until the first availability and again after destruction, and getHolder is null on every
 * call.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.melraro.android.mymodule.app2.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TSTextureView extends TextureView implements TSRenderView{

	public TSTextureView(Context context) {
		this(context,null);
	}

	public TSTextureView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	/**
	 * Failure while reading attributes falls back to mode 1 with video size 0, as in the surface
	 * form.
	 */
	public TSTextureView(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,R.styleable.TSRenderView);
			mScallMode = (byte)a.getInteger(R.styleable.TSRenderView_scallMode, 1);
			mVideoWidth = a.getInteger(R.styleable.TSRenderView_video_width, 0);
			mVideoHeight = a.getInteger(R.styleable.TSRenderView_video_height, 0);
		} catch (NoClassDefFoundError e) {
			mScallMode = 1;
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
			mScallMode = 1;
		}finally{
			if(a!=null)
				a.recycle();
		}
		
		
	}
	/**
	 * No SurfaceHolder exists for a TextureView, so callers must use getSurface instead.
	 */
	@Override
	public SurfaceHolder getHolder() {
		//not supported
		return null;
	}
	
	@Override
    public void setVideoSize(int videoWidth,int videoHeight){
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
	
	/**
	 * Written only by the listener adapter and read by getSurface, so it tracks the texture's
	 * lifetime.
	 */
	private Surface mSurface;
    /**
     * Being an inner class, it writes the enclosing view's mSurface; a subclass that overrides
     * onSurfaceTextureAvailable or onSurfaceTextureDestroyed without calling super leaves
     * getSurface out of date.
     */
    public class SurfaceTextureListenerAdapter implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			// Each availability wraps the view's current SurfaceTexture in a new Surface.
			mSurface = new Surface(TSTextureView.this.getSurfaceTexture());
			
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			
			
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Releases the wrapper and clears the field, so getSurface returns null after
			// destruction instead of a dead Surface.
			if (mSurface != null) {
				mSurface.release();
			}
			mSurface = null;
			// true: the view releases the SurfaceTexture itself
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
			
		}
	}
    
    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener){
    	// Any other listener, including null (instanceof is false for null), is rejected with
    	// IllegalArgumentException.
    	if((listener instanceof SurfaceTextureListenerAdapter)==false){
    		throw new IllegalArgumentException("you should use SurfaceTextureListenerAdapter instead of SurfaceTextureListener.");
    	}
    	super.setSurfaceTextureListener(listener);
    }
	@Override
	public Surface getSurface() {
		return mSurface;
	}
	
	
	/**
	 * Same fitting rule as the surface form: for a 1080x1080 view and 640x480 video, dw ≈ 0.593
	 * exceeds dh ≈ 0.444, so the height becomes 480*1080/640 = 810, giving 1080x810.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int viewWidth = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int viewHeight = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		// Guards the divisions below against a zero video side and leaves modes other than 1 to
		// the default measure.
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
			setMeasuredDimension(viewWidth, viewHeight);
		}

	}
	
	
}
