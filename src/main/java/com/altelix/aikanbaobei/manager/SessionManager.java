/*
 * Reads and writes the server session id under one key in the default shared preferences;
 * getSession returns an empty string when nothing has been saved, and saveSession writes
 * synchronously with commit.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 服务器会话id（JSESSIONID）的保存
 */
public class SessionManager {

    public static String getSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("JSESSIONID", "");
    }

    public static void saveSession(Context context, String sessionId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("JSESSIONID", sessionId).commit();
    }
}
