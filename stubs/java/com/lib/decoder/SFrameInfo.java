/*
 * Stand-in for the camera SDK's decoder struct SFrameInfo (the device SDK is not served by any registry).
 * Per-frame information as a flat int array, as com.lib.decoder.VideoDecoder reads it:
 * params[1] == 1 means a video frame, params[2] == 0 an I-frame, params[9]/params[10] width/height.
 * VideoDecoder.InputData copies params.length values from the caller's array, so the array is
 * exactly as long as the highest index it reads (10) requires.
 */
package com.lib.decoder;

public class SFrameInfo {

    public int[] params = new int[11];
}
