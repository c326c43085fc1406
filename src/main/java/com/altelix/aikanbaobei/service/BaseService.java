/*
 * Provides the command plumbing shared by background services. A screen starts a service through
 * sendCommand with a command id, a HashMap of parameters and its stamp, and onHandleIntent unpacks
 * these on the IntentService worker thread and passes them to executeCommand, which subclasses
 * implement. Results go back through returnMsgActivity as a local broadcast carrying the same id
 * and stamp. Every receiver registered through registerReturn sees every result, and
 * ReturnReceiver drops the ones whose stamp is not its own, so several screens can share one
 * action.
 */
package com.altelix.aikanbaobei.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 所有后台命令服务的基类：界面用 cmdId、参数和 stamp 启动服务，服务执行命令后用 returnMsgActivity
 * 把结果广播回发出命令的界面（按 stamp 区分），在主线程交给它的 onExcutedCommand。
 */
public abstract class BaseService extends IntentService {

    public static final String ACTION_COMMAND_RETURN = "com.altelix.aikanbaobei.COMMAND_RETURN";

    /**
     * The counter is seeded once with the clock and then incremented, so each newStamp call in the
     * process returns a distinct value; for example, a seed of N gives N+1, then N+2.
     */
    private static final AtomicLong STAMPS = new AtomicLong(System.currentTimeMillis());

    public BaseService() {
        this("BaseService");
    }

    public BaseService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "param" extra becomes an empty map, so executeCommand never receives null
        // params; a missing stamp reads as 0.
        HashMap params = (HashMap) intent.getSerializableExtra("param");
        executeCommand(intent.getStringExtra("cmdId"), params == null ? new HashMap() : params,
                intent.getLongExtra("stamp", 0));
    }

    protected abstract void executeCommand(String cmdId, HashMap params, long stamp);

    protected void returnMsgActivity(String cmdId, HashMap rtnExtra, long stamp) {
        Intent intent = new Intent(ACTION_COMMAND_RETURN);
        intent.putExtra("cmdId", cmdId);
        // The result passes through plain before it is put in as a Serializable extra; a null
        // rtnExtra stays null.
        intent.putExtra("rtnExtra", (HashMap) plain(rtnExtra));
        intent.putExtra("stamp", stamp);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 结果中 Gson 解析出的 Map、List 换成 HashMap、ArrayList，与经 Parcel 传回时一样（界面按 HashMap 读取）
     */
    private static Object plain(Object value) {
        // The method recurses into the values, so maps nested inside lists are converted as well;
        // keys are kept as they are, and any other value, including null, is returned unchanged.
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }

    /**
     * 启动服务执行命令
     */
    public static void sendCommand(Context context, Class<?> service, String cmdId, HashMap params, long stamp) {
        Intent intent = new Intent(context, service);
        intent.putExtra("cmdId", cmdId);
        intent.putExtra("param", params);
        intent.putExtra("stamp", stamp);
        context.startService(intent);
    }

    /**
     * 注册接收命令结果的广播
     */
    public static void registerReturn(Context context, BroadcastReceiver receiver) {
        // The filter matches only the action; ReturnReceiver does the per-screen stamp check.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_COMMAND_RETURN));
    }

    public static void unregisterReturn(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * 每个发命令的界面一个不重复的 stamp
     */
    public static long newStamp() {
        return STAMPS.incrementAndGet();
    }

    /**
     * 只接收带自己 stamp 的命令结果
     */
    public abstract static class ReturnReceiver extends BroadcastReceiver {
        private final long stamp;

        public ReturnReceiver(long stamp) {
            this.stamp = stamp;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a stamp reads as -1, which cannot match a stamp from newStamp,
            // because those count up from the positive clock value.
            if (intent.getLongExtra("stamp", -1) == stamp) {
                onReturn(intent.getStringExtra("cmdId"), (HashMap) intent.getSerializableExtra("rtnExtra"));
            }
        }

        protected abstract void onReturn(String cmdId, HashMap rtnExtra);
    }
}
