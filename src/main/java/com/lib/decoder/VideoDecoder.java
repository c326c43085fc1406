/*
 * A SurfaceView that feeds raw H.264 frames to a MediaCodec decoder that draws straight onto its
 * surface, and handles pinch and drag gestures that resize the view or move a GL viewport. The
 * surface callbacks set _bSFCreate and close the decoder, and InputData only decodes while that
 * flag is set. InputData waits for a frame flagged as a start frame before it creates a decoder
 * through StartDec, and at most 8 decoders may exist across all instances at once. The gesture
 * code in TouchListener writes the scale, offset and edge fields that onDrawVideo then passes to
 * glViewport.
 */
package com.lib.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.video.opengl.GLSurfaceView20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class VideoDecoder extends SurfaceView 
		implements SurfaceHolder.Callback, GLSurfaceView.Renderer{

	/**
	 * Count of live decoders shared by every instance. It is changed only while holding the
	 * VideoDecoder.class lock, and StartDec refuses to create a ninth decoder.
	 */
	static Integer s_nCount = 0;
	
	MediaCodec _dec = null;
	
	ByteBuffer[] _inputBuffers = null;
	ByteBuffer[] _outBuffers = null;
	MediaCodec.BufferInfo _outBufInfo = new MediaCodec.BufferInfo();
	
	SDecParam _decparam = new SDecParam();
	SFrameInfo _frameInfo = new SFrameInfo();
	/**
	 * Set when a frame with params[1] == 1 and params[2] == 0 arrives. Until then InputData drops
	 * frames, and it is cleared whenever the decoder is closed, so each new decoder starts from
	 * such a frame.
	 */
	boolean _bFindIFrame = false;
	/**
	 * True from surfaceCreated or surfaceChanged until surfaceDestroyed. InputData loops and
	 * decodes only while it is true.
	 */
	boolean _bSFCreate = false;
	
	//---------------------------------------------------------
	private float total;
	private SurfaceHolder mSurfaceHolder;
	private float minX;
	private float minY;
	private View zoomChild;
	/**
	 * Only printed in the zoom log and never changed here.
	 */
	private int LIMIT_MODE = -1;
	//--------------------------------------
	private int viewWidth = 0;
	/**
	 * Size of the view captured on the first surfaceChanged. The pinch code multiplies it by scale
	 * and the drag code uses it as the visible area.
	 */
	private int viewHeight = 0;
	private float beforeScale = 1.0f;
	/**
	 * Layout zoom factor, kept in [MIN_SCALE, MAX_SCALE] by onScale. beforeScale holds the value
	 * before the latest step so margins can be rescaled.
	 */
	private float scale = 1.0f;
	private float translationX = 0;
	private float translationY = 0;
	private float scaleOffsetX = 0;
	private float scaleOffsetY = 0;
	private GLSurfaceView20.OnZoomListener listener;
	//----------------------------------------
	int _nWidth;
	/**
	 * Frame size that the current decoder was built for. A start frame carrying another size
	 * closes the decoder so that it is rebuilt.
	 */
	int _nHeight;
	
	private boolean IS_TOP = false;
	private boolean IS_BOTTOM = false;
	private boolean IS_RIGHT = false;
	private boolean IS_LEFT = false;
	public int mScaleBitmapW;
	public int mScaleBitmapH;
	
	private boolean isLanscape = false;
	
	private int mScreenWidth;
	private int mScreenHeight;
	private GL10 mOpenglesAgent;
	public float mTargetW;
	public float mTargetH;
	public float mTargetY;
	public float mTargetX;
	public int mSrcBitmapH;
	public int mSrcBitmapW;
	public int mStartX;
	public int mStartY;
	/**
	 * Viewport zoom set by TouchListener in [1, 4]. At 1 the drag code does nothing and a finger
	 * lift resets the offsets.
	 */
	public float bitmapScale  = 1.0f;


	/**
	 * Bounds for the layout pinch in onScale, separate from TouchListener's own bounds of 1 to 4.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 2f;
	
	/**
	 * Registers this view for its own surface callbacks, which drive the decoder life cycle, and
	 * records the display size at construction time. Later code treats height and width as swapped
	 * in landscape.
	 */
	public VideoDecoder(Context context) {
		super(context);
		getHolder().addCallback(this); 
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
		mScreenWidth = wm.getDefaultDisplay().getWidth();   
		mScreenHeight = wm.getDefaultDisplay().getHeight(); 
		
	}
	
	
	/**
	 * Pinch handler for resizing the view layout. Example: scale 1.5 with factor 1.6 gives 2.4,
	 * which between clamps to 2.
	 */
	private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			beforeScale = scale;
			scale = between(scale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
			// In landscape, a scaled size smaller than the screen in either dimension leaves the
			// layout unchanged.
			if (isLanscape && (viewWidth*scale < mScreenHeight || viewHeight*scale < mScreenWidth)) {
			}else{
				Change_RawPicture_Size(VideoDecoder.this, (int)(viewWidth*scale), (int)(viewHeight*scale));
			}
			
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}
	});
	
	/**
	 * Writes the first three values, type, width and height, into static fields of SDecParam, so
	 * every instance shares them. pParam needs at least three entries, and the method always
	 * returns 0.
	 */
	public int SetDecParam(int[] pParam)
	{
		SDecParam.st_00_type = pParam[0];
		SDecParam.st_01_width = pParam[1];
		SDecParam.st_02_height = pParam[2];
		return 0;
	}
	
	/**
	 * Landscape sizes the view to the construction-time screen height by width. Portrait returns
	 * to the first surface size times the current scale. Both go through Change_RawPicture_Size,
	 * which applies the size only in some of its branches.
	 */
	protected void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLanscape = true;
			Change_RawPicture_Size(VideoDecoder.this, mScreenHeight, mScreenWidth);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			isLanscape = false;
			Change_RawPicture_Size(VideoDecoder.this, (int)(viewWidth*scale), (int)(viewHeight*scale));  
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Keeps the GL handle. onDrawVideo does nothing until this has run.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mOpenglesAgent = gl;
		
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
	}
	public void onDrawFrame(GL10 gl) {

	}
	
	/**
	 * Hands one encoded frame to the decoder. It returns 0 when the surface is gone, when no start
	 * frame has been seen yet, or when the frame was queued. It returns -1 when no decoder could
	 * be started, which also clears _bFindIFrame so the next start frame retries. The lock is
	 * taken inside the loop, so surface callbacks can run between retries.
	 */
	public int InputData(int[] pFrameInfo, byte[] pBuffer)
	{
		while(_bSFCreate)
		{
			synchronized (this) {
				if(!_bSFCreate)
					return 0;
				// pFrameInfo must hold at least as many values as _frameInfo.params. Index 9 and
				// index 10 are used as the frame width and height.
				System.arraycopy(pFrameInfo, 0, _frameInfo.params, 0, _frameInfo.params.length);	
				
				if(_frameInfo.params[1] == 1 && _frameInfo.params[2] == 0)
				{
					if( _nWidth != _frameInfo.params[9] ||  _nHeight != _frameInfo.params[10])
					{
						CloseDec();
						_nWidth = _frameInfo.params[9];
						_nHeight = _frameInfo.params[10];
					}				
					_bFindIFrame = true;
				}
				
				if(!_bFindIFrame)
					return 0;
				
				if(_dec == null)
				{
					if(StartDec() < 0)
					{
						_bFindIFrame = false;
						return -1;
					}
				}
				
				// Waits at most 5 microseconds for a free input buffer. A negative index goes to
				// the retry branch below.
				int index = _dec.dequeueInputBuffer(5);
				if(index >= 0)
				{
					int nDataLen = 0;
					nDataLen = pBuffer.length;
					if (index >= 0) 
					{
						ByteBuffer buffer = _inputBuffers[index];
						buffer.clear();
						buffer.put(pBuffer, 0, nDataLen);
						// Queued with presentation time 0 and no flags. The whole byte array is
						// taken as one access unit, so it must fit the codec's input buffer.
						_dec.queueInputBuffer(index, 0, nDataLen, 0, 0);
					}
					 
					releaseOutputBuffers();
				}  
				else
				{
					// no input buffer is free until the decoded pictures holding them are released
					releaseOutputBuffers();
					continue;
				}
			}
			// Reached only after a frame is queued, so each call queues at most one frame.
			break;
		}
		return 0;
	}

	// shows each decoded picture and gives its buffer back to the codec
	private void releaseOutputBuffers()
	{
		// Timeout 0 polls without waiting. Any negative result, including codec status codes, ends
		// the loop. Passing true to releaseOutputBuffer renders the frame onto the surface given
		// in configure.
		int index= _dec.dequeueOutputBuffer(_outBufInfo, 0);
		while (index >= 0)
		{
			_dec.releaseOutputBuffer(index, true);
			index= _dec.dequeueOutputBuffer(_outBufInfo, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            minX = 0;
            minY = 0;
        }
		return super.onTouchEvent(event);
	}
	/**
	 * Records the given size as target and source size, then sets the GL viewport from the offset
	 * and scaled size that TouchListener maintains. Before any zoom the scaled size is still 0.
	 */
	public void onDrawVideo(int viewWitdh,int viewHeight)
	{
		if(mOpenglesAgent != null)
		{
			mTargetX = 0;
			mTargetY = 0;
			mTargetW = viewWitdh;
			mTargetH = viewHeight;
			mSrcBitmapW = viewWitdh;
			mSrcBitmapH = viewHeight;
			mOpenglesAgent.glViewport(mStartX, mStartY, mScaleBitmapW, mScaleBitmapH);
		}
	}
	/**
	 * Returns the viewport to zoom 1 at the origin. TouchListener calls it when a gesture ends
	 * with bitmapScale at or below 1.
	 */
	public void resetScaleInfo() {
		bitmapScale = 1.0f;
		mStartY = 0;
		mStartX = 0;
	}
	private boolean isFirst = true;
	/**
	 * Only the first size is kept as the base for scaling. Every call closes the decoder under the
	 * lock, so the next InputData builds a new one on the current surface once a start frame
	 * arrives.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (isFirst) {
			viewWidth  = width;
			viewHeight = height;
			isFirst = false;
		}
		synchronized (this) {
			CloseDec();
			_bSFCreate = true;
			_bFindIFrame = false;
		}
		
	}

	/**
	 * Reserves a slot in s_nCount before creating anything. Each failure path gives the slot back,
	 * so the count matches live decoders. Return codes: -1 limit of 8 reached, -2 creation failed,
	 * -3 no surface, -4 configure rejected, 0 started. The buffer arrays are fetched only after
	 * start.
	 */
	int StartDec()
	{
		synchronized (VideoDecoder.class) {
			if(s_nCount >= 8)
				return -1;
			s_nCount++;
		}
		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", _nWidth, _nHeight);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		// The color format comes from an encoder's capability list. It is 0 when no matching
		// format is found.
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				getSupportColorFormat());
		String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

		try {
			_dec = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			_dec = null;
			e.printStackTrace();
		}
		
		if(_dec == null)
		{
			synchronized (VideoDecoder.class) {
				if(s_nCount > 0)
					s_nCount--;
			}
			return -2;
		}
			
		if(getHolder().getSurface() == null)
		{
			_dec.release();
			_dec = null;
			synchronized (VideoDecoder.class) {
				if(s_nCount > 0)
					s_nCount--;
			}	
			return -3;
		}
		
		try
		{
			_dec.configure(mediaFormat, getHolder().getSurface(), null, 0);
		} catch (IllegalStateException e) 
		{
			_dec.release();
			_dec = null;
			synchronized (VideoDecoder.class) {
				if(s_nCount > 0)
					s_nCount--;
			}
			e.printStackTrace();
			return -4;
		}
		
		_dec.start();
		_inputBuffers = _dec.getInputBuffers();
		_outBuffers = _dec.getOutputBuffers();
		_outBufInfo = new MediaCodec.BufferInfo();
		return 0;
	}
	
	/**
	 * Flush errors are only printed, so stop and release still run. Callers hold the instance
	 * lock, and the decoder count goes down once per decoder released.
	 */
	void CloseDec()
	{
		if(_dec != null)
		{
			try
			{
				_dec.flush();
			} catch (IllegalStateException e) 
			{
				e.printStackTrace();
			}
			
			_dec.stop();	
			_dec.release();
			_dec = null;
			_bFindIFrame = false;
			
			synchronized (VideoDecoder.class) 
			{
				if(s_nCount > 0)
					s_nCount--;
			}	
		}
	}
	
	public void surfaceCreated(SurfaceHolder sh) {
		synchronized (this) {
			_bSFCreate = true;
		}		
	}

	/**
	 * Clears the flag before closing, so a waiting InputData loop sees it and returns 0 instead of
	 * using the released codec.
	 */
	public void surfaceDestroyed(SurfaceHolder sh) {
		synchronized (this) {
			_bSFCreate = false;
			CloseDec();
			_bFindIFrame = false;
		}		
	}
	

	/**
	 * Clamps now into [lower, upper], for example between(2.4, 1, 2) = 2.
	 */
	private float between(float now , float lower , float upper){
		return Math.max(lower, Math.min(upper, now));
	}
	
	
	/**
	 * Sizes the view to Width by Height. Since scale stays in [1, 2], below 1.5 it rounds to 1 and
	 * the margins are reset. From 1.5 the view is applied only when minX and minY are both
	 * positive.
	 */
	private void Change_RawPicture_Size(SurfaceView mPlayerView, int Width, int Height){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Width, Height);
		if(Math.round(scale) == 1){
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
			mPlayerView.setLayoutParams(layoutParams);
		}else if(Math.round(scale) > 2){
			scale = 2;
		}else if(minX > 0 && minY > 0){
			// Rescales the stored offsets to the new zoom. Example: minX 160, beforeScale 1.6,
			// scale 1.8 gives a left margin of 180.
			int lfMargin = (int)(minX/beforeScale * scale);
			int tpMargin = (int)(minY/beforeScale * scale);  
			// Example: viewWidth 900 with a margin of 700 leaves 200, which is below 300, so the
			// margin becomes 300.
			if (viewWidth - lfMargin < viewWidth/3) {//限制两边滑动的边界，防止看不到图片的一侧边缘，最小值是可见最大位置的1/3.
				lfMargin = viewWidth/3;
			}
			if (viewHeight - tpMargin < viewHeight/3) {
				tpMargin = viewHeight/3;
			}
			layoutParams.leftMargin = -1*lfMargin;
			layoutParams.topMargin = -1*tpMargin;
			mPlayerView.setLayoutParams(layoutParams);
		}
		
	}


	/**
	 * Looks for the first encoder listing video/avc and returns its TI packed semi-planar format
	 * when that format is listed. It returns 0 if no such encoder exists or the format is absent.
	 * The other YUV420 formats are only printed and do not end the search.
	 */
	private int getSupportColorFormat() {
		int numCodecs = MediaCodecList.getCodecCount();
		MediaCodecInfo codecInfo = null;
		for (int i = 0; i < numCodecs && codecInfo == null; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) {
				continue;
			}
			boolean isFound = false;
			for (String type : info.getSupportedTypes()) {
				if (!isFound) {
					if (type.equals("video/avc")) {
						System.out.println("found");
						isFound = true;
					}
				}
			}
			if (!isFound) {
				continue;
			}
			codecInfo = info;
		}
		if (codecInfo == null) {
			return 0;
		}
		Log.d("video", "Found " + codecInfo.getName() + " supporting "
				+ "video/avc");

		int colorFormat = 0;
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo
				.getCapabilitiesForType("video/avc");
		System.out.println("length-" + capabilities.colorFormats.length + "=="
				+ Arrays.toString(capabilities.colorFormats));
		for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++) {
			int format = capabilities.colorFormats[i];
			switch (format) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // 19
				System.out.println("-");
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // 20
				System.out.println("-");
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
				System.out.println("-");
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // 39
				System.out.println("-");
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: // 2130706688
				colorFormat = format;
				System.out.println("-");
				break;
			default:
				Log.d("video", "Skipping unsupported color format " + format);
				break;
			}
		}
		Log.d("video", "Using color format " + colorFormat);
		return colorFormat;
	}
	/*手势放大缩小拖动类*/
	class TouchListener implements View.OnTouchListener{
		
		//存储图片的原始矩阵
		private Matrix matrix = new Matrix();
		//存储图片的变换矩阵
		private Matrix currentMatrix = new Matrix();
		//按下时的缩放比例
		private float prescale ;
		private int m_offset = 10 ;
		
		//两点的距离
		private float startDis;
		
		//两点的中点
		private PointF midPoint;
		
		//初始化一个状态值
		private int mode = 0;
		
		//拖动的手指
		private static final int DRAG = 1;
		
		//放大的手指
		private static final int ZOOM = 2;

		//两个触点的距离
        private float oldDist = 1;
		
		// 拖动点
		private PointF start = new PointF();
		private PointF startPoint = new PointF();
		private PointF mid = new PointF();
		
		PointF startOffset = new PointF();
		
		
		private static final int MIN_DISTANCE=0;
	    private static final float MIN_SPCE = 10f;

		private static final float MIN_SCALE = 1f;
		private static final float MAX_SCALE = 4f;
		
		
		/**
		 * State machine for the viewport gestures. Down starts DRAG, a second finger more than 10
		 * pixels away starts ZOOM, and any lift ends both. Moves update bitmapScale,
		 * mScaleBitmapW/H, mStartX/Y and the edge flags. The listener is told the current scale on
		 * down, up and every move. The method always consumes the event.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			/*处理多点触摸和拖拽等事件*/ 
			int actionCode = event.getAction() & MotionEvent.ACTION_MASK;  
			
			switch (actionCode) {
			//单点触摸
			case MotionEvent.ACTION_DOWN: 
		        mode = DRAG;
		        // The zoom is measured against the scale at the first finger down, and the offset
		        // against the start position saved here.
		        prescale = bitmapScale;
		        if (bitmapScale == 1.0f) {
		        	IS_TOP = false;
		        	IS_RIGHT = false;
				}
		        
		        startOffset.set(mStartX, mStartY);
		        start.set(event.getX(), event.getY());
		        if (listener != null) {
					listener.onScale(bitmapScale, v, event);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.onScale(bitmapScale, v, event);
				}
				mode = 0;
				if (bitmapScale <= 1) {
					resetScaleInfo();
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (listener != null) {
					listener.onScale(bitmapScale, v, event);
				}
				if (mode == DRAG) {//单点拖拽
					if (bitmapScale > 1.0f) {
						float dx=event.getX() - start.x;
			        	float dy = event.getY()-start.y;
			        	start.set(event.getX(), event.getY());
			        	mStartX+=dx;
			        	// Y is subtracted because touch y grows downward while the GL viewport
			        	// origin is at the bottom left.
			        	mStartY-=dy;
			        	
				         if(dx > 0){/*向右拖动*/
				        	 if (mScaleBitmapW < viewWidth) {
					        	 // When the zoomed picture is narrower than the view, the right
					        	 // edge is kept inside the view.
					        	 float moveBeforeMoveWidth = (mStartX+mTargetX+mScaleBitmapW);  //拖动变化的距离
									 if (viewWidth - moveBeforeMoveWidth < 0) {
										 mStartX = viewWidth  - (int)(mScaleBitmapW+mTargetX);
									}
				        	 }else{
				        		 int diff = mScaleBitmapW-viewWidth;//计算缩放部分的宽度   
				        		 
				        		  // viewWidth + diff equals mScaleBitmapW, so f < 0 means mStartX
				        		  // + mTargetX > 0. The left edge is pinned at -mTargetX. Example:
				        		  // target 0 and offset 20 becomes 0.
				        		  float f =  viewWidth+diff - (mStartX+mTargetX+mScaleBitmapW);
				        		 if (f < 0) {//恢复初始位置
				        			 mStartX = viewWidth+diff-(int)(mScaleBitmapW+mTargetX);    //限制拖动至原位
				        			 IS_LEFT = true;
								}else{
									IS_LEFT = false;
								}
				        	 }
					         
				         }else{
				        	 if (mScaleBitmapW < viewWidth) {/*图片宽度小于屏幕宽度*/
				        		 float moveMoveWidth = mTargetX -Math.abs(mStartX);  //拖动变化的距离
				        		 if (moveMoveWidth < 0){
				        			 mStartX=(int)-(mTargetX-0);
								}
				        	 }else{
				        		 /*图片宽度大于屏幕宽度*/
				        		 int diff = mScaleBitmapW-viewWidth;
				        	
				        		 // Example: scaled width 1800, view 1000, diff 800, target 0. An
				        		 // offset of -850 is pinned to -800 and IS_RIGHT is set.
				        		 float moveMoveWidth = (mTargetX+diff) - Math.abs(mStartX);
				        		 if (moveMoveWidth < 0){
				        			 IS_RIGHT = true;
				        		 }else{
				        			 IS_RIGHT = false;
				        		 }
				        		 if (moveMoveWidth < 0){
				        			 mStartX = (int)-(((mTargetX+diff)));
								}
				        	 }
				         }
				         if(dy > 0){
				        	 if (mScaleBitmapH < viewHeight) {
				        		 
				        		 float moveBottomMoveWidth = mTargetY -Math.abs(mStartY);  //拖动变化的距离
				        		 if (moveBottomMoveWidth < 0){
				        			 mStartY=(int)-(mTargetY-0);
								}
				        	 }else{
				        		 int diff = mScaleBitmapH-viewHeight;
				        		 // A downward drag is stopped when the offset passes -(mTargetY +
				        		 // diff), which marks the top edge.
				        		 float moveBottomMoveWidth = (mTargetY+diff) - Math.abs(mStartY);
				        		 if (moveBottomMoveWidth < 0){
				        			 IS_TOP = true;
				        		 }else{
				        			 IS_TOP = false;
				        		 }
				        		 if (moveBottomMoveWidth < 0){
				        			 mStartY=(int)-(mTargetY+diff);
								}
				        	 }
				         }else{
			        		 if (mScaleBitmapH < viewHeight) {
				        		 float live = viewHeight - (mStartY+mTargetY + mScaleBitmapH);
						        	if (live < 0) {
					        			mStartY = viewHeight - (int)(mTargetY +mScaleBitmapH);
									}
				        	 	}else{
				        	 		int diff = mScaleBitmapH-viewHeight;
				        	 		Log.i("Drag-->Up", "mTargetY="+mTargetY);
				        	 		// This reduces to mStartY + mTargetY > 0, so the bottom edge
				        	 		// is pinned at -mTargetY. live3 then records whether the
				        	 		// offset is still at that edge.
				        	 		float live2 = viewHeight+diff - (mTargetY+mStartY+mScaleBitmapH);
				        	 		if (live2 < 0) {
				        	 			mStartY = viewHeight + diff - (int)(mTargetY+mScaleBitmapH);
									}
				        	 		//判断图片是否已经拖到底边
				        	 		float live3 = viewHeight+diff - (mTargetY+mStartY+mScaleBitmapH);
				        	 		if (live3 < 0) {
				        	 			IS_BOTTOM = true;
									}else{
										IS_BOTTOM = false;
									}
				        	 	}
				         }
	        	  }
		       }else if (mode == ZOOM) {//缩放
		    	   float newDist = spacing(event);
		    		if (newDist > MIN_SPCE) {
		                // Example: the fingers move apart from 200 to 300 pixels with prescale
		                // 1.2, giving 1.8. Results are clamped to 1 to 4.
		                float scaleValue = newDist / oldDist * prescale;
		                if (scaleValue >= MAX_SCALE) {
		                	scaleValue = MAX_SCALE;
		                }
		                if (scaleValue <= MIN_SCALE) {
		                	scaleValue = MIN_SCALE;
						}
		                bitmapScale = scaleValue;
		                if (listener != null) {
							listener.onScale(bitmapScale, v, event);
						}
		                mScaleBitmapW = (int)(bitmapScale*viewWidth);
		                mScaleBitmapH = (int)(bitmapScale*viewHeight);
		                
		                //--------------------------
		            	float dx = (scaleValue-prescale)*mSrcBitmapW/2;
		            	float dy = (scaleValue-prescale)*mSrcBitmapH/2;

		            	
		            	if (bitmapScale != 1.0f) {
		            		//检测zoom后纵向是否已越过边界
		    	        	float rightXLive = mScaleBitmapH - viewHeight - Math.abs(startOffset.y-dy);
		    	        	if (rightXLive < 0) {
		    	        		IS_TOP = true;
							}
		    	        	
		    	        	//检测zoom后横向是否已越过边界
		    	        	float rightYLive = mScaleBitmapW - viewWidth - Math.abs(startOffset.x-dx);
		    	        	if (rightYLive < 0) {
		    	        		IS_RIGHT = true;
							}
		            	}
		        	  //--------------------------
		            	Log.i("OpenglesRender", "startOffset.x - dtX="+(startOffset.x - dx)+"mScaleBitmapW - viewWidth="+
		            			(mScaleBitmapW - viewWidth));
			            
			            Log.i("OpenglesRender", "ZOOM:ZOOMMODE="+LIMIT_MODE
			            		+"dtX="+dx+",dtY="+dy+",preScale="+prescale+",scale="+scaleValue+",mSrcBitmapW="+mSrcBitmapW);
			            Log.i("OpenglesRender", "ZOOM:LIMIT"+"isLEFT="+IS_LEFT+"isRight="+IS_RIGHT+"isTOP="+IS_TOP+"isBOTTOM="+IS_BOTTOM);
			            
			            if (IS_TOP) {                           
			            	mStartY = -(mScaleBitmapH-viewHeight);
							}else{                                      
								// Only offsets that are already zero or negative follow the zoom,
								// measured from the offset saved at finger down.
								if (mStartY <= 0) {
								   mStartY =  (int)(startOffset.y - dy);
								} 
			            }     
			           
		               if (IS_RIGHT) {                             
		            	   mStartX = -(mScaleBitmapW-viewWidth);
		               }else{                                      
							if (mStartX <= 0) {
								mStartX = (int)(startOffset.x-dx);
							}
						
		               }                                            
				    }
				}
				break;
			//多点触摸
			case MotionEvent.ACTION_POINTER_DOWN:
				// Fingers closer than MIN_SPCE do not start a zoom, and the gesture stays in DRAG.
				oldDist = spacing(event);
				if (oldDist > MIN_SPCE) {
					midPoint(mid, event);
					mode = ZOOM;
	
				}
				
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting either finger ends the gesture, so the remaining finger does not drag
				// until a new down.
				mode = 0;
				if (bitmapScale <= 1) {
					resetScaleInfo();
				}
				break;

			default:
				break;
			}
			return true;
			
		}
		
		/**
		 * Distance between the first two pointers. It needs at least two pointers, which holds in
		 * POINTER_DOWN and in ZOOM mode.
		 */
		public float spacing(MotionEvent event){
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
		/**
		 * Stores the average of the first two pointer positions in point, reusing the caller's
		 * object.
		 */
		public void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	
}
