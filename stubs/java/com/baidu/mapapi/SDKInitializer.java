/*
 * Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry). There is no
 * native engine to start: it only remembers that the app initialized the map SDK, and with
 * which application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context appContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** True once initialize(Context) has been called. */
    public static boolean isInitialized() {
        return appContext != null;
    }
}
