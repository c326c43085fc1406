/*
 * Queries video information for two commands that share one request path. qryVideoInfo fills the
 * monitorQuery template with school code, role code and child id, while qryOpenVideoInfo fills its
 * template with the school code only. The reply is first read as a generic map. When its s flag is
 * true, the d object is parsed again into a VideoInfo that replaces the generic value. That map,
 * or an error map, is returned through returnMsgActivity.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.models.VideoInfo;
import com.altelix.aikanbaobei.network.NetRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class MonitorService extends ReLoginService {

    public static final String COMMONID_QUERY = "qryVideoInfo";
    public static final String COMMONID_OPEN_VIDEO = "qryOpenVideoInfo";

  public static final String  EXTRA_SCHOOL_CODE="schoolcode";
    public static  final String EXTRA_ROLE_CODE="rolecode";
    public static  final String EXTRA_CHILD_ID="childId";
    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        super.executeCommand(cmdId, param, stamp);
        if(COMMONID_QUERY.equals(cmdId)||COMMONID_OPEN_VIDEO.equals(cmdId)){
            // Each parameter defaults to an empty string when its key is absent, so the format
            // still gets its arguments and an absent value shows up as an empty segment.
            String schoolcode="";
            if(param.get(EXTRA_SCHOOL_CODE)!=null){
                schoolcode=param.get(EXTRA_SCHOOL_CODE).toString();
            }

            String rolecode="";
            if(param.get(EXTRA_ROLE_CODE)!=null){
                rolecode=param.get(EXTRA_ROLE_CODE).toString();
            }
            String childId="";
            if (param.get(EXTRA_CHILD_ID)!=null){
                childId=param.get(EXTRA_CHILD_ID).toString();
            }
            String url=null;
            if(COMMONID_QUERY.equals(cmdId)){
                url= String.format(NetRequest.monitorQuery, schoolcode,rolecode,childId);
            }else if(COMMONID_OPEN_VIDEO.equals(cmdId)){
                url= String.format(NetRequest.qryOpenVideoInfo,schoolcode);
            }

            Log.e("MonitorService", url);
            NetRequest.getJsonObjectRequest(MonitorService.this,url,new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error", volleyError.toString());
                    HashMap<String, Object> error = new HashMap<>();
                    error.put("s", false);
                    error.put("m", "网络连接发生错误");
                    returnMsgActivity(cmdId, error, stamp);
                }

                @Override
                public void response(Object obj) {
                    Log.e("response", obj.toString());
                    HashMap<String,Object> hashMap=new Gson().fromJson(obj.toString(),HashMap.class);
                    boolean s=(boolean)hashMap.get("s");
                    if(s){
                        try {
                            // The generic Gson parse leaves d as nested maps, so the raw text is
                            // parsed again to pull d out as its own JSON and map it onto
                            // VideoInfo. For example, a body with s true and d holding the video
                            // fields leaves the d entry as a VideoInfo.
                            JSONObject jsonObject=new JSONObject(obj.toString());
                            VideoInfo videoInfo=new Gson().fromJson(jsonObject.getJSONObject("d").toString(), VideoInfo.class);
                            hashMap.put("d",videoInfo);
                        }catch (Exception e){
                            // A missing or non-object d, or a Gson mapping failure, turns the
                            // reply into a failure with a parse-error message while keeping the
                            // other server fields.
                            hashMap.put("s",false);
                            hashMap.put("m","数据解析出错");
                        }


                    }
                    returnMsgActivity(cmdId, hashMap, stamp);
                }
            });
        }

    }
}
