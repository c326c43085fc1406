/*
 * Two thin helpers around the app's push setup: one reads an application meta-data string from the
 * manifest, and the other stops the push service's work for the app.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.android.pushservice.PushManager;

public class BaiduPushUtils {

    /**
     * 读取manifest中application的meta-data（如推送的api_key），没有时返回null
     */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all leaves metaData null, which is returned as null
            // just like a missing key.
            return ai.metaData == null ? null : ai.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 解除推送绑定
     */
    public static void unBindForApp(Context context) {
        // Passes the application context, which outlives any single screen.
        PushManager.stopWork(context.getApplicationContext());
    }
}
