/*
 * Handles notice commands in the same way as the other services: it builds the request URL from
 * the params map and sends one request through NetRequest.getJsonObjectRequest. The result goes
 * back as a HashMap through returnMsgActivity, keyed by the same cmdId and stamp. Listing returns
 * a parsed SchoolNoticeResponse, and deleting returns the server map together with the deleted
 * tid. Network failures produce "s" false with the network-error text.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.SchoolNoticeResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

public class SchoolNoticeService extends ReLoginService {

    public static final String SCHOOL_NOTICE_LIST_REMOTE = "SCHOOL_NOTICE_LIST_REMOTE";
    public static final String SCHOOL_NOTICE_DELETE = "SCHOOL_NOTICE_DELETE";

    public SchoolNoticeService() {
        super("SchoolNoticeService");
    }

    @Override
    protected void executeCommand(final String cmdId,HashMap params, final long stamp) {
        super.executeCommand(cmdId,params,stamp);
        if (SCHOOL_NOTICE_LIST_REMOTE.equals(cmdId)) {
            //请求通知列表
            String url = String.format(NetRequest.baseUrl + "/show/notice/info.do?pageNo=%s&sCode=%s&classId=%s&role=%s&fDate=%s",
                    params.get("pageNo").toString(), params.get("sCode").toString(), String.valueOf(params.get("classId")), String.valueOf(params.get("menuRole")), params.get("fDate").toString());
            // classId and menuRole go through String.valueOf, so a missing value becomes the text
            // "null" in the URL instead of throwing. pageNo, sCode and fDate use toString and must
            // be present. The menuRole value is sent as the "role" query parameter.
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("mm", o.toString());
                    // Notices are parsed with GsonUtil.getDateFormat4yMd(), a different Gson from
                    // the one the moment list uses. "s" is then forced to true, whatever the
                    // server's own status.
                    SchoolNoticeResponse schoolNoticeResponse = GsonUtil.getDateFormat4yMd().fromJson(o.toString(), SchoolNoticeResponse.class);
                    HashMap hashMap = new HashMap();
                    hashMap.put("s", true);
                    hashMap.put("schoolNoticeResponse", schoolNoticeResponse);
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        } else if (SCHOOL_NOTICE_DELETE.equals(cmdId)) {

            // The notice id (tid) sits in the path between /del/notice/ and /record.do, and it
            // must be present in params.
            String url = NetRequest.baseUrl + "/del/notice/" + params.get("tid").toString() + "/record.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object o) {
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    // tid is echoed into the reply so the receiver can remove the matching notice.
                    hashMap.put("tid", params.get("tid").toString());
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        }
    }
}
