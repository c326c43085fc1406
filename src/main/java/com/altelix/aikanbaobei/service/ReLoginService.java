/*
 * Base for services whose server calls can fail with an expired session. executeCommand only
 * records the current command, so the NetWorkListener objects that subclasses create can snapshot
 * it. A reply with s false and m equal to UnauthorizedAccess leads to relogin. That method logs in
 * again with the stored user and, on success, calls executeCommand with the original arguments so
 * the subclass re-sends the request. On failure it replies with an error and opens LoginActivity.
 */
package com.altelix.aikanbaobei.service;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.User;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;

import java.util.HashMap;

public class ReLoginService extends BaseService {

    private boolean relogin = false;

    protected String cmdId;
    protected HashMap params;
    protected long stamp;

    /**
     * Must run before a subclass builds any NetWorkListener, because the listener copies these
     * three fields when it is constructed; skipping this call would give its listeners the
     * previous command.
     */
    @Override
    protected void executeCommand(String cmdId, HashMap params, long stamp) {
        this.cmdId = cmdId;
        this.stamp = stamp;
        this.params = params;
    }


    public ReLoginService() {
        super("ReLoginService");
    }


    public ReLoginService(String name) {
        super(name);
    }

    /**
     * 重新登录，成功后重新执行这个命令
     */
    protected  void relogin(final String cmdId, final HashMap params, final long stamp){
        final User loinger = UserManager.getUser(this);
        final String username = loinger.name;
        final String password = loinger.password;
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = String.format(NetRequest.login, username, password, loinger.channelId, loinger.baiduPushUserId,android_id);
        NetRequest.getJsonObjectRequest(this, url, new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("relogin LoginService", volleyError.toString());
                HashMap<String, Object> error = new HashMap<String, Object>();
                error.put("s", false);
                error.put("m", "网络连接错误");
                returnMsgActivity(cmdId, error, stamp);

            }

            @Override
            public void onResponse(Object o) {
                Log.e("relogin response", o.toString());
                Gson gson = new Gson();
                HashMap map = gson.fromJson(o.toString(), HashMap.class);
                boolean s = (boolean) map.get("s");
                // A successful login re-enters executeCommand with the saved cmdId, params and
                // stamp, so the subclass override builds and sends the original request again and
                // the caller only hears back from that second attempt.
                if (s) {
                    executeCommand(cmdId,params,stamp);
                } else {
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "用户登陆失败");
                    returnMsgActivity(cmdId, error, stamp);
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    // NEW_TASK is required to start an activity from a service context, and
                    // CLEAR_TASK removes the existing task's activities so the login screen is the
                    // only one left.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Returns true only when s is false and m is exactly UnauthorizedAccess, and in that case
     * relogin has already been started; {s:false, m:"x"} or {s:true} both return false and start
     * nothing.
     */
    public boolean needReLogin(String response, String cmdId, HashMap params, long stamp){
        Gson gson = new Gson();
        boolean b = false;
        HashMap map = gson.fromJson(response, HashMap.class);
        boolean s = (boolean) map.get("s");
        if(!s){
            Object m = map.get("m");
            if(m.equals("UnauthorizedAccess")) {
                relogin(cmdId, params, stamp);
                b = true;
            }
        }

        return b;
    }

    /**
     * Subclasses supply onErrorResponse and response; a reply with s false and m
     * UnauthorizedAccess goes to relogin with the snapshot fields, and response is not called for
     * it.
     */
    public abstract class NetWorkListener<T> implements ResponseListener {
        // 创建时正在执行的命令（服务随后可能已在执行别的命令）
        private final String cmdId = ReLoginService.this.cmdId;
        private final HashMap params = ReLoginService.this.params;
        private final long stamp = ReLoginService.this.stamp;

        @Override
        public void onResponse(Object o) {
            Log.e("response", o.toString());
            Gson gson = new Gson();
            HashMap map = gson.fromJson(o.toString(), HashMap.class);
            boolean s = (boolean) map.get("s");
            if (s) {
                response(o);
            }else{
                Object m = map.get("m");
                if(m.equals("UnauthorizedAccess")) {
                    relogin(cmdId, params, stamp);
                }else{
                    response(o);
                }
            }
        }

        protected abstract void response(Object o);
    }

}
