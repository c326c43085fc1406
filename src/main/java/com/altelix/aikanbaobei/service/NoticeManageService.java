/*
 * Loads the notice list for a school code and accepts or refuses a single join record. Each action
 * is one GET request, and its outcome goes to returnMsgActivity with the caller's cmdId and stamp.
 * The URL path comes from params: "sCode" for the list and "recordId" for agree and refuse. A
 * network failure produces a map with "s" false and the localized network-failure message. A reply
 * that arrives is parsed either into NoticeManageResponse or into a plain map.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.NoticeManageResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

public class NoticeManageService extends ReLoginService {
    public static final String NOTICE_LIST = "NOTICE_LIST";
    public static final String NOTICE_AGREE = "NOTICE_AGREE";
    public static final String NOTICE_REFUSE = "NOTICE_REFUSE";

    /**
     * params is final because the agree and refuse callbacks read "recordId" from it again when
     * the reply arrives.
     */
    @Override
    protected void executeCommand(final String cmdId, final HashMap params, final long stamp) {
        super.executeCommand(cmdId, params, stamp);


        if (NOTICE_LIST.equals(cmdId)) {

            // "sCode" must be in params; it becomes a path segment, and a missing value throws
            // before the request is made.
            String url = NetRequest.baseUrl + "/show/userManage/" + params.get("sCode").toString() + "/notice.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("s", false);
                    hash.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hash, stamp);
                }

                @Override
                public void response(Object response) {
                    // The reply is not checked for a status flag here. It is parsed whole into
                    // NoticeManageResponse and reported with "s" true whenever a reply arrives.
                    NoticeManageResponse noticeManageResponse = new Gson().fromJson(response.toString(), NoticeManageResponse.class);
                    Log.e("mm",response.toString());
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("noticeManageResponse", noticeManageResponse);
                    hash.put("s", true);
                    returnMsgActivity(cmdId, hash, stamp);
                }
            });
        } else if (NOTICE_AGREE.equals(cmdId)) {
            // "recordId" must be present; it forms part of the path and is read again in the reply
            // callback.
            String url = NetRequest.baseUrl + "/agree/to/join/" + params.get("recordId").toString() + "/school.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("s", false);
                    hash.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hash, stamp);
                }

                @Override
                public void response(Object response) {
                    // The server's own map is passed on as it is, with the request's recordId
                    // added. That way the receiver can tell which record the answer belongs to.
                    HashMap hash = GsonUtil.getHashMap(response.toString());
                    hash.put("recordId",params.get("recordId").toString());
                    returnMsgActivity(cmdId, hash, stamp);
                }
            });
        }else if (NOTICE_REFUSE.equals(cmdId)){
            // Refusal follows the agree branch step for step and differs only in the endpoint
            // path.
            String url = NetRequest.baseUrl + "/refuse/to/join/" + params.get("recordId").toString() + "/school.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("s", false);
                    hash.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hash, stamp);
                }

                @Override
                public void response(Object response) {
                    HashMap hash = GsonUtil.getHashMap(response.toString());
                    hash.put("recordId",params.get("recordId").toString());
                    returnMsgActivity(cmdId, hash, stamp);
                }
            });
        }

    }
}
