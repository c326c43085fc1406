/*
 * Handles a parent's family invitations and join requests. The commands list notices for one
 * family or for the current user, approve or refuse an application, invite a member by mobile
 * number, and ask to join a family by name. Each command builds a URL from values in params,
 * issues one JSON GET through NetRequest, and answers through returnMsgActivity with the original
 * cmdId and stamp. A network error always yields "s" false with the localized network-failure
 * string. A successful reply is either bound to FamilyCreateNoticeResponse or turned into a plain
 * map by GsonUtil.
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.FamilyCreateNoticeResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

/**
 * 家长方面的，邀请，通知
 */
public class FamilyCreateNoticeService extends ReLoginService {
    /**
     * Command ids are matched with case-sensitive equals, so callers must pass these exact texts.
     */
    public static final String NOTICE_LIST = "NOTICE_LIST";//按家庭获得消息通知
    public static final String MY_NOTICE_LIST = "MY_NOTICE_LIST";//获得家长方的消息通知

    /**
     * NOTICE_AGREE and NOTICE_REFUSE send the same approveInvitation request. Only the final path
     * segment differs: 1 for agree, 2 for refuse.
     */
    public static final String NOTICE_AGREE = "NOTICE_AGREE";//同意通知

    public static final String NOTICE_REFUSE = "NOTICE_REFUSE";//拒绝通知

    public static final String ADD_MEMBER = "ADD_MEMBER";//邀请成员


    public static final String JOIN_FAMILY = "JOIN_FAMILY";//加入创建请求


    /**
     * params is final so the response callbacks can still read applyId and fname when a reply
     * arrives.
     */
    @Override
    protected void executeCommand(final String cmdId, final HashMap params,
                                  final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        if (NOTICE_LIST.equals(cmdId)) {
            // "familyid" must be present, since toString is called on it.
            String familyId = params.get("familyid").toString();
            String url = NetRequest.baseUrl + "qryJoinFamilyByfid/" + familyId + "/family.do";
            NetRequest.getJsonObjectRequest(FamilyCreateNoticeService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object ret) {
                    // Binds the whole reply to FamilyCreateNoticeResponse and stores it under
                    // "familyCreateNoticeResponse". "s" is set to true without reading any flag
                    // from the server.
                    FamilyCreateNoticeResponse familyCreateNoticeResponse = new Gson().fromJson(ret.toString(), FamilyCreateNoticeResponse.class);
                    Log.e("mm", ret.toString());
                    HashMap map = new HashMap();
                    map.put("familyCreateNoticeResponse", familyCreateNoticeResponse);
                    map.put("s", true);
                    returnMsgActivity(cmdId, map, stamp);

                }
            });

        } else if (NOTICE_AGREE.equals(cmdId)) {
            // These values are concatenated unchanged, so a missing key becomes the text "null" in
            // the path. For example, applyId 7, familyid 3 and userid 9 give
            // ".../approveInvitation/7/3/9/1/family.do".
            Object applyId = params.get("applyId");
            Object familyCode = params.get("familyid");
            Object userCode = params.get("userid");
            String url = NetRequest.baseUrl + "approveInvitation/" + applyId + "/" + familyCode + "/" + userCode + "/1/family.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));


                    returnMsgActivity(cmdId, map, stamp);

                }

                @Override
                public void response(Object ret) {
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    // Echoes applyId back under "id". The key must still be in params when the
                    // reply arrives, since toString is called on it.
                    map.put("id", params.get("applyId").toString());

                    returnMsgActivity(cmdId, map, stamp);
                }
            });

        } else if (NOTICE_REFUSE.equals(cmdId)) {
            Object applyId = params.get("applyId");
            Object familyCode = params.get("familyid");
            Object userCode = params.get("userid");
            String url = NetRequest.baseUrl + "approveInvitation/" + applyId + "/" + familyCode + "/" + userCode + "/2/family.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));


                    returnMsgActivity(cmdId, map, stamp);

                }

                @Override
                public void response(Object ret) {
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    // Same echo of applyId under "id" as in the agree branch.
                    map.put("id", params.get("applyId").toString());

                    returnMsgActivity(cmdId, map, stamp);
                }
            });
        } else if (ADD_MEMBER.equals(cmdId)) {
            Object mobile = params.get("mobile");
            Object familyCode = params.get("familyid");
            // The path carries the invitee's mobile number first, then the family id.
            String url = NetRequest.baseUrl + "inviteJoinFamilyApply/" + mobile + "/" + familyCode + "/family.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();


                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));

                    returnMsgActivity(cmdId, map, stamp);

                }

                @Override
                public void response(Object ret) {
                    // The invite reply is returned exactly as GsonUtil maps it, with nothing
                    // added.
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    returnMsgActivity(cmdId, map, stamp);
                }
            });

        } else if (MY_NOTICE_LIST.equals(cmdId)) {
            // Takes no values from params. The path names no family, unlike NOTICE_LIST.
            String url = NetRequest.baseUrl + "qryJoinFamily/family.do";
            NetRequest.getJsonObjectRequest(FamilyCreateNoticeService.this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object ret) {
                    // Same binding as NOTICE_LIST: the typed response goes under
                    // "familyCreateNoticeResponse" with "s" forced true.
                    FamilyCreateNoticeResponse familyCreateNoticeResponse = new Gson().fromJson(ret.toString(), FamilyCreateNoticeResponse.class);
                    Log.e("mm", ret.toString());
                    HashMap map = new HashMap();
                    map.put("familyCreateNoticeResponse", familyCreateNoticeResponse);
                    map.put("s", true);
                    returnMsgActivity(cmdId, map, stamp);

                }
            });
        } else if (JOIN_FAMILY.equals(cmdId)) {
            // Uri.encode percent-escapes the family name so that spaces and non-ASCII characters
            // survive in the query string.
            String url = NetRequest.baseUrl + "addJoinFamilyApply/family.do?fname=" + Uri.encode((String) params.get("fname"));

            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));

                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void response(Object ret) {
                    HashMap map = GsonUtil.getHashMap(ret.toString());
                    // Returns the unencoded fname from params alongside the server's fields.
                    map.put("fname", params.get("fname"));
                    returnMsgActivity(cmdId, map, stamp);
                }
            });


        }
    }
}
