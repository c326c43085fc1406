/*
 * Sets up the shared image loader once per process with default settings and keeps a list of the
 * activities that exist at any moment, filled and emptied by lifecycle callbacks registered in
 * onCreate. closAllActivity walks that list and finishes each activity in it, so it only reaches
 * activities created after onCreate registered the callbacks.
 */
package com.altelix.aikanbaobei.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：初始化图片加载器，记录打开的页面以便退出登录时全部关闭
 */
public class MyApplication extends Application {

    /**
     * An activity is listed from onActivityCreated until onActivityDestroyed; only the callbacks
     * below change this list.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so screens can use ImageLoader.getInstance()
        // without their own init.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * 关闭所有页面
     */
    public void closAllActivity() {
        // Iterates a copy so that removals made by onActivityDestroyed cannot disturb the loop
        // over the live list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
