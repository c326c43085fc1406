/*
 * Sends the signed-in user's id, push channel id, a fixed mobile type and the device's ANDROID_ID
 * in one GET request built from the NetRequest.pushInfo format. The reply and any error are only
 * logged, so no result goes back through returnMsgActivity. This class extends BaseService and
 * does not call a parent executeCommand.
 */
package com.altelix.aikanbaobei.service;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.User;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;

import java.util.HashMap;

public class PushInfoService extends BaseService {
    public static final String CMDID_PUSH_INFO = "pushinfo";


    @Override
    protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
        // The request is sent only when a user is stored and both its userId and channelId are
        // non-empty. Otherwise the command ends silently.
        if (CMDID_PUSH_INFO.equals(cmdId)) {
            User user = UserManager.getUser(this);
            if (user != null) {
                String familyCode = user.userId;
                if (!TextUtils.isEmpty(familyCode)) {
                    String channelId = user.channelId;
                    if (!TextUtils.isEmpty(channelId)) {
                        String mobileType = "3";

                        //百度推送是否也要合并？
                        String baiduPushUserId = user.baiduPushUserId;

                        // Four values fill the pushInfo format in this order: user id, channel id,
                        // mobile type, then the ANDROID_ID read from the secure settings.
                        String url = String.format(NetRequest.pushInfo, familyCode, channelId, mobileType, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        Log.e("url", url);
                        NetRequest.getJsonObjectRequest(this, url, new ResponseListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("error", error.toString());
                            }

                            @Override
                            public void onResponse(Object response) {
                                Log.e("response", response.toString());
                            }
                        });
                    }
                }
            }


        }
    }
}
