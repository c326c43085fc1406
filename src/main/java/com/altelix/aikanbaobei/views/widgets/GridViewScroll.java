/*
 * GridView for use inside a ScrollView: it measures with an AT_MOST height as large as possible,
 * so it is as tall as all its rows and never scrolls by itself.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 可放在ScrollView里的GridView：显示全部行
 */
public class GridViewScroll extends GridView {

	public GridViewScroll(Context context) {
		super(context);
	}

	public GridViewScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
