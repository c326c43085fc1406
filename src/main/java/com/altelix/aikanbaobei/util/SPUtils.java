/*
 * Static get and put helpers over one private preferences file, "sp_data". A missing string reads
 * as null and a missing int as 0, so a stored 0 cannot be told apart from an absent key.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的本地键值保存
 */
public class SPUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously on the caller's thread, so the value is saved when the call
        // returns.
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }
}
