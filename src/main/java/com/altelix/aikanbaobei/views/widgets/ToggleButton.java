/*
 * Switch-style toggle drawn by the view itself: a rounded track (on or off colour) with a round
 * white spot at the right (on) or left (off) end. A click flips the state and reports it to
 * OnToggleChanged; setToggleOn and setToggleOff only set the state, without reporting it.
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.altelix.aikanbaobei.R;

/**
 * 开关按钮
 */
public class ToggleButton extends View {

	/**
	 * 开关状态改变（用户点击）的回调
	 */
	public interface OnToggleChanged {
		/**
		 * Called with the new state after a click has flipped it; setToggleOn and setToggleOff do
		 * not call it.
		 */
		void onToggle(boolean on);
	}

	/**
	 * Starts off; only setToggleOn, setToggleOff and performClick change it.
	 */
	private boolean toggleOn = false;

	private OnToggleChanged listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF rect = new RectF();

	private int onColor;

	private int offColor;

	private int spotColor;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onColor = getResources().getColor(R.color.toggle_on);
		offColor = getResources().getColor(R.color.toggle_off);
		spotColor = getResources().getColor(R.color.toggle_spot);
		// Without this, taps would not reach performClick, so the switch would never flip on a
		// touch.
		setClickable(true);
	}

	public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
		this.listener = onToggleChanged;
	}

	/**
	 * 设为开（不回调）
	 */
	public void setToggleOn() {
		toggleOn = true;
		invalidate();
	}

	/**
	 * 设为关（不回调）
	 */
	public void setToggleOff() {
		toggleOn = false;
		invalidate();
	}

	@Override
	public boolean performClick() {
		// The state is flipped before the listener runs, so the listener receives the new value;
		// super.performClick then still fires any OnClickListener.
		toggleOn = !toggleOn;
		invalidate();
		if (listener != null) {
			listener.onToggle(toggleOn);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The dimension resources give the preferred size. resolveSize lets an EXACTLY spec
		// override it and an AT_MOST spec cap it.
		int width = resolveSize(getResources().getDimensionPixelSize(R.dimen.toggle_width), widthMeasureSpec);
		int height = resolveSize(getResources().getDimensionPixelSize(R.dimen.toggle_height), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn when the padding leaves no room, which also avoids a negative radius.
		if (width <= 0 || height <= 0) {
			return;
		}
		float left = getPaddingLeft();
		float top = getPaddingTop();
		// Half the inner height, so both ends of the track are semicircles and the spot fits
		// inside them.
		float radius = height / 2f;

		// 底
		paint.setColor(toggleOn ? onColor : offColor);
		rect.set(left, top, left + width, top + height);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// 圆形滑块：开在右，关在左
		float spotRadius = radius * 0.85f;
		// The spot's centre sits one radius in from the chosen end. With height 30, the radius is
		// 15 and the spot radius 12.75, leaving a 2.25 px rim.
		float cx = toggleOn ? left + width - radius : left + radius;
		paint.setColor(spotColor);
		canvas.drawCircle(cx, top + radius, spotRadius, paint);
	}
}
