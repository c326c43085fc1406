/*
 * Notice dialog: the heading 提示, a message (setTitle) and one 确定 button, which closes the
 * dialog and calls Dialogcallback.dialogdo(). Shows a pushed message.
 */
package com.altelix.aikanbaobei.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;

/**
 * 提示对话框
 */
public class PromptDialog {

	/**
	 * 点击确定的回调
	 */
	public interface Dialogcallback {
		void dialogdo();
	}

	private final Dialog dialog;

	private final TextView titleText;

	private Dialogcallback dialogcallback;

	public PromptDialog(Context context) {
		dialog = new Dialog(context, R.style.WidgetDialog);
		dialog.setContentView(R.layout.dialog_prompt);
		titleText = (TextView) dialog.findViewById(R.id.dialog_title);

		dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (dialogcallback != null) {
					dialogcallback.dialogdo();
				}
			}
		});
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	/**
	 * 提示的内容
	 */
	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void show() {
		dialog.show();
	}
}
