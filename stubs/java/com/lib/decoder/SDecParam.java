/*
 * Stand-in for the camera SDK's decoder struct SDecParam (the device SDK is not served by any registry).
 * The decoder parameters com.lib.decoder.VideoDecoder.SetDecParam stores: codec type, width, height.
 * They are static because VideoDecoder writes them through the class name.
 */
package com.lib.decoder;

public class SDecParam {

    public static int st_00_type;
    public static int st_01_width;
    public static int st_02_height;
}
