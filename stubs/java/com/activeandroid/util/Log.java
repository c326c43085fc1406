/*
 * Stand-in for ActiveAndroid (not served by any registry): com.activeandroid.util.Log.
 * Forwards to android.util.Log. Only e(String, String) is called (ui/fragment/FindDetailFragment).
 */
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
