/*
 * NetImage whose height always equals its measured width, for square photo tiles in grids.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 正方形图片（高等于宽，可加载网络图片）
 */
public class SquareImage extends NetImage {

	public SquareImage(Context context) {
		this(context, null);
	}

	public SquareImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquareImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
