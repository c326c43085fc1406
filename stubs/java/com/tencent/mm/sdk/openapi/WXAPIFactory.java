/*
 * Stand-in for the WeChat SDK's WXAPIFactory (the SDK is not served by any registry).
 * The API it makes talks to no WeChat client.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return appId == null || appId.equals(id);
            }
        };
    }
}
