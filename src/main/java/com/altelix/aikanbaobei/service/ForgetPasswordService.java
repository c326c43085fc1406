/*
 * Runs a two-step password reset. The first command sends a verification code to a mobile number;
 * the second submits the mobile number, the new password and the received code. Each command
 * builds a path-style URL, issues one JSON GET through NetRequest, and returns the reply as a
 * GsonUtil map through returnMsgActivity with the same command id and seq. A network error yields
 * "s" false and the localized failure string.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

/**
 * 忘记密码请求的服务
 */
public class ForgetPasswordService extends ReLoginService {
    public static final String GET_MOBILE_VERIFICATION_CODE_FORGET = "GET_MOBILE_VERIFICATION_CODE_FORGET";//获取手机服务验证码
    public static final String DO_FORGET = "DO_FORGET";//重置密码

    /**
     * Passes a fixed name to the ReLoginService constructor.
     */
    public ForgetPasswordService() {
        super("ForgetPasswordService");
    }

    @Override
    protected void executeCommand(final String commandId, HashMap params, final long seq) {
        super.executeCommand(commandId, params, seq);
        if (GET_MOBILE_VERIFICATION_CODE_FORGET.equals(commandId)) {
            // "mobile" is cast to String, so any other type in params throws ClassCastException.
            String mobileNumber = (String) params.get("mobile");
            String url = NetRequest.baseUrl + "/forget/password/sendCheckCode/" + mobileNumber + "/page.do";
            NetRequest.getJsonObjectRequest(ForgetPasswordService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));

                    returnMsgActivity(commandId, map, seq);

                    error.printStackTrace();
                }

                @Override
                public void response(Object ret) {
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    returnMsgActivity(commandId, map, seq);


                }
            });
        } else if (DO_FORGET.equals(commandId)) {
            // All three values are cast to String and inserted into the path unescaped.
            String verificationCode = (String) params.get("verify_code");
            String mobileNumber = (String) params.get("mobile");
            String newPassword = (String) params.get("password");
            // Path segments run in this order: mobile, new password, verification code. For
            // example, mobile 138, password p and code 42 give
            // ".../forget/password/138/p/42/page.do".
            String url = NetRequest.baseUrl + "/forget/password/" + mobileNumber + "/" + newPassword + "/" + verificationCode + "/page.do";
            NetRequest.getJsonObjectRequest(ForgetPasswordService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));


                    returnMsgActivity(commandId, map, seq);
                    error.printStackTrace();
                }

                @Override
                public void response(Object ret) {
                    // The reset reply is returned as parsed, so the caller reads the outcome from
                    // the server's own "s" and "m".
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    returnMsgActivity(commandId, map, seq);

                }
            });
        }
    }

}
