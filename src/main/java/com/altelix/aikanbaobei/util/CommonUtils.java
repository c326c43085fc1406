/*
 * Small shared helpers: the version name is delegated to StringUtil, and dip2px converts dp to
 * pixels.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;

public class CommonUtils {

    public static String getVersionName(Context context) {
        return StringUtil.getVersionName(context);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5 rather than 4.
        return (int) (dpValue * scale + 0.5f);
    }
}
