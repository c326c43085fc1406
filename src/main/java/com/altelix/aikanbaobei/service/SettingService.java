/*
 * Maps each settings command id to a server URL, sends it as a JSON request through NetRequest,
 * and broadcasts the outcome back to the calling screen under its stamp. A network error becomes a
 * map with s=false and a localized message. A successful body goes through parse, which turns the
 * JSON into a HashMap and, for some commands, replaces it with typed objects or updates the stored
 * login data. ReLoginService's executeCommand runs first, and a command id that builds no URL
 * returns without sending any broadcast.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.User;
import com.altelix.aikanbaobei.models.response.IntegralRecord;
import com.altelix.aikanbaobei.models.response.UserSettingInfoResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;
import com.altelix.aikanbaobei.util.SPUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 个人设置的服务：基本信息、密码、手机号、推送提醒、退出记录、积分
 */
public class SettingService extends ReLoginService {

    public static final String GET_USER_BASIC_INFO = "GET_USER_BASIC_INFO";
    public static final String MODIFY_USER_BASIC_INFO = "MODIFY_USER_BASIC_INFO";
    public static final String MODIFY_USER_PASSWORD = "MODIFY_USER_PASSWORD";
    public static final String MODIFY_USER_MOBILE = "MODIFY_USER_MOBILE";
    public static final String GET_DO_NOT_PUSH = "GET_DO_NOT_PUSH";
    public static final String MODIFY_DO_PUSH = "MODIFY_DO_PUSH";
    public static final String LOGOUT_LOG = "LOGOUT_LOG";
    public static final String GET_USER_INTEGRAL = "GET_USER_INTEGRAL";
    public static final String SCORE_RECORD = "SCORE_RECORD";

    public SettingService() {
        super("SettingService");
    }

    @Override
    protected void executeCommand(final String cmdId, final HashMap params, final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        String url = null;
        if (GET_USER_BASIC_INFO.equals(cmdId)) {
            url = NetRequest.baseUrl + "/setting/qryUserInfo/page.do";
        } else if (MODIFY_USER_BASIC_INFO.equals(cmdId)) {
            // Values are appended by plain string concatenation, so a missing key puts the text
            // "null" into the query.
            url = NetRequest.baseUrl + "/setting/updateUserInfo/page.do?name=" + params.get("name")
                    + "&sex=" + params.get("sex") + "&birthday=" + params.get("birthday")
                    + "&fileId=" + params.get("fileId");
        } else if (MODIFY_USER_PASSWORD.equals(cmdId)) {
            // The old and new passwords go into the URL as path segments, in that order.
            url = NetRequest.baseUrl + "/setting/updatePassword/" + params.get("oldpwd") + "/"
                    + params.get("newpwd") + "/page.do";
        } else if (MODIFY_USER_MOBILE.equals(cmdId)) {
            url = NetRequest.baseUrl + "/setting/updateMobile/" + params.get("mobile") + "/"
                    + params.get("checkCode") + "/page.do";
        } else if (GET_DO_NOT_PUSH.equals(cmdId)) {
            url = NetRequest.baseUrl + "/setting/qryDoNotPush/page.do";
        } else if (MODIFY_DO_PUSH.equals(cmdId)) {
            //不推送的类型，用逗号隔开
            StringBuilder set = new StringBuilder();
            // The "set" parameter must be a Set. For example, {a, b} becomes "a,b" in the Set's
            // iteration order, and an empty set leaves "set=" with nothing after it.
            for (Object type : (Set) params.get("set")) {
                set.append(set.length() == 0 ? "" : ",").append(type);
            }
            url = NetRequest.baseUrl + "/setting/updateDoNotPush/page.do?set=" + set;
        } else if (LOGOUT_LOG.equals(cmdId)) {
            url = NetRequest.baseUrl + "/setting/logoutLog/page.do";
        } else if (GET_USER_INTEGRAL.equals(cmdId)) {
            // The user name is read from the "zzcUserName" preference, which parse rewrites after
            // a successful mobile change.
            url = NetRequest.baseUrl + "/getTotalScore/2c949a735815ed45015900abc2237412/"
                    + SPUtils.getString(this, "zzcUserName") + "/score.do";
        } else if (SCORE_RECORD.equals(cmdId)) {
            url = NetRequest.baseUrl + "/qryScoreRecord/2c949a735815ed45015900abc2237412/"
                    + SPUtils.getString(this, "zzcUserName") + "/" + SPUtils.getInt(this, "zzcAcount") + "/score.do";
        }
        // Only the command ids listed above produce a URL.
        if (url == null) {
            return;
        }
        NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("s", false);
                map.put("m", getResources().getString(R.string.error_fail_network));
                returnMsgActivity(cmdId, map, stamp);
            }

            @Override
            protected void response(Object o) {
                // The map returned by parse is broadcast with the same cmdId and stamp that
                // started the request.
                returnMsgActivity(cmdId, parse(cmdId, params, o.toString()), stamp);
            }
        });
    }

    /**
     * Starts from the generic map of the JSON body and reads its "s" flag, so the body must
     * contain a boolean "s". For basic info and integral commands, the body is reparsed as
     * UserSettingInfoResponse and stored under "infoResponse" or "TOTALSCORE", with s set to true
     * whatever the server sent. When SCORE_RECORD succeeds, the "allScoreRecord" array becomes a
     * list of IntegralRecord, and any exception turns the result into s=false with a parse-error
     * message. Other commands return the generic map unchanged.
     */
    private HashMap parse(String cmdId, HashMap params, String rtn) {
        HashMap map = GsonUtil.getHashMap(rtn);
        boolean s = (Boolean) map.get("s");
        if (GET_USER_BASIC_INFO.equals(cmdId) || GET_USER_INTEGRAL.equals(cmdId)) {
            UserSettingInfoResponse infoResponse = new Gson().fromJson(rtn, UserSettingInfoResponse.class);
            map = new HashMap();
            map.put("s", true);
            map.put(GET_USER_BASIC_INFO.equals(cmdId) ? "infoResponse" : "TOTALSCORE", infoResponse);
        } else if (SCORE_RECORD.equals(cmdId) && s) {
            try {
                String data = new JSONObject(rtn).getJSONArray("allScoreRecord").toString();
                ArrayList<IntegralRecord> list = new Gson().fromJson(data, new TypeToken<ArrayList<IntegralRecord>>() {
                }.getType());
                map = new HashMap();
                map.put("s", true);
                map.put("allScoreRecord", list);
            } catch (Exception e) {
                e.printStackTrace();
                map = new HashMap();
                map.put("s", false);
                map.put("m", "数据解析错误");
            }
        } else if (MODIFY_USER_MOBILE.equals(cmdId) && s) {
            //登录名就是手机号，改了之后重新登录要用新的
            String mobile = (String) params.get("mobile");
            // The stored user keeps its id and password and takes the new mobile as its login
            // name; the preference is also updated, so the integral URLs use the new name.
            User user = UserManager.getUser(this);
            UserManager.save(this, user.userId, mobile, user.password);
            SPUtils.putString(this, "zzcUserName", mobile);
        }
        return map;
    }
}
