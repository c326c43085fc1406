/*
 * Wraps a native audio encoder whose create always requests the ADPCM format code. The handle
 * comes back through a one-element array, encode forwards it, and close releases and zeroes it
 * once. It also provides a peak-volume helper.
 */
package com.melraro.va.libs;

public class TSAudioEncoder {

    private int mHandler;

    private static final int AUDIO_FRAMEALG_ADPCM = 1;	/*!<  ADPCM		 */
    private static final int AUDIO_FRAMEALG_G711A = 3;	/*!<  G711A		 */
    private static final int AUDIO_FRAMEALG_G711U = 4;	/*!<  G711U		 */
    private static final int AUDIO_FRAMEALG_AMR = 5;   /*!<  AMR		 */

    static
    {
        System.loadLibrary("AUDIO_ENCODER_ANDROID");
    }

    public void create()
    {
        int[] ph = new int[1];
        create(AUDIO_FRAMEALG_ADPCM, ph);

        mHandler = ph[0];
    }

    public int encode(short[] buf, int inOffset, int inLen, byte[] out, int outOffset, int[] outLen)
    {
        return encode(mHandler, buf, inOffset, inLen, out, outOffset, outLen);
    }

    /**
     * Returns the peak absolute sample divided by 32, capped at 255: a peak of 3200 gives 100, and
     * 32767 gives 1023, capped to 255. A sample of -32768 casts back to -32768 and never raises
     * the peak.
     */
    static short calcVolume(short[] buf) {

        short usMax = 0;
        for ( int i=0; i<buf.length; i++ )
        {
            short us = (short) Math.abs(buf[i]);

            if (us > usMax){
                usMax = us;
            }
        }

        usMax = (short)(usMax >> 5);
        short usMaxVolume = 255;
        if (usMax>usMaxVolume){
            usMax = usMaxVolume;
        }
        return usMax;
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
    private static native void create(int formatCode, int[] handler);
    private static native void close(int handler);
    private static native int encode(int handler, short[] buf, int inOffset, int inLen, byte[] out, int outOffset, int[] outLen);
}
