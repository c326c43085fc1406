/*
 * Contract for a touch detector used in zooming: onTouchEvent consumes motion events, isScaling
 * reports a pinch in progress, and recognised gestures go to the registered OnGestureListener.
 */
package com.altelix.aikanbaobei.views.widgets.zoomimageview;

import android.view.MotionEvent;

/**
 * Detects various touch events used in zooming. 
 */
public interface GestureDetector 
{
	/**
	 * Sets a listener to some events detected by this GestureDetector. 
	 */
	public void setOnGestureListener(OnGestureListener listener);

	/**
	 * Tells if this GestureDetector is currently in the middle of a scaling gesture. Can be used to help prevent unintentional drags.
	 */
	public boolean isScaling();

	public boolean onTouchEvent(MotionEvent ev);
}
