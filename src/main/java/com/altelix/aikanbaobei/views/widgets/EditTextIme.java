/*
 * EditText that gives up focus when the back key closes the soft keyboard. The back key still
 * reaches the IME, which hides itself; losing focus lets the screen react through its
 * OnFocusChangeListener (the moment reply bar hides itself then).
 */
package com.altelix.aikanbaobei.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 输入框：按返回键收起输入法时失去焦点
 */
public class EditTextIme extends EditText {

	public EditTextIme(Context context) {
		super(context);
	}

	public EditTextIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextIme(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
