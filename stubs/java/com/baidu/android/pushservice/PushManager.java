/*
 * Stand-in for the Baidu push SDK's PushManager (the SDK is not served by any registry).
 * It only records whether push work was started for this app; no message is ever delivered.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static boolean working;

    public static void startWork(Context context, int loginType, String apiKey) {
        working = true;
    }

    public static void stopWork(Context context) {
        working = false;
    }
}
