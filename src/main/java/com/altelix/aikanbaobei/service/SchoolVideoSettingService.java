/*
 * Handles the school's video-channel settings: listing the channels, querying the open-video
 * setting and updating it, all for one school code. Each command fills a URL template from
 * NetRequest with the school code and, for updates, the relation value. It sends one request
 * through getJsonObjectRequest and returns a map through returnMsgActivity, keyed by the same
 * cmdId and stamp. Replies are parsed with a plain Gson into a HashMap. The list command also
 * converts "d" into VideoChannel objects, and network errors return "s" false with a
 * connection-error message.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.network.NetRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SchoolVideoSettingService extends ReLoginService {
    /**
     * These action strings double as the cmdId values that executeCommand compares against.
     */
    public static final String ACTION_LIST = "com.altelix.aikanbaobei.service.action.school.video.setting.list";
    public static final String ACTION_UPDATE_OPEN_VIDEO="com.altelix.aikanbaobei.service.action.updateOpenVideo";
    public static final String ACTION_QRY_OPEN_VIDEO="com.altelix.aikanbaobei.service.action.qryOpenVideo";

    public static final String EXTRA_SCHOOL_CODE = "com.altelix.aikanbaobei.service.extra.school.code";
    public static final String EXTRA_VIDEO_RELATION = "com.altelix.aikanbaobei.service.extra.videoRelation";

    public SchoolVideoSettingService() {
        super("SchoolVideoSettingService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId, params, stamp);

        // The school code is read before the dispatch, so every command, including an unknown one,
        // needs EXTRA_SCHOOL_CODE in params or toString throws.
        final String schoolCode = params.get(EXTRA_SCHOOL_CODE).toString();
        if (ACTION_LIST.equals(cmdId)) {
            // NetRequest.getVideoList is a format template whose single %s takes the school code.
            String url = String.format(NetRequest.getVideoList, schoolCode);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("errorr", volleyError.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("o", o.toString());

                    // Parsing into a raw HashMap leaves "s" as a Boolean. If the reply has no "s",
                    // unboxing it throws and no result is returned.
                    HashMap<String, Object> map = new Gson().fromJson(o.toString(), HashMap.class);
                    boolean s = (boolean) map.get("s");
                    if (s) {
                        try{
                            JSONObject jsonObject = new JSONObject(o.toString());
                            // "d" is parsed a second time through a TypeToken so that its entries
                            // become VideoChannel objects rather than the generic maps the raw
                            // HashMap parse produces.
                            ArrayList<VideoChannel> videoList = new Gson().fromJson(jsonObject.getJSONArray("d").toString(), new TypeToken<ArrayList<VideoChannel>>() {
                            }.getType());

                            // A null or empty channel list is turned into a failure with a "no
                            // data" message, so a success result always carries at least one
                            // channel.
                            if(videoList != null && videoList.size() >0){
                                map.put("s", s);
                                map.put("d", videoList);
                            }else{
                                map.put("s", false);
                                map.put("m", "没有找到数据");
                            }
                        }catch (Exception e){
                            map.put("s", false);
                            map.put("m", "数据解析出错");
                        }
                    }
                    // When the server's "s" is false, its map is returned unchanged, including any
                    // message it sent.
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }else if(ACTION_UPDATE_OPEN_VIDEO.equals(cmdId)){
            String videoRelation = params.get(EXTRA_VIDEO_RELATION).toString();
            // The updateOpenVideo template takes two %s values, filled in order: first the school
            // code, then the video relation value. EXTRA_VIDEO_RELATION must be present in params.
            String url = String.format(NetRequest.updateOpenVideo, schoolCode, videoRelation);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("errorr", volleyError.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object o) {
                    Log.e("response", o.toString());
                    // The server's reply map is returned as is, with no check of its "s".
                    HashMap<String, Object> map = new Gson().fromJson(o.toString(), HashMap.class);
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }else if(ACTION_QRY_OPEN_VIDEO.equals(cmdId)){
            // The qryOpenVideo template takes only the school code, and the reply map is passed
            // back unchanged.
            String url = String.format(NetRequest.qryOpenVideo, schoolCode);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                protected void response(Object o) {
                    Log.e("response", o.toString());
                    HashMap<String, Object> map = new Gson().fromJson(o.toString(), HashMap.class);
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("errorr", volleyError.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, map, stamp);
                }
            });

        }
    }
}
