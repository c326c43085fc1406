/*
 * Stand-in for the camera SDK's SDBDeviceInfo (the device SDK is not served by any registry).
 * One record of the device list that answers a login. The app only sizes and unpacks these
 * records (G.Sizeof / G.BytesToObj) and reads no field; the fields below are the stand-in's own
 * fixed-size layout, filled by the stand-in FunSDK from the login request
 * (strings are UTF-8, zero-padded, truncated to fit).
 */
package com.lib.sdk.struct;

public class SDBDeviceInfo {

    /** Id of the entry ("address:port" of the login target). */
    public byte[] devId = new byte[64];

    /** Display name of the entry. */
    public byte[] devName = new byte[64];

    /** Account the list was fetched with. */
    public byte[] loginName = new byte[64];

    /** Server address the login went to. */
    public byte[] address = new byte[64];

    /** Server port the login went to. */
    public int port;
}
