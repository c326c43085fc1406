/*
 * Handles the school cookbook commands qryCookbook, addCookbook and deleCookbook. Each builds a
 * GET URL under NetRequest.baseUrl from the params map, sends it through
 * NetRequest.getJsonObjectRequest and answers through returnMsgActivity with the same cmdId and
 * stamp. Every request uses a NetWorkListener, so an UnauthorizedAccess reply triggers relogin and
 * a later retry instead of reaching response. Network errors reply with s false and a
 * communication-error message. Any other cmdId sends nothing and produces no reply.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.models.RecipeList;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeService extends ReLoginService {
    /**
     * Keys expected in the params map and the command ids; executeCommand compares against the
     * same string literals rather than these constants, so changing a value here alone does not
     * change the dispatch.
     */
    public static final String EXTRA_RECIPE_NAME = "name";
    public static final String EXTRA_PAGE_SIZE = "pageSize";
    public static final String EXTRA_PAGE_NO = "pageNo";
    public static final String EXTRA_COOK_DATE = "cookbookDate";
    public static final String EXTRA_CBDATE = "cbdate";
    public static final String EXTRA_SCHOOL_ID = "schoolId";
    public static final String EXTRA_FILE_ID = "fileid";
    public static final String EXTRA_COOK_TYPE = "type";
    public static final String COMMANDID_ADD_COOK = "addCookbook";
    public static final String COMMANDID_QUERY_COOK = "qryCookbook";
    public static final String COMMANDID_DELETE_COOK = "deleCookbook";

    public static final String EXTRA_COOK_ID = "cpid";

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId,params,stamp);
        // qryCookbook reads pageNo, pageSize, cbdate and schoolId with toString, so each must be
        // present; values go into the query unencoded and schoolId is sent as scode, e.g. pageNo 1
        // and pageSize 10 give school.do?pageNo=1&pageSize=10&cbdate=...&scode=...
        if("qryCookbook".equals(cmdId)){
            String pageNo  = params.get("pageNo").toString();
            String pageSize = params.get("pageSize").toString();
            String cbdate = params.get("cbdate").toString();
            String schoolCode = params.get("schoolId").toString();
            StringBuffer sb = new StringBuffer(NetRequest.baseUrl);
            sb.append("/qryCookbook/school.do?");
            sb.append("pageNo=");
            sb.append(pageNo);
            sb.append("&pageSize=");
            sb.append(pageSize);
            sb.append("&cbdate=");
            sb.append(cbdate);
            sb.append("&scode=");
            sb.append(schoolCode);

            Log.e("url",sb.toString());
            NetRequest.getJsonObjectRequest(this, sb.toString(),new NetWorkListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error", volleyError.toString());
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "与服务器通信异常");
                    returnMsgActivity(cmdId, error, stamp);

                }

                @Override
                public void response(Object response) {
                    Log.e("response", response.toString());
                    Gson gson = new Gson();
                    // Only s true or a failure other than UnauthorizedAccess arrives here; a
                    // failure reply is forwarded unchanged by the else branch.
                    HashMap result = gson.fromJson(response.toString(), HashMap.class);
                    boolean s = (boolean)result.get("s");
                    if(s) {
                        HashMap map = new HashMap();
                        try {
                            // The reply is parsed a second time with org.json to extract the d
                            // array, which Gson then maps to typed RecipeList objects; the untyped
                            // Gson HashMap above would hold them as generic maps.
                            JSONObject jsonObject = new JSONObject(response.toString());
                            JSONArray array = jsonObject.getJSONArray("d");

                            ArrayList<RecipeList> list = gson.fromJson(array.toString(), new TypeToken<ArrayList<RecipeList>>() {
                            }.getType());
                            map.put("s", true);
                            map.put("d", list);
                            // cbdate is optional in the reply and is added to the result only when
                            // the server sent it.
                            if(result.get("cbdate")!=null) {
                                String cbdate = result.get("cbdate").toString();
                                map.put("cbdate", cbdate);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            map.put("s", false);
                            map.put("m", "数据解析失败");
                        }
                        returnMsgActivity(cmdId, map, stamp);
                    }else{
                        returnMsgActivity(cmdId, result, stamp);
                    }
                }

            });
        }else if("addCookbook".equals(cmdId)){
            // schoolId and fileid are optional; when absent StringBuffer.append writes the text
            // null, so the URL carries schoolId=null or fileid=null. type, name and cookbookDate
            // must be present.
            String schoolId = null;
            if(params.get("schoolId")!=null){
                schoolId = params.get("schoolId").toString();
            }
            String type = params.get("type").toString();
            String name = params.get("name").toString();
            // Only the name is transformed; type, cookbookDate and the ids are appended as given.
            name = Base64.encodeFromDefaultString(name);
            String cookbookDate = params.get("cookbookDate").toString();
            String fileid = null;
            if(params.get("fileid")!=null) {
                fileid = params.get("fileid").toString();
            }
            StringBuffer sb = new StringBuffer(NetRequest.baseUrl);
            sb.append("/addCookbook/school.do?");
            sb.append("schoolId=");
            sb.append(schoolId);
            sb.append("&type=");
            sb.append(type);
            sb.append("&name=");
            sb.append(name);
            sb.append("&cookbookDate=");
            sb.append(cookbookDate);
            sb.append("&fileid=");
            sb.append(fileid);

            Log.e("url",sb.toString());
            NetRequest.getJsonObjectRequest(this, sb.toString(),new NetWorkListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error", volleyError.toString());
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "与服务器通信异常");
                    returnMsgActivity(cmdId, error, stamp);
                }

                @Override
                public void response(Object response) {
                    Log.e("response", response.toString());
                    Gson gson = new Gson();
                    // The parsed reply is returned as is, so the caller reads s and m from the
                    // server's own map.
                    HashMap result = gson.fromJson(response.toString(), HashMap.class);
                    returnMsgActivity(cmdId, result, stamp);
                }

            });
        }else if("deleCookbook".equals(cmdId)) {
            // Deletion needs only cpid, which must be present and is appended unencoded as the
            // sole query value.
            String cpid = params.get("cpid").toString();
            StringBuffer url = new StringBuffer(NetRequest.baseUrl);
            url.append("/deleCookbook/school.do?");
            url.append("cpid=");
            url.append(cpid);
            Log.e("url", url.toString());
            NetRequest.getJsonObjectRequest(this, url.toString(), new NetWorkListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error", volleyError.toString());
                    HashMap<String, Object> error = new HashMap<String, Object>();
                    error.put("s", false);
                    error.put("m", "与服务器通信异常");
                    returnMsgActivity(cmdId, error, stamp);
                }

                @Override
                public void response(Object response) {
                    Log.e("response", response.toString());
                    Gson gson = new Gson();
                    HashMap result = gson.fromJson(response.toString(), HashMap.class);
                    returnMsgActivity(cmdId, result, stamp);
                }

            });
        }
    }
}
