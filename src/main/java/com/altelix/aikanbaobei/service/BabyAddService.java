/*
 * Runs child and family-member commands against the server: add, read and update a child, and
 * read, update and remove a member's family status. executeCommand picks the branch by exact match
 * on the cmdId constants and builds a GET URL from entries in param. Each listener then returns a
 * result map through returnMsgActivity with the same cmdId and stamp. Network failures always
 * yield s false plus the localized network-error text. Other replies pass on as a map, except that
 * BABY_INFO flattens its d object into top-level keys.
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class BabyAddService extends ReLoginService{
    public BabyAddService() {
        // Passes this fixed name to the ReLoginService constructor.
        super("BabyAddService");
    }

    /**
     * Commands are compared with equals, so callers must pass these exact strings, case included.
     */
    public static final String BABY_ADD="BABY_ADD";
    public static final String BABY_INFO="BABY_INFO";
    public static final String BABY_UPDATE="BABY_UPDATE";
    public static final String MEMBER_INFO="MEMBER_INFO";
    public static final String MEMBER_UPSATE="MEMBER_UPSATE";
    public static final String MEMBER_DELETE="MEMBER_DELETE";
    @Override
    protected void executeCommand(final String cmdId, HashMap param, final long stamp) {
        // ReLoginService's own handling runs first for every command, before the branch here.
        super.executeCommand(cmdId, param, stamp);
        if (BABY_ADD.equals(cmdId)) {
            // Every key read here must be present in param, since toString on a missing value
            // throws; this branch reads familyId in camel case, while the member branches use
            // familyid.
            String familyId=param.get("familyId").toString();
            String name=param.get("name").toString();
            String sex=param.get("sex").toString();
            String birthday=param.get("birthday").toString();
            String interest=param.get("interest").toString();
            String fileId=param.get("fileId").toString();
            // Only name and interest are encoded with Uri.encode, because they carry free text;
            // sex, birthday and fileId go in as given. For example, an interest of "ball games" is
            // sent as ball%20games.
            String url=NetRequest.baseUrl+"/add/child/"+familyId+"/info.do?trueName="+Uri.encode(name)+"&sex="+sex+"&birthday="+birthday+"&interest="+Uri.encode(interest)+"&fileId="+fileId;
            NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error map mirrors the server's s/m fields, so a network failure looks
                    // like a rejected request to the receiver.
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    // GsonUtil.getHashMap turns the reply text into the map that is returned
                    // unchanged.
                    HashMap map= GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }
            //孩子信息
        else if (BABY_INFO.equals(cmdId)) {
            // The child's id comes from the userid key.
            String childId=param.get("userid").toString();
            String url=NetRequest.baseUrl+"/qryChildInfo/"+childId+"/family.do";
            NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    // The map is built by hand rather than through GsonUtil, so that the fields
                    // inside d are copied to top-level keys.
                    HashMap map=new HashMap();
                        try {
                        // A non-JSON reply or a missing key throws. The catch keeps whatever was
                        // put so far, and the map is still returned. If d is absent, getJSONObject
                        // fails before s is stored, so the map is empty. If only INTEREST is
                        // absent, every other key is present.
                        JSONObject job=new JSONObject(o.toString());
                        JSONObject dObj=job.getJSONObject("d");

                        map.put("s",job.getBoolean("s"));
                        map.put("ID",dObj.getString("ID"));
                        map.put("SEX",dObj.getString("SEX"));
                        map.put("FILEID",dObj.getString("FILEID"));
                        map.put("BIRTHDAY",dObj.getString("BIRTHDAY"));
                        map.put("NAME",dObj.getString("NAME"));
                        map.put("INTEREST",dObj.getString("INTEREST"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // This line is reached on success and on failure alike, so the receiver must
                    // check for s itself.
                    returnMsgActivity(cmdId,map,stamp);
                }
            });
        }
            //孩子信息修改
           else if (BABY_UPDATE.equals(cmdId)) {
            String childId=param.get("userid").toString();
            String name=param.get("name").toString();
            String sex=param.get("sex").toString();
            String birthday=param.get("birthday").toString();
            String interest=param.get("interest").toString();
            String fileId=param.get("fileId").toString();
            // The update uses upper-case query names and sends the id as a query parameter rather
            // than in the path; only NAME and INTEREST are encoded.
            String url=NetRequest.baseUrl+"/updateChild/family.do?ID="+childId+"&NAME="+Uri.encode(name)+"&SEX="+sex+"&BIRTHDAY="+birthday+"&INTEREST="+Uri.encode(interest)+"&FILEID="+fileId;
               NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    HashMap map= GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }
            //成员删除
          else if (MEMBER_DELETE.equals(cmdId)) {
            String childId=param.get("userid").toString();
            String familyId=param.get("familyid").toString();
            String flag=param.get("f").toString();
            // The flag from key f fills the third path segment; for example, userid 7, familyid 3
            // and f 1 give /quitFamily/7/3/1/family.do after baseUrl.
            String url=NetRequest.baseUrl+"/quitFamily/"+childId+"/"+familyId+"/"+flag+"/family.do";
            NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    HashMap map= GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }
            //成员修改
         else if (MEMBER_UPSATE.equals(cmdId)) {
            String childId=param.get("userid").toString();
            String familyId=param.get("familyid").toString();
            // The status value comes from key dw and fills the same path slot that f fills for
            // deletion.
            String flag=param.get("dw").toString();
            String url=NetRequest.baseUrl+"/updateFamilyStatus/"+childId+"/"+familyId+"/"+flag+"/family.do";
            NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    HashMap map= GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }
            //成员信息
         else if (MEMBER_INFO.equals(cmdId)) {
            String childId=param.get("userid").toString();
            String familyId=param.get("familyid").toString();
            // This read-only query uses the same userid/familyid path pair as the update and
            // delete branches.
            final String url=NetRequest.baseUrl+"/qryFamilyStatus/"+childId+"/"+familyId+"/family.do";
            NetRequest.getJsonObjectRequest(this, url, new ReLoginService.NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap hashMap=new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m",getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hashMap, stamp);
                    error.printStackTrace();
                }

                @Override
                public void response(Object o) {
                    // The member status reply is forwarded as parsed, with no check of s.
                    HashMap map= GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        }
    }
}
