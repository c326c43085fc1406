/*
 * Searches schools one page at a time. Optional filters in params become query parameters, one
 * JSON GET is sent, and the "d" array of a successful reply is bound to a list of School. There is
 * no command dispatch, so every cmdId runs the same search. The success reply carries the server's
 * "fDate" next to the list. Failures come back as "s" false with a message.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FindSchoolService extends ReLoginService {

    /**
     * No cmdId check: any command sent to this service performs the search.
     */
    @Override
    protected void executeCommand(final String cmdId, HashMap params,
                                  final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        // Each filter stays null when its key is absent from params, and null filters are left out
        // of the URL.
        String lng = null, lat = null, name = null, state = null, jl = null, startLevel = null;
        //经纬度
        if (params.get("lng") != null) {
            lng = String.valueOf(params.get("lng"));
        }
        if (params.get("lat") != null) {
            lat = String.valueOf(params.get("lat"));
        }
        //幼儿园名称
        if (params.get("name") != null) {
            // The school name is Base64-encoded with the project's helper before it goes into the
            // query.
            name = Base64.encodeFromDefaultString(params.get("name").toString());
        }
        if (params.get("state") != null) {
            state = params.get("state").toString();
        }
        if (params.get("jl") != null) {
            jl = params.get("jl").toString();
        }
        if (params.get("startLevel") != null) {
            startLevel = params.get("startLevel").toString();
        }
        StringBuffer sb = new StringBuffer(NetRequest.baseUrl);
        sb.append("/findSchoolByInfo/");
        // "pageNo" is a path segment and, like "fDate" below, is required, since toString is
        // called on it.
        sb.append(params.get("pageNo").toString());
        sb.append("/school.do?");

        // lng is the only parameter appended without a leading "&". For example, lng 120, lat 30,
        // pageNo 3 and no other filters give
        // ".../findSchoolByInfo/3/school.do?lng=120&lat=30&fDate=...".
        if (lng != null) {
            sb.append("lng=");
            sb.append(lng);
        }

        if (lat != null) {
            sb.append("&lat=");
            sb.append(lat);
        }

        if (name != null) {
            sb.append("&name=");
            sb.append(name);
        }

        if (state != null) {
            sb.append("&state=");
            sb.append(state);
        }

        if (jl != null) {
            sb.append("&jl=");
            sb.append(jl);
        }
        if (startLevel != null) {
            sb.append("&startLevel=");
            sb.append(startLevel);
        }

        sb.append("&fDate=" + params.get("fDate").toString());


        Log.e("url", sb.toString());

        NetRequest.getJsonObjectRequest(this, sb.toString(), new NetWorkListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.toString());
                HashMap map = new HashMap();
                map.put("s", false);
                map.put("m", "网络连接错误");
                returnMsgActivity(cmdId, map, stamp);


            }

            @Override
            public void response(Object ret) {

                Log.e(" FindScholl + response", ret.toString());
                HashMap result = new Gson().fromJson(ret.toString(), HashMap.class);
                // "s" is read through toString and parseBoolean, so either a JSON boolean or the
                // text "true" (in any case) counts as success.
                boolean isful = Boolean.parseBoolean(result.get("s").toString());
                if (isful) {//若成功
                    try {
                        JSONObject object = new JSONObject(ret.toString());
                        // The TypeToken keeps the ArrayList<School> element type, so Gson builds
                        // School objects rather than generic maps.
                        ArrayList<School> schools = new Gson().fromJson(object.getJSONArray("d").toString(), new TypeToken<ArrayList<School>>() {
                        }.getType());
                        HashMap map = new HashMap();
                        map.put("s", isful);
                        map.put("d", schools);
                        // A success reply must include "fDate". If it is missing, toString throws
                        // into the catch below.
                        map.put("fDate", result.get("fDate").toString());
                        returnMsgActivity(cmdId, map, stamp);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        HashMap map = new HashMap();
                        map.put("s", false);
                        map.put("m", "数据解析错误");
                        returnMsgActivity(cmdId, map, stamp);
                    }
                } else {
                    // A reply whose "s" is not true is forwarded unchanged.
                    returnMsgActivity(cmdId, result, stamp);
                }

            }

        });


    }


}
