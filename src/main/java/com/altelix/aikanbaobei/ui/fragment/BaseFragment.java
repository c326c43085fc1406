/*
 * Base class for fragments that send commands to a background service and get the results back.
 * Each instance has a stamp that is sent with every command and also given to its ReturnReceiver.
 * The receiver is registered in onCreate and unregistered in onDestroy, both on the application
 * context saved in onAttach, which runs before onCreate. Results that arrive after the state is
 * saved are queued and replayed in onResume.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.altelix.aikanbaobei.service.BaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发后台命令并接收其结果的 Fragment 基类
 */
public abstract class BaseFragment extends BaseToolbarFragment {

    /**
     * Declared before returnReceiver because field initializers run in textual order, so the stamp
     * is already set when the receiver is built with it.
     */
    protected long stamp = BaseService.newStamp();
    private Context appContext;
    /** 界面状态已保存时收到的结果，onResume 时再交给 onExcutedCommand */
    private final List<Object[]> pendingReturns = new ArrayList<Object[]>();

    private final BaseService.ReturnReceiver returnReceiver = new BaseService.ReturnReceiver(stamp) {
        @Override
        protected void onReturn(String cmdId, HashMap rtnExtra) {
            // Results for a fragment that is no longer attached are dropped, not queued.
            if (!isAdded()) {
                return;
            }
            if (isStateSaved()) {
                pendingReturns.add(new Object[]{cmdId, rtnExtra});
            } else {
                onExcutedCommand(cmdId, rtnExtra);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.registerReturn(appContext, returnReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drains the queue in arrival order and stops if the fragment is detached during delivery,
        // leaving the rest queued.
        while (!pendingReturns.isEmpty() && isAdded()) {
            Object[] r = pendingReturns.remove(0);
            onExcutedCommand((String) r[0], (HashMap) r[1]);
        }
    }

    @Override
    public void onDestroy() {
        BaseService.unregisterReturn(appContext, returnReceiver);
        super.onDestroy();
    }

    protected void doAsyncCommnad(Class<?> service, String cmdId, HashMap params) {
        BaseService.sendCommand(appContext, service, cmdId, params, stamp);
    }

    /**
     * Only forwards to doAsyncCommnad with the same stamp, as doAsyncCommnadIr below also does.
     */
    protected void doAsyncCommnadzzc(Class<?> service, String cmdId, HashMap params) {
        doAsyncCommnad(service, cmdId, params);
    }

    protected void doAsyncCommnadIr(Class<?> service, String cmdId, HashMap params) {
        doAsyncCommnad(service, cmdId, params);
    }

    protected abstract void onExcutedCommand(String commandId, HashMap rtnExtra);

    protected void showToast(String msg) {
        if (msg != null && getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
