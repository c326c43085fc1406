/*
 * ListView for use inside a list row or a ScrollView: like GridViewScroll it measures with an AT_MOST
 * height as large as possible, so it is as tall as all its rows (the comments under a wonderful moment).
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可放在列表条目里的ListView：显示全部行
 */
public class ListViewScroll extends ListView {

	public ListViewScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
