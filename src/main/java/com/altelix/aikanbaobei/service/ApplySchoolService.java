/*
 * Handles two school-joining commands, getChildren and apply, each keyed by a school code. Each
 * command issues a Volley GET and passes the reply map back through returnMsgActivity with the
 * original cmdId and stamp. Network failures become a map with s false and a fixed message, so the
 * receiver gets the same shape whether the request failed or the server refused. For getChildren,
 * a successful reply with f true has its d list turned into Child objects before it is returned.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.models.Child;
import com.altelix.aikanbaobei.network.NetRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplySchoolService extends ReLoginService {
    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        super.executeCommand(cmdId, param, stamp);
        Log.e("ApplySchoolService","executeCommand");
        // schoolCode is read before the command is matched, so param must hold it for both
        // commands; a missing key makes toString throw.
        final String schoolCode = param.get("schoolCode").toString();
        // The match ignores case, so "GETCHILDREN" also matches; an unmatched cmdId sends nothing
        // and returns nothing.
        if ("getChildren".equalsIgnoreCase(cmdId)) {
            final String url = String.format(NetRequest.baseUrl + "/getChildByPid/%s/family.do", schoolCode);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    // The error map copies the server's s/m fields, so the receiver can treat a
                    // dropped connection like a rejected request.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接异常");
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("response",o.toString());
                    HashMap<String, Object> data = new Gson().fromJson(o.toString(), HashMap.class);
                    // s defaults to false when absent, and parseBoolean is true only for the text
                    // "true" in any case, so a value such as "1" counts as false.
                    boolean s=false;
                    if (data.get("s")!=null) {
                        s = Boolean.parseBoolean(data.get("s").toString());
                    }
                    boolean f=false;
                    if (s) {
                        if (data.get("f") != null) {
                            f = Boolean.parseBoolean(data.get("f").toString());
                        }
                        // The d list is converted only when both s and f are true; otherwise the
                        // parsed reply is returned unchanged.
                        if (f){
                            ArrayList<Child> childList;
                            // Gson first parsed d into generic maps, so it is written back to JSON
                            // and re-read with a TypeToken to get ArrayList<Child>, which then
                            // replaces d in the same map.
                            childList = new Gson().fromJson(new Gson().toJson(data.get("d")), new TypeToken<ArrayList<Child>>(){}.getType());
                            data.put("d", childList);
                        }
                    }
                    returnMsgActivity(cmdId,data,stamp);
                }
            });
        } else if ("apply".equalsIgnoreCase(cmdId)) {
            // studentId is optional; without it, the query ends in "studentId=" with an empty
            // value.
            String childId = "";
            if (param.get("studentId")!=null){
                childId = param.get("studentId").toString();
            }
            final String url = String.format(NetRequest.baseUrl + "addJoinSchoolApply/%s/school.do?studentId=%s", schoolCode,childId);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接异常");
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("response",o.toString());
                    // The apply reply is forwarded as parsed, with no check of s.
                    HashMap<String, Object> data = new Gson().fromJson(o.toString(), HashMap.class);
                    returnMsgActivity(cmdId,data,stamp);
                }
            });
        }
    }
}
