/*
 * Stores the signed-in user's fields in the private preferences file named by PREFS and rebuilds a
 * User from them on each getUser call. Every read falls back to an empty string for a missing key,
 * so a fresh install yields a User whose fields are all empty strings.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.altelix.aikanbaobei.models.User;

/**
 * 当前登录用户（账号、md5密码、推送id）的本地保存
 */
public class UserManager {

    private static final String PREFS = "user";

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so callers from any activity or service reach the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static User getUser(Context context) {
        SharedPreferences sp = prefs(context);
        User user = new User();
        user.userId = sp.getString("userId", "");
        user.name = sp.getString("name", "");
        user.password = sp.getString("password", "");
        user.channelId = sp.getString("channelId", "");
        user.baiduPushUserId = sp.getString("baiduPushUserId", "");
        return user;
    }

    public static String getUserId(Context context) {
        return prefs(context).getString("userId", "");
    }

    /**
     * Writes the three keys in one commit; channelId and baiduPushUserId are left as they were.
     */
    public static void save(Context context, String userId, String name, String password) {
        prefs(context).edit().putString("userId", userId).putString("name", name)
                .putString("password", password).commit();
    }

    public static void saveUserId(Context context, String userId) {
        prefs(context).edit().putString("userId", userId).commit();
    }

    public static void saveUserPassword(Context context, String password) {
        prefs(context).edit().putString("password", password).commit();
    }
}
