/*
 * Instance wrapper over the "push_setting" preferences file for on/off switches. A key that was
 * never saved reads as true, so every reminder starts enabled.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送提醒开关的本地保存，键为推送类型 1:精彩时间 2:校园通知 3:校园风采，默认打开
 */
public class SharePreferenceUtil {

    private final SharedPreferences sp;

    public SharePreferenceUtil(Context context) {
        sp = context.getSharedPreferences("push_setting", Context.MODE_PRIVATE);
    }

    public void saveSharedPreferences(String key, boolean value) {
        // commit writes synchronously, and its success result is discarded.
        sp.edit().putBoolean(key, value).commit();
    }

    public boolean loadBooleanSharedPreference(String key) {
        return sp.getBoolean(key, true);
    }
}
