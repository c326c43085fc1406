/*
 * Handles only the "version" command. It fills the app's version name into the NetRequest.version
 * URL template, sends a JSON request, and broadcasts the reply, parsed into a HashMap, back under
 * the caller's stamp. A network failure broadcasts s=false with a localized message. Because it
 * extends BaseService directly, there is no re-login step.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;
import com.altelix.aikanbaobei.util.CommonUtils;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

/**
 * 版本检查：服务器在有新版本时回 s=true
 */
public class VersionService extends BaseService {

    public static final String VERSION = "version";

    public VersionService() {
        super("VersionService");
    }

    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        if (VERSION.equals(cmdId)) {
            // The template's format specifier receives the version name string.
            String url = String.format(NetRequest.version, CommonUtils.getVersionName(this));
            NetRequest.getJsonObjectRequest(this, url, new ResponseListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", getResources().getString(R.string.error_fail_network));
                    returnMsgActivity(cmdId, map, stamp);
                }

                @Override
                public void onResponse(Object o) {
                    returnMsgActivity(cmdId, GsonUtil.getHashMap(o.toString()), stamp);
                }
            });
        }
    }
}
