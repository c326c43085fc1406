/*
 * LinearLayout whose height is fixed at 9/16 of its width (the 16:9 video area). The height spec
 * passed to LinearLayout is EXACTLY that height, so children laid out inside it see it too.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 16:9的LinearLayout（视频区域）
 */
public class RectangleLinearLayout extends LinearLayout {

	public RectangleLinearLayout(Context context) {
		super(context);
	}

	public RectangleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectangleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
