/*
 * Stand-in for the WeChat SDK's IWXAPI (the SDK is not served by any registry): only what the app calls.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);
}
