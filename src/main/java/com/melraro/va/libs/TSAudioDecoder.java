/*
 * Wraps a native audio decoder. create has native code write an integer handle into a one-element
 * array and keeps it. decode forwards that handle with the caller's buffers. close releases the
 * handle once and zeroes it, so a repeated close does nothing.
 */
package com.melraro.va.libs;

public class TSAudioDecoder {

    private int mHandler;

    static
    {
        System.loadLibrary("AUDIO_DECODER_ANDROID");
    }

    public TSAudioDecoder()
    {
    }

    public void create()
    {
        int[] ph = new int[1];
        create(ph);

        mHandler = ph[0];
    }

    public int decode(byte[] in, int inOffset, int inLen, short[] out, int outOffset, int[] outLen)
    {
        return decode(mHandler, in, inOffset, inLen, out, outOffset, outLen);
    }

    public void close()
    {
        if ( mHandler != 0 )
        {
            close(mHandler);
            mHandler = 0;
        }
    }

    // Native functions
    private static native void create(int[] result);
    private static native void close(int handler);
    private static native int decode(int handler, byte[] in, int inOffset, int inLen, short[] out, int outOffset, int[] outLen);

}
