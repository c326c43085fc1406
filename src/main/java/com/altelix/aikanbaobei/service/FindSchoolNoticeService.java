/*
 * Fetches kindergarten-side join notices for the NOTICE_LIST command with a single JSON GET and
 * returns the result through returnMsgActivity under the caller's cmdId and stamp. A network error
 * yields "s" false with the localized failure string.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.FindYuanNoticeResponse;
import com.altelix.aikanbaobei.network.NetRequest;

import java.util.HashMap;

/**
 * 幼儿园方面的，邀请，通知
 */
public class FindSchoolNoticeService extends ReLoginService {
    /**
     * This is the only command handled. Any other cmdId sends no request and no reply from here.
     */
    public static final String NOTICE_LIST = "NOTICE_LIST";


    @Override
    protected void executeCommand(final String cmdId, HashMap params,
                                  final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        if (NOTICE_LIST.equals(cmdId)) {
            String url = NetRequest.baseUrl + "/qryJoinSchoolNotice/school.do";
            NetRequest.getJsonObjectRequest(FindSchoolNoticeService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object ret) {
                    // Binds the whole reply to FindYuanNoticeResponse and stores it under
                    // "FindYuanNoticeResponse". "s" is set to true without checking the server's
                    // flag.
                    FindYuanNoticeResponse findYuanNotice = new Gson().fromJson(ret.toString(), FindYuanNoticeResponse.class);
                    Log.e("mm", ret.toString());
                    HashMap map = new HashMap();
                    map.put("FindYuanNoticeResponse", findYuanNotice);
                    map.put("s", true);
                    returnMsgActivity(cmdId, map, stamp);

                }
            });

        }
    }
}
