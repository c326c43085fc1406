/*
 * Reads and edits a school's introduction. getIntroduce fetches it by school code and maps d to a
 * SchoolIntroduction, and addIntroduce sends Base64-encoded text plus a comma-joined list of file
 * ids. Both use NetWorkListener from ReLoginService, so super.executeCommand is called first and
 * an UnauthorizedAccess reply leads to relogin instead of a response. Command ids are compared
 * ignoring case.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.models.SchoolIntroduction;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SchoolIntroduceService extends ReLoginService{


    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId,params,stamp);
        // schoolCode is read before dispatch, so every command, including an unrecognised one,
        // needs it in params or toString throws.
        String schoolCode =params.get("schoolCode").toString();
        if(cmdId.equalsIgnoreCase("getIntroduce")){
            String url = String.format(NetRequest.getSchoolIntroduce,schoolCode);
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener(){

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "网络连接异常");
                    returnMsgActivity(cmdId, error, stamp);

                }

                @Override
                public void response(Object response) {
                    Log.e("response",response.toString());
                    Gson gson = new Gson();
                    HashMap<String, Object> map = gson.fromJson(response.toString(), HashMap.class);
                    boolean s = (boolean) map.get("s");
                    // On success d is replaced in the same map by a typed SchoolIntroduction. On a
                    // parse failure s becomes false and m is set, but any raw d stays. A failed
                    // reply is forwarded unchanged.
                    if(s) {
                    try{
                        // org.json re-reads the reply only to pull d back out as JSON text, since
                        // the Gson map holds it as generic maps.
                        JSONObject jsonObject = new JSONObject(response.toString());

                        SchoolIntroduction schoolIntroduction = gson.fromJson(jsonObject.get("d").toString(),SchoolIntroduction.class);
                        map.put("d",schoolIntroduction);
                    }catch(Exception e){
                        map.put("s",false);
                        map.put("m","数据解析失败");
                    }
                    }
                    returnMsgActivity(cmdId,map,stamp);
                }
            });

        }else if(cmdId.equalsIgnoreCase("addIntroduce")){
            String introduce = params.get("introduce").toString();
            introduce = Base64.encodeFromDefaultString(introduce);
            @SuppressWarnings("unchecked")
			List<String> list = (List<String>) params.get("fileids");
            StringBuffer fileids = new StringBuffer();
            // A null or empty fileids list yields an empty string; otherwise ids are joined with
            // commas, e.g. [a, b, c] becomes a,b,c.
            if(list!=null&&list.size()>0) {

                for (int i = 0; i < list.size(); i++) {
                    if (i != 0) {
                        fileids.append(",");
                    }
                    fileids.append(list.get(i));
                }
            }
            // The school code, encoded introduction and joined ids are passed to String.format
            // with NetRequest.editSchoolIntroduce in that order; none of them is URL-encoded here.
            String url = String.format(NetRequest.editSchoolIntroduce,schoolCode,introduce,fileids.toString());
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(this, url,new NetWorkListener(){

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, error, stamp);

                }

                @Override
                public void response(Object response) {
                    Log.e("response",response.toString());
                    Gson gson = new Gson();
                    HashMap map = gson.fromJson(response.toString(), HashMap.class);
                    returnMsgActivity(cmdId,map,stamp);
                }
            });
        }
    }
}
