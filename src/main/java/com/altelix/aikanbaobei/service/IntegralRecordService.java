/*
 * Loads the score record for the current user. On the Score_Record command it reads the user name
 * stored in SPUtils under "zzcUserName", builds the query URL for page one, and returns the reply
 * bound to IntegralRecordResponse through returnMsgActivity. A network error yields "s" false with
 * the localized failure string.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.IntegralRecordResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.SPUtils;

import java.util.HashMap;

/**
 * 积分记录的服务
 */
public class IntegralRecordService extends ReLoginService {
    /**
     * The command id text is "Score_Record", which callers must send exactly.
     */
    public static final String Scre_Record = "Score_Record";//积分记录判断



    public IntegralRecordService() {
        super("IntegralRecordService");
    }

    @Override
    protected void executeCommand(final String commandId, HashMap params, final long seq) {
        super.executeCommand(commandId, params, seq);
        if (Scre_Record.equals(commandId)) {
            // "/" + 1 is string concatenation giving "/1", so every request asks for page one
            // whatever params holds.
            pageNo = "/"  +1;
            String zzcUserName = SPUtils.getString(this, "zzcUserName");
            // Segments run as a fixed id, then the stored user name, then the page. For example,
            // user name abc gives ".../qryScoreRecord/<fixed id>/abc/1/score.do".
            String url = NetRequest.baseUrl + "/qryScoreRecord/" + "2c949a735815ed45015900abc2237412" + "/" + zzcUserName + pageNo  + "/score.do";
            System.out.println(" 2017-03-27 url : " + url);
            NetRequest.getJsonObjectRequest(IntegralRecordService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();


                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));


                    returnMsgActivity(commandId, map, seq);

                }

                @Override
                public void response(Object o) {
                    Log.e("积分记录查询response ：", o.toString());
                    // The whole reply is bound to IntegralRecordResponse and stored under
                    // "integralRecordResponse", and "s" is set to true without reading the
                    // server's flag.
                    IntegralRecordResponse integralRecordResponse = new Gson().fromJson(o.toString(), IntegralRecordResponse.class);
                    HashMap map = new HashMap<>();
                    map.put("s", true);
                    map.put("integralRecordResponse", integralRecordResponse);
                    returnMsgActivity(commandId, map, seq);

                }
            });


        }
    }

    /**
     * Holds the page suffix for the URL. It is overwritten just before each URL is built.
     */
    private String pageNo;
}
