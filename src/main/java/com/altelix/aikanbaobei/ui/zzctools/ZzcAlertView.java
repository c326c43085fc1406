/*
 * Static helpers for one-off user messages: a dialog with a fixed title and a single button whose
 * null listener just closes it, and a short toast.
 */
package com.altelix.aikanbaobei.ui.zzctools;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ZzcAlertView {
    public static void ShowMsg(String msg, Context context) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle("提示");
        dlg.setMessage(msg);
        dlg.setPositiveButton("取消", null);
        dlg.show();
    }

    public static void DisplayToast(String msg,Context context){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
