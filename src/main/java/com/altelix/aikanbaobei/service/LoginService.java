/*
 * Logs a user in with a GET URL that carries the credentials as path segments and device details
 * as query parameters. It treats every command id the same way. Username and password come from
 * the parameter map, the channel and push ids from the User held by UserManager, and the device id
 * from Android secure settings. GsonUtil turns the server's JSON reply into a map, which is
 * returned unchanged through returnMsgActivity. A network error instead yields a map with s false
 * and a fixed message.
 */
package com.altelix.aikanbaobei.service;

import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.User;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.CommonUtils;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

public class LoginService extends BaseService {

    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {

        // Both keys must be present in param, because toString is called on the looked-up value
        // directly.
        String username= param.get("username").toString();
        String password= param.get("password").toString();
        //获取手机型号和品牌
        String brank= Base64.encodeFromDefaultString(android.os.Build.BRAND);
        String model=Base64.encodeFromDefaultString(android.os.Build.MODEL);
        //手机系统版本号
        String osVersion=android.os.Build.VERSION.RELEASE;
        //当前软件版本号
        String softwareVersion="";
        try {
            // If the version name cannot be read, the exception is swallowed and an empty
            // softwareVersion is sent.
            softwareVersion=CommonUtils.getVersionName(LoginService.this);
        }catch (Exception e){

        }

        String url="%s/login/%s/%s/page.do?channelId=%s&baiduId=%s&platform=3&deviceCode=%s";
        // These parameters are appended before String.format runs, so the whole string passes
        // through formatting. Only the six %s slots take arguments, in order: base URL, username,
        // password, channelId, baiduPushUserId, deviceCode.
        url+= "&brank="+brank+"&model="+model+"&osVersion="+osVersion+"&softwareVersion="+softwareVersion;
        //获取设备的id
        String deviceCode= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        User user= UserManager.getUser(LoginService.this);
        url=String.format(url, NetRequest.baseUrl,username,password,user.channelId,user.baiduPushUserId,deviceCode);
        NetRequest.getJsonObjectRequest(LoginService.this,url,new ResponseListener(){

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("LoginService", volleyError.toString());
                HashMap<String ,Object> map=new HashMap<String, Object>();
                map.put("s",false);
                map.put("m","网络连接错误");
                returnMsgActivity(cmdId,map,stamp);
            }

            @Override
            public void onResponse(Object obj) {
                Log.e("LoginService",obj.toString());
                HashMap map= GsonUtil.getHashMap(obj.toString());
                Boolean s=(Boolean)map.get("s");
                if(s){
                    map.get("uId").toString();
                }
                returnMsgActivity(cmdId,map,stamp);
            }
        });
    }
}
