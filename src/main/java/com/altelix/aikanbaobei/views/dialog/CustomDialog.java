/*
 * Input dialog with a title, one text field (hint from setHint) and 取消 / 确定 buttons. 确定
 * closes the dialog and passes the typed text, untrimmed, to Dialogcallback.dialogdo(String);
 * the caller checks it. Used for the new family's name.
 */
package com.altelix.aikanbaobei.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;

/**
 * 输入对话框
 */
public class CustomDialog {

	/**
	 * 点击确定的回调，参数是输入的文字
	 */
	public interface Dialogcallback {
		void dialogdo(String string);
	}

	protected final Dialog dialog;

	protected final TextView titleText;

	protected final EditText editText;

	private Dialogcallback dialogcallback;

	public CustomDialog(Context context) {
		dialog = new Dialog(context, R.style.WidgetDialog);
		dialog.setContentView(R.layout.dialog_edit);
		titleText = (TextView) dialog.findViewById(R.id.dialog_title);
		editText = (EditText) dialog.findViewById(R.id.dialog_edit);

		dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (dialogcallback != null) {
					dialogcallback.dialogdo(editText.getText().toString());
				}
			}
		});
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * 输入框的提示文字
	 */
	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void show() {
		dialog.show();
	}
}
