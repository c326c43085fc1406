/*
 * Confirmation dialog with a message (setTitle) and 取消 / 确定 buttons. 确定 closes the dialog and
 * calls Dialogcallback.dialogdo(); 取消 only closes it. Used before deleting or quitting.
 */
package com.altelix.aikanbaobei.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;

/**
 * 删除（确认）对话框
 */
public class DeleteDialog {

	/**
	 * 点击确定的回调
	 */
	public interface Dialogcallback {
		void dialogdo();
	}

	private final Dialog dialog;

	private final TextView titleText;

	private Dialogcallback dialogcallback;

	public DeleteDialog(Context context) {
		dialog = new Dialog(context, R.style.WidgetDialog);
		dialog.setContentView(R.layout.dialog_delete);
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

	/**
	 * 提示文字
	 */
	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void show() {
		dialog.show();
	}
}
