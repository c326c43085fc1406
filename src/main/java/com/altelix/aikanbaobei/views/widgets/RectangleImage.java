/*
 * NetImage whose height is 9/16 of its measured width, like RectangleLinearLayout, for the
 * full-width family cover photo.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 16:9的长方形图片（可加载网络图片）
 */
public class RectangleImage extends NetImage {

	public RectangleImage(Context context) {
		this(context, null);
	}

	public RectangleImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RectangleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width * 9 / 16);
	}
}
