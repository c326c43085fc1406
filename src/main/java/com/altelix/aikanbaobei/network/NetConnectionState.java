/*
 * Reports whether the device has an active, available network, and shows a short toast to the user
 * when it has none.
 */
package com.altelix.aikanbaobei.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 获取网络连接状态的类
 */
public class NetConnectionState {

    /**
     * 获取网络连接的状态
     *
     * @param activity 调用此方法的Activity
     * @return 是否联网
     */
    public static boolean checkNet(Activity activity) {
        boolean isConnected;
        //获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager con = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取活动的网络信息
        NetworkInfo networkInfo = con.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null is treated
        // as offline.
        if (networkInfo != null && networkInfo.isAvailable()) {
            isConnected = true;
        } else {
            isConnected = false;
            // Toast.makeText needs a thread with a Looper, so this path is normally called from
            // the UI thread.
            Toast.makeText(activity.getApplicationContext(), "没有可用的网络连接", Toast.LENGTH_SHORT).show();
        }
        return isConnected;
    }

}
