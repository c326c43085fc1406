/*
 * Serves school-related commands: listing schools, listing children, quitting a school, and a
 * mobile rate-plan flow of listing plans, reserving with a bind and confirming a staff bind. Each
 * branch reads its values from the parameter map, fills a URL template, sends it through
 * NetRequest and returns a map through returnMsgActivity with the caller's command id and stamp.
 * The two list queries rebuild d into typed School or Child lists and treat an empty list as
 * failure, while the other commands mostly forward the server map. Network errors always produce s
 * false with the network-failure string resource.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Child;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.models.response.ChinaMobileRateResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySchoolMenuService extends ReLoginService {
    public static final String CMDID_QRY_CHILD="qryChildByPid";
    public static final String CMDID_QRY_SCHOOL="qrySchoolByUid";
    //退出学校
    public static final String CMDID_QUIT_SCHOOL="quitSchool";
    //查询套餐信息
    public static final String CHINA_MOBILE_RATE_LIST="CHINA_MOBILE_RATE_LIST";
    //预订套餐时的绑定
    public static final String CHINA_MOBILE_RATE_RESERVE_BIND="CHINA_MOBILE_RATE_RESERVE_BIND";
    //第一个步中绑定后再绑定
    public static final String CHINA_MOBILE_RATE_STAFF_BIND="CHINA_MOBILE_RATE_STAFF_BIND";
    public static final String TMP_UPDATE_VIDEO_STATUS="TMP_UPDATE_VIDEO_STATUS";
    /**
     * Keys read from the param map. A branch that needs a key calls toString on its value
     * directly, so a missing key throws before any request is sent.
     */
    public static final String EXTRA_USER_ID="userId";
    public static  final String EXTRA_ROLE_CODE="roleCode";
    public static final String EXTRA_CHILD_ID="childid";
    public static  final String EXTRA_SCHOOL_CODE="schoolcode";
    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        super.executeCommand(cmdId, param, stamp);
        // Branches are independent; an id that matches none of them sends no request and no reply
        // from this class.
        if(CMDID_QRY_SCHOOL.equals(cmdId)){
            String schoolcode=param.get(EXTRA_SCHOOL_CODE).toString();
            String url= String.format(NetRequest.qrySchoolByUid,schoolcode);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this,url,new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String ,Object> hashMap=new HashMap<String, Object>();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object obj) {
                    Log.e("response",obj.toString());
                    // Gson reads the whole body into a generic map first, so the server's s and m
                    // survive. s must be a JSON boolean, because it is cast directly.
                    HashMap<String,Object> hashMap=new Gson().fromJson(obj.toString(),HashMap.class);
                    boolean s=(boolean)hashMap.get("s");
                    if(s){
                        try {
                            // The d array is parsed a second time from the raw text so that Gson
                            // can build School objects through the typed TypeToken instead of the
                            // nested maps the generic parse produced.
                            JSONObject jsonObject=new JSONObject(obj.toString());
                            JSONArray jsonArray=jsonObject.getJSONArray("d");
                            ArrayList<School> array= new Gson().fromJson(jsonArray.toString(),new TypeToken<ArrayList<School>>(){}.getType());
                            // Only a non-empty list is kept. An empty or null list flips s to
                            // false with a no-more-data message, so a reply of s true with d []
                            // reaches the caller as a failure.
                            if(array!=null&&array.size()>0){
                                hashMap.put("d",array);
                            }else{
                                hashMap.put("s",false);
                                hashMap.put("m","没有找到其他的数据");
                            }
                        }catch (Exception e){
                            hashMap.put("s",false);
                            hashMap.put("m","数据解析错误");
                        }

                    }

                    returnMsgActivity(cmdId,hashMap,stamp);
                }
            });
        }else if(CMDID_QRY_CHILD.equals(cmdId)){
            // The child lookup mirrors the school lookup, with the child id in the qryChildByPid
            // template and Child objects in d.
            String childid=param.get(EXTRA_CHILD_ID).toString();
            String url=String.format(NetRequest.qryChildByPid,childid);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this,url,new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String ,Object> hashMap=new HashMap<String, Object>();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object obj) {
                    Log.e("response",obj.toString());
                    HashMap<String,Object> hashMap=new Gson().fromJson(obj.toString(),HashMap.class);
                    boolean s=(boolean)hashMap.get("s");
                    if(s){
                        try {
                            JSONObject jsonObject=new JSONObject(obj.toString());
                            JSONArray jsonArray=jsonObject.getJSONArray("d");
                            ArrayList<Child> array= new Gson().fromJson(jsonArray.toString(),new TypeToken<ArrayList<Child>>(){}.getType());
                            // Same empty-list rule as for schools: finding no children is reported
                            // as a failure.
                            if(array!=null&&array.size()>0){
                                hashMap.put("d",array);
                            }else{
                                hashMap.put("s",false);
                                hashMap.put("m","没有找到其他的数据");
                            }
                        }catch (Exception e){
                            hashMap.put("s",false);
                            hashMap.put("m","数据解析错误");
                        }


                    }
                    returnMsgActivity(cmdId,hashMap,stamp);
                }
            });
        }else if (CMDID_QUIT_SCHOOL.equals(cmdId)){
            String schoolcode=param.get(EXTRA_SCHOOL_CODE).toString();
            String userId=param.get(EXTRA_USER_ID).toString();
            String roleCode=param.get(EXTRA_ROLE_CODE).toString();
            // Three values fill the quitSchool template in order: school code, user id, role code.
            String url=String.format(NetRequest.quitSchool,schoolcode,userId,roleCode);
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this,url,new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error",volleyError.toString());
                    HashMap<String ,Object> hashMap=new HashMap<String, Object>();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object obj) {
                    Log.e("response",obj.toString());
                    // The server's reply is forwarded as the generic Gson map with no typed
                    // conversion or extra checks.
                    HashMap hashMap=new Gson().fromJson(obj.toString(),HashMap.class);
                    returnMsgActivity(cmdId,hashMap,stamp);
                }
            });
        }else if(CHINA_MOBILE_RATE_LIST.equals(cmdId)){
            String  mobile=param.get("mobile").toString();
            String sCode=param.get("sCode").toString();
            // The mobile number and sCode become the two path segments; for example, values M and
            // S yield baseUrl/get/M/S/rate/info.do.
            String url=String.format(NetRequest.baseUrl+"/get/%s/%s/rate/info.do",mobile,sCode);
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this, url, new NetWorkListener() {

                @Override
                protected void response(Object obj) {
                    ChinaMobileRateResponse chinaMobileRateResponse=new Gson().fromJson(obj.toString(),ChinaMobileRateResponse.class);
                    HashMap hashMap=new HashMap();
                    // s is set to true for any body Gson maps, without reading a flag from the
                    // reply; the parsed object travels under chinaMobileRateResponse.
                    hashMap.put("s",true);
                    hashMap.put("chinaMobileRateResponse",chinaMobileRateResponse);
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap<String ,Object> map=new HashMap<String, Object>();
                    map.put("s",false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,map,stamp);
                }
            });

        }else if(CHINA_MOBILE_RATE_RESERVE_BIND.equals(cmdId)){
            String ecid=param.get("ecid").toString();
            String rateId=param.get("rateId").toString();
            String discount=param.get("discount").toString();
            String mobile=param.get("mobile").toString();
            String sCode=param.get("sCode").toString();
            String childId=param.get("childId").toString();
            String rateDetail=param.get("rateDetail").toString();
            // Six values become path segments in the order ecid, rateId, discount, mobile, sCode,
            // childId. rateDetail is Base64-encoded and passed as the rateDetail query value, and
            // it is the only value encoded here.
            String url=String.format(NetRequest.baseUrl+"/send/%s/%s/%s/%s/%s/%s/reserveBind.do?rateDetail=%s",ecid,rateId,discount,mobile,sCode,childId,
                    Base64.encodeFromDefaultString(rateDetail));
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this, url, new NetWorkListener() {
                @Override
                protected void response(Object obj) {
                    // Bind replies go back as the map GsonUtil builds from the body, so the
                    // success and message keys are whatever the server sends.
                    HashMap hashMap=GsonUtil.getHashMap(obj.toString());
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap<String ,Object> map=new HashMap<String, Object>();
                    map.put("s",false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,map,stamp);
                }
            });
        }else if(CHINA_MOBILE_RATE_STAFF_BIND.equals(cmdId)){
            String reserveNum=param.get("reserveNum").toString();
            String code=param.get("code").toString();
            String id=param.get("id").toString();
            // The second bind step takes reserveNum, code and id as three path segments, filled in
            // that order.
            String url=String.format(NetRequest.baseUrl+"/send/%s/%s/%s/staffBind.do",reserveNum,code,id);
            NetRequest.getJsonObjectRequest(MySchoolMenuService.this, url, new NetWorkListener() {
                @Override
                protected void response(Object obj) {
                    HashMap hashMap=GsonUtil.getHashMap(obj.toString());
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap<String ,Object> map=new HashMap<String, Object>();
                    map.put("s",false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,map,stamp);
                }
            });
        }

    }
}
