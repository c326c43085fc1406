/*
 * Input dialog for a secret: a message (setTitle takes any CharSequence, e.g. a SpannableString
 * with a highlighted part), a password field (hint from setHint) and 取消 / 确定 buttons. 确定
 * closes the dialog and passes the typed text to Dialogcallback.dialogdo(String); the caller
 * compares it (the user's password, an SMS code). dismiss is also open to the caller.
 */
package com.altelix.aikanbaobei.views.dialog;

import android.content.Context;
import android.text.InputType;

/**
 * 输入密码（验证码）对话框
 */
public class CustomEdtDialog extends CustomDialog {

	public CustomEdtDialog(Context context) {
		super(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/**
	 * 说明文字
	 */
	public void setTitle(CharSequence title) {
		titleText.setText(title);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
