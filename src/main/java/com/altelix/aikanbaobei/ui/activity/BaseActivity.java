/*
 * Gives each activity a stamp from BaseService.newStamp and registers a ReturnReceiver for that
 * stamp from onCreate to onDestroy. Commands sent with doAsyncCommnad carry the stamp, so their
 * replies come back to onExcutedCommand on this screen.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.altelix.aikanbaobei.service.BaseService;

import java.util.HashMap;

/**
 * 发后台命令并接收其结果的 Activity 基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * This must be declared above returnReceiver, because that field's initializer reads stamp.
     */
    protected long stamp = BaseService.newStamp();

    private final BaseService.ReturnReceiver returnReceiver = new BaseService.ReturnReceiver(stamp) {
        @Override
        protected void onReturn(String cmdId, HashMap rtnExtra) {
            // Results that arrive after the activity has started finishing are dropped.
            if (!isFinishing()) {
                onExcutedCommand(cmdId, rtnExtra);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for both registering and unregistering, so the same
        // receiver instance is paired with one LocalBroadcastManager.
        BaseService.registerReturn(getApplicationContext(), returnReceiver);
    }

    @Override
    protected void onDestroy() {
        BaseService.unregisterReturn(getApplicationContext(), returnReceiver);
        super.onDestroy();
    }

    protected void doAsyncCommnad(Class<?> service, String cmdId, HashMap params) {
        BaseService.sendCommand(getApplicationContext(), service, cmdId, params, stamp);
    }

    protected abstract void onExcutedCommand(String commandId, HashMap rtnExtra);
}
