/*
 * ImageView that can be zoomed: double tap, pinch and drag, handled by a PhotoViewAttacher made
 * in the constructor. When the picture or the view's size changes, the attacher that currently
 * serves this view (the last one made for it) fits the new picture again.
 */
package com.altelix.aikanbaobei.views.widgets.zoomimageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放的图片（大图浏览）
 */
public class PhotoView extends ImageView {

	/** 当前管理这个view的attacher，由PhotoViewAttacher的构造方法设置 */
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new PhotoViewAttacher(this);
	}

	void setAttacher(PhotoViewAttacher attacher) {
		mAttacher = attacher;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		update();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		update();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		update();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			update();
		}
		return changed;
	}

	private void update() {
		// ImageView的构造方法里可能已经设置图片，这时还没有attacher
		if (mAttacher != null) {
			mAttacher.update();
		}
	}
}
