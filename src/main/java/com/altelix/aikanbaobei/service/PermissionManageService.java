/*
 * Reads and updates the menu roles of another user at a school. The GET URLs are built from the
 * "sCode" and "userId" params. GsonUtil turns the server's JSON reply into a map, which goes to
 * returnMsgActivity with the caller's cmdId and stamp. A network error is reported instead as "s"
 * false with the localized network-failure message.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;
import java.util.Set;

public class PermissionManageService extends ReLoginService {
    public static  final String GET_MANAGER_PERMISSION = "GET_MANAGER_PERMISSION";
    public static  final String MODIFY_MANAGER_PERMISSION = "MODIFY_MANAGER_PERMISSION";

    public PermissionManageService() {
        super("PermissionManageService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        if (GET_MANAGER_PERMISSION.equals(cmdId)){
            // A missing "sCode" or "userId" throws on toString before any request is made.
            String url = NetRequest.baseUrl + "/get/other/role/" + params.get("sCode").toString() + "/" + params.get("userId").toString() + "/info.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("s", false);
                    hash.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hash, stamp);
                }

                @Override
                public void response(Object response) {
                    // The server's map is forwarded without inspection, so its own "s" and message
                    // decide what the receiver sees.
                    HashMap hash = GsonUtil.getHashMap(response.toString());
                    returnMsgActivity(cmdId, hash, stamp);
                }
            });
        }else if (MODIFY_MANAGER_PERMISSION.equals(cmdId)){
            // The cast is unchecked; only the set's toString is used below.
            Set<String> roles = (Set<String>) params.get("roles");
            // The set's toString form is flattened into a comma list. A set holding a and b prints
            // as "[a, b]", and stripping the brackets and spaces gives "a,b". An empty set gives
            // an empty otherMenu value. Spaces inside a role name are removed too, and the order
            // follows the set's iteration order.
            String url = NetRequest.baseUrl + "/update/other/role/" + params.get("sCode").toString() + "/" + params.get("userId").toString() + "/info.do?otherMenu=" + roles.toString().replace("[","").replace("]","").replace(" ","");
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HashMap<String, Object> hash = new HashMap<String, Object>();
                    hash.put("s", false);
                    hash.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, hash, stamp);
                }

                @Override
                public void response(Object response) {
                    HashMap hash = GsonUtil.getHashMap(response.toString());
                    returnMsgActivity(cmdId, hash, stamp);
                }
            });
        }


    }
}
