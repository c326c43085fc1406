/*
 * Stand-in for the camera SDK's MsgContent (the device SDK is not served by any registry).
 * The payload that travels with a result message: the raw result bytes (pData, e.g. the
 * device-list records packed by G) and the handle the result is about (sender, e.g. the player).
 */
package com.lib;

public class MsgContent {

    /** Result data, or null when the result carries none. */
    public byte[] pData;

    /** Handle of the object the result is about (player handle for play results). */
    public int sender;
}
