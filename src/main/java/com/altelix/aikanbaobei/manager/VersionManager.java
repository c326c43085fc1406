/*
 * Shows a dialog announcing a new version; the positive button opens the given url with an
 * ACTION_VIEW intent, and the negative button only dismisses the dialog.
 */
package com.altelix.aikanbaobei.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.altelix.aikanbaobei.R;

/**
 * 新版本提示
 */
public class VersionManager {

    /**
     * 提示有新版本，确定后用浏览器下载安装包
     */
    public static void showNoticeDialog(final Context context, final String url) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.version_update_title)
                .setMessage(R.string.version_update_message)
                .setPositiveButton(R.string.version_update_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is expected to be an activity, which the dialog itself also
                        // needs in order to show.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(R.string.version_update_later, null)
                .show();
    }
}
