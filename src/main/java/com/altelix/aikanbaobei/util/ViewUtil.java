/*
 * Finds a view under an activity or a view and casts it, unchecked, to whatever type the caller
 * assigns it to.
 */
package com.altelix.aikanbaobei.util;

import android.app.Activity;
import android.view.View;

public class ViewUtil {

    public static <T extends View> T $(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static <T extends View> T $(View view, int id) {
        return (T) view.findViewById(id);
    }
}
