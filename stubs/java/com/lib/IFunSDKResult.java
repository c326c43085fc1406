/*
 * Stand-in for the camera SDK's IFunSDKResult (the device SDK is not served by any registry).
 * The callback a UI object registers with FunSDK.GetId; the stand-in FunSDK calls it on the
 * main thread with each result message (msg.what = message id, msg.arg1 = result, >= 0 means success).
 */
package com.lib;

import android.os.Message;

public interface IFunSDKResult {

    int OnFunSDKResult(Message msg, MsgContent ex);
}
