/*
 * Runs two registration steps, sending a verification code to a mobile number and creating the
 * account, as GET requests with a plain ResponseListener, so unlike the ReLoginService subclasses
 * there is no re-login handling. Replies are turned into a map by GsonUtil.getHashMap and passed
 * to returnMsgActivity with the caller's cmdId and stamp. Network errors reply with s false and
 * the error_fail_network string. An unknown cmdId sends nothing and returns no reply.
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

public class RegisterService extends BaseService{


    public static final String GET_MOBILE_VERIFICATION_CODE = "GET_MOBILE_VERIFICATION_CODE";
    public static final String DO_REGISTER = "DO_REGISTER";


    public RegisterService() {
        super("RegisterService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        if (GET_MOBILE_VERIFICATION_CODE.equals(cmdId)){
            // mobile must be a String or the cast throws; it is placed directly as a path segment,
            // e.g. M gives baseUrl/reg/sendCheckCode/M/page.do, and a null becomes the text null.
            String mobile = (String) params.get("mobile");

            String url = NetRequest.baseUrl + "/reg/sendCheckCode/"
                    + mobile
                    + "/page.do";

             NetRequest.getJsonObjectRequest(this, url, new ResponseListener() {
                 @Override
                 public void onErrorResponse(VolleyError volleyError) {
                     HashMap map = new HashMap();
                     map.put("s",false);
                     map.put("m",getResources().getString(R.string.error_fail_network));
                     returnMsgActivity(cmdId,map,stamp);
                     volleyError.printStackTrace();
                 }

                 @Override
                 public void onResponse(Object o) {
                     HashMap map = GsonUtil.getHashMap(o.toString());
                     returnMsgActivity(cmdId,map,stamp);
                 }
             });
        }else if (DO_REGISTER.equals(cmdId)){
            String verify_code = (String) params.get("verify_code");
            String mobile = (String) params.get("mobile");
            String truename = (String) params.get("truename");
            String password = (String) params.get("password");

            // mobile, password and verify_code form path segments without encoding, while only
            // truename, sent as the tName query value, is percent-encoded by Uri.encode, so spaces
            // or non-ASCII characters in it survive.
            String url =  NetRequest.baseUrl + "/reg/addUser/"
                    + mobile + "/" + password + "/" + verify_code + "/page.do?"
                    + "tName=" + Uri.encode(truename);
            NetRequest.getJsonObjectRequest(this, url, new ResponseListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap map = new HashMap();
                    map.put("s",false);
                    map.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,map,stamp);
                    volleyError.printStackTrace();
                }

                @Override
                public void onResponse(Object o) {
                    HashMap map = GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId,map,stamp);
                }
            });

        }
    }
}
