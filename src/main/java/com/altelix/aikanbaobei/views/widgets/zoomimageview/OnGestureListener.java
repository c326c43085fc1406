/*
 * Callbacks a GestureDetector delivers to the listener set through setOnGestureListener. onScale
 * gives a scale factor around a focus point, onDrag gives distances moved, and onFling gives
 * velocities followed by a position.
 */
package com.altelix.aikanbaobei.views.widgets.zoomimageview;

public interface OnGestureListener 
{
	/**
	 * A callback fired when the user scales using a pinching gesture.
	 * 
	 * @param scale       % change in scale - 1 means no change, 1.1 means an increase of 10% etc.
	 * @param focusX      horizontal focus point of the gesture
	 * @param focusY      vertical focus point of the gesture
	 */
	public void onScale(float scale, float focusX, float focusY);

	/**
	 * A callback fired when the user is dragging a finger across the screen.
	 * 
	 * @param distanceX   Distance the user has dragged along the horizontal axis.
	 * @param distanceY   Distance the user has dragged along the vertical axis.
	 */
	public void onDrag(float distanceX, float distanceY);

	/**
	 * A callback fired when the user is flinging.
	 */
	public void onFling(float velocityX, float velocityY, float x, float y);
}
