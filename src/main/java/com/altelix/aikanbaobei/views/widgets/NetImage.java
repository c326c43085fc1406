/*
 * ImageView that loads its picture from a URL through the shared Universal Image Loader instance.
 * Images are cached in memory and on disc, and one stub square drawable is shown while loading,
 * for an empty URI, or on failure. setImageUrl passes the URL, this view, the options and a
 * listener to displayImage. The listener fades the bitmap in over 500 ms only the first time a
 * given URI finishes loading.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.altelix.aikanbaobei.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NetImage  extends ImageView
{

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	protected AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
	
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage( R.mipmap.icon_stub_square )
			.showImageForEmptyUri(R.mipmap.icon_stub_square)
			.showImageOnFail(R.mipmap.icon_stub_square)
			.cacheInMemory()
			.cacheOnDisc()
			.build();

	public NetImage( Context context )
	{
		this( context, null );
	}

	public NetImage( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}
	
	public NetImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setImageUrl(String imageUrl) {

		imageLoader.displayImage(imageUrl, this, options, animateFirstListener);
	}


	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Records each URI already faded in; entries are never removed, and each NetImage has its
		 * own listener, so a URI fades in once per view instance.
		 */
		List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap skips both the animation and the record, so a later successful load of
			// the same URI still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
}
