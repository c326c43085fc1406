/*
 * NetImage drawn as a circle: the picture is first drawn by ImageView (scale type, padding,
 * image matrix) into an offscreen bitmap the size of the view, and that bitmap is painted through
 * a BitmapShader as a circle whose diameter is the shorter side. setImageUrl, setImageResource and
 * setImageURI all come from NetImage/ImageView.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * 圆形图片（可加载网络图片）
 */
public class CircleImage extends NetImage {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 离屏位图，尺寸变化时重建 */
	private Bitmap mBitmap;

	private Canvas mBitmapCanvas;

	public CircleImage(Context context) {
		this(context, null);
	}

	public CircleImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (getDrawable() == null || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mBitmapCanvas = new Canvas(mBitmap);
			mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		mBitmap.eraseColor(Color.TRANSPARENT);
		super.onDraw(mBitmapCanvas);

		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius, mPaint);
	}
}
