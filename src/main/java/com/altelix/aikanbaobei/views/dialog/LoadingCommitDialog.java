/*
 * "正在提交…" dialog with a spinner, shown while a request is running. Touching outside does not
 * close it; the back key cancels it, and then Dialogcallback.dialogdo() is called.
 */
package com.altelix.aikanbaobei.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.altelix.aikanbaobei.R;

/**
 * 提交中对话框
 */
public class LoadingCommitDialog {

	/**
	 * 用返回键取消时的回调
	 */
	public interface Dialogcallback {
		void dialogdo();
	}

	private final Dialog dialog;

	private Dialogcallback dialogcallback;

	public LoadingCommitDialog(Context context) {
		dialog = new Dialog(context, R.style.WidgetDialog);
		dialog.setContentView(R.layout.dialog_loading_commit);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (dialogcallback != null) {
					dialogcallback.dialogdo();
				}
			}
		});
	}

	public void setDialogCallback(Dialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
