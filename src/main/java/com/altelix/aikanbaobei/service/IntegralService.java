/*
 * Fetches the logged-in user's total score for the GET_USER_INTEGRAL command. The stored user name
 * is read through SPUtils, placed in a path-style URL and requested as JSON through NetRequest.
 * The listener answers asynchronously. On success the whole body is parsed into an
 * IntegralResponse; on a network error a failure map is built. Either way the result goes back
 * through returnMsgActivity with the caller's command id and stamp.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.IntegralResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.SPUtils;

import java.util.HashMap;

public class IntegralService extends ReLoginService {

    /**
     * The only command id matched in executeCommand; any other id gets no request from this class
     * after the parent call.
     */
    public static final String GET_USER_INTEGRAL = "GET_USER_INTEGRAL";

    public IntegralService() {
        super("IntegralService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        super.executeCommand(cmdId, param, stamp);
        if (GET_USER_INTEGRAL.equals(cmdId)) {
            String username = SPUtils.getString(IntegralService.this, "zzcUserName");
            System.out.println(" server username : "+username);
            // The user name is concatenated as a raw path segment with no URL encoding, so it is
            // sent exactly as stored.
            String url = NetRequest.baseUrl+"/getTotalScore/2c949a735815ed45015900abc2237412/"+username+"/score.do";
            System.out.println(" zzc look url : "+url);
            NetRequest.getJsonObjectRequest(IntegralService.this,url,new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap<String ,Object> map=new HashMap<String, Object>();
                    map.put("s",false);
                    map.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,map,stamp);
                }

                @Override
                public void response(Object obj) {
                    Log.e("aaa",obj.toString());
                    IntegralResponse response = new Gson().fromJson(obj.toString(), IntegralResponse.class);
                    HashMap<String ,Object> map=new HashMap<String, Object>();
                    map.put("s",true);
                    // Success is reported without reading any flag from the body; the parsed
                    // object travels under the TOTALSCORE key.
                    map.put("TOTALSCORE",response);
                    returnMsgActivity(cmdId,map,stamp);
                }
            });
        }
    }
}
