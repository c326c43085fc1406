/*
 * Holds app-wide mutable statics: the number of images that may be chosen (default 9) and a list
 * of activities.
 */
package com.altelix.aikanbaobei.photo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共数据：可选图片数量和Activity列表
 */
public class PublicWay {
    public static int num = 9;//可以选择图片的数量
    public static List<Activity> activityList = new ArrayList<Activity>();
}
