/*
 * Handles the family screens through five commands: loading the family main menu from the server
 * or from the local cache, creating a family, listing families and switching the current family.
 * Server commands build URLs from NetRequest.baseUrl, send them with NetRequest and reply
 * asynchronously from the listener. The local command reads MenuCacheManager synchronously. The
 * remote menu reply is written to the cache that LOCAL_MYJIA_SHOW reads, which ties the two
 * commands together. Maps built here use s for success, m for the message, and jia or d for the
 * payload.
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.MenuCacheManager;
import com.altelix.aikanbaobei.models.response.MyJiaResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;
import com.altelix.aikanbaobei.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJiaService extends ReLoginService {
    public static final String CREATE_FAMILY = "CREATE_FAMILY";
    public static final String REMOTE_MYJIA_SHOW = "REMOTE_MYJIA_SHOW";
    //查询家庭列表
    public static final String FAMILY_LIST="FAMILY_LIST";
    //切换家庭
    public static final String CHANGE_FAMILY="CHANGE_FAMILY";
    //从本地加载菜单的数据
    public static final String LOCAL_MYJIA_SHOW="LOCAL_MYJIA_SHOW";
    public MyJiaService() {
        super("MyJiaService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        super.executeCommand(cmdId, param, stamp);
      if(REMOTE_MYJIA_SHOW.equals(cmdId)){
          // Fixed endpoint that takes nothing from param.
          String url=NetRequest.baseUrl+"/show/family/main.do";
          NetRequest.getJsonObjectRequest(MyJiaService.this,url,new NetWorkListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                  HashMap<String ,Object> map=new HashMap<String, Object>();
                  map.put("s",false);
                  map.put("m",getResources().getString(R.string.error_fail_network));
                  returnMsgActivity(cmdId,map,stamp);
              }

              @Override
              public void response(Object obj) {
                  //把菜单放到到本地
                  MenuCacheManager.saveMenuJia(MyJiaService.this.getApplicationContext(),obj.toString());
                  // The raw text is cached before parsing, so the stored copy is the exact server
                  // body and the local command can parse it the same way later.
                  MyJiaResponse response = new Gson().fromJson(obj.toString(), MyJiaResponse.class);
                  Log.e("zzc family",obj.toString());
                  HashMap<String ,Object> map=new HashMap<String, Object>();
                  map.put("jia",response);
                  // s is set to true without reading any flag from the body, provided the parse
                  // above did not throw.
                  map.put("s",true);
                  returnMsgActivity(cmdId,map,stamp);
              }
          });
      }else if(CREATE_FAMILY.equals(cmdId)){
          String familyName=param.get("fn").toString();
          // Uri.encode percent-encodes the family name so spaces and non-ASCII characters survive
          // in the query; for example, a space becomes %20 in the fName value.
          String url=NetRequest.baseUrl+"/add/family/info.do?fName="+Uri.encode(familyName);
          NetRequest.getJsonObjectRequest(MyJiaService.this, url, new NetWorkListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                  HashMap<String ,Object> map=new HashMap<String, Object>();
                  map.put("s",false);
                  map.put("m",getResources().getString(R.string.error_fail_network));
                  returnMsgActivity(cmdId,map,stamp);
              }

              @Override
              public void response(Object obj) {
                  HashMap map= GsonUtil.getHashMap(obj.toString());
                  Log.e("MM",obj.toString());
                  returnMsgActivity(cmdId,map,stamp);
              }

          });
      }else if(FAMILY_LIST.equals(cmdId)){
          // The familyid key must be present, and its value is placed in the path without
          // encoding.
          String familyid=param.get("familyid").toString();
          String url=NetRequest.baseUrl+"/qryFamilyListByUid/"+familyid+"/family.do";
          NetRequest.getJsonObjectRequest(MyJiaService.this, url, new NetWorkListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                  HashMap<String ,Object> map=new HashMap<>();
                  map.put("s",false);
                  map.put("m",getResources().getString(R.string.error_fail_network));
                  returnMsgActivity(cmdId,map,stamp);
              }

              @Override
              public void response(Object obj) {
                  // The generic map keeps the server's own s and m; only the d value is replaced
                  // below.
                  HashMap map = GsonUtil.getHashMap(obj.toString());
                  try {
                      JSONObject jsonObject=new JSONObject(obj.toString());
                      JSONArray jsonArray=jsonObject.getJSONArray("d");
                      // The raw ArrayList token gives no element type, so Gson turns each family
                      // object into a map.
                      ArrayList<Map> arrayList= new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList>() {}.getType());
                      // An empty d array is reported as failure with a no-more-data message; for
                      // example, d equal to [] sets s to false.
                      if(arrayList==null||arrayList.size()<=0){
                          map.put("s",false);
                          map.put("m","没有找到其他的数据");
                      }else{
                          map.put("d",arrayList);
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                 returnMsgActivity(cmdId,map,stamp);
              }
          });
      }else if(CHANGE_FAMILY.equals(cmdId)){
          String familyid=param.get("familyid").toString();
          // The switch reply has the same shape as the remote menu, so it is parsed into
          // MyJiaResponse under jia. Unlike REMOTE_MYJIA_SHOW, it is not written to the menu
          // cache.
          String url=NetRequest.baseUrl+"/change/myFamily/"+familyid+"/main.do";
          NetRequest.getJsonObjectRequest(MyJiaService.this, url, new NetWorkListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                   HashMap<String ,Object> map=new HashMap<>();
                  map.put("s",false);
                  map.put("m",getResources().getString(R.string.error_fail_network));
                  returnMsgActivity(cmdId,map,stamp);
              }

              @Override
              public void response(Object obj) {
                  Log.e("response::",obj.toString());

                  MyJiaResponse response = new Gson().fromJson(obj.toString(), MyJiaResponse.class);
                  HashMap<String ,Object> map=new HashMap<String, Object>();
                  map.put("jia",response);
                  map.put("s",true);
                  returnMsgActivity(cmdId, map, stamp);
              }
          });
      }else if(LOCAL_MYJIA_SHOW.equals(cmdId)){
          String response=MenuCacheManager.getMenuJia(MyJiaService.this.getApplicationContext());
          HashMap<String ,Object> map=new HashMap<String, Object>();
          // Only a non-blank cached string is parsed and sent back with s true.
          if(!StringUtil.isBlank(response)){
              MyJiaResponse jiaResponse=new Gson().fromJson(response, MyJiaResponse.class);
              map.put("jia",jiaResponse);
              map.put("s",true);
              returnMsgActivity(cmdId, map, stamp);
          }else{
              map.put("s",false);
          }

      }

    }
}
