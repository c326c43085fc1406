/*
 * Handles the flower-sending commands: fetching a class's children together with their flower
 * data, and sending flowers to a set of children. Each command builds a URL on NetRequest.baseUrl
 * and sends one request through getJsonObjectRequest. The server reply is returned, converted to a
 * map, through returnMsgActivity with the same cmdId and stamp. A network failure returns "s"
 * false with the network-error text.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;
import java.util.HashSet;

public class SendFlowerService extends ReLoginService {
    public static final String GET_CHILDS_SAFFLOWER = "GET_CHILDS_SAFFLOWER";
    public static final String DO_SEND = "DO_SEND";

    public SendFlowerService() {
        super("SendFlowerService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId,params,stamp);
        if (GET_CHILDS_SAFFLOWER.equals(cmdId)) {
            Object sid = params.get("sid");
            Object cid = params.get("cid");
            // The path is appended directly to baseUrl with no separator added. For example, sid 5
            // and cid 7 give baseUrl + "get/childs/safflower/5/7/list.do". A missing sid or cid is
            // appended as the text "null" rather than throwing.
            StringBuffer url = new StringBuffer();
            url.append(NetRequest.baseUrl);
            url.append("get/childs/safflower/");
            url.append(sid);
            url.append("/");
            url.append(cid);
            url.append("/list.do");
            NetRequest.getJsonObjectRequest(this,url.toString(), new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object o) {
                    // The reply map is passed on without checking its "s" value.
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId,hashMap,stamp);
                }
            });
        }else if(DO_SEND.equals(cmdId)){
            Object sid = params.get("sid");
            // "childIdSet" must be a HashSet. A missing set is serialised by Gson as null in the
            // query instead of failing here.
            HashSet childIdSet = (HashSet) params.get("childIdSet");
            StringBuffer url = new StringBuffer();
            url.append(NetRequest.baseUrl);
            url.append("add/safflower/");
            url.append(sid);
            url.append("/info.do?childList=");
            // Gson writes the set as a JSON array in HashSet iteration order. For example, a set
            // holding the numbers 3 and 8 gives childList=[3,8] or childList=[8,3].
            url.append(new Gson().toJson(childIdSet,HashSet.class));
            NetRequest.getJsonObjectRequest(this,url.toString(), new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    HashMap hashMap = new HashMap();
                    hashMap.put("s",false);
                    hashMap.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId,hashMap,stamp);
                }

                @Override
                public void response(Object o) {
                    // The server's reply is returned as a map unchanged, the same as in the fetch
                    // command.
                    HashMap hashMap = GsonUtil.getHashMap(o.toString());
                    returnMsgActivity(cmdId,hashMap,stamp);
                }
            });
        }
    }
}
