/*
 * Wraps a native video encoder. create passes width, height and bitrate and stores the handle
 * written into a one-element array. encode forwards that handle with the input, output, outLen and
 * keyFrame arrays to native code, and close passes the same handle on.
 */
package com.melraro.va.libs;

public class TSVideoEncoder {

	static
	{
		System.loadLibrary("TSVideoEncoder");
	}

	private int mHandle;

	public TSVideoEncoder()
	{
	}

	public void create(int w, int h, int bitrate)
	{
		int[] tempHandle = new int[1];
		create(w, h, bitrate, tempHandle);

		mHandle = tempHandle[0];
	}

	public int encode(byte[] input, int inputOffset, byte[] output, int outOffset, int[] outLen, byte[] keyFrame)
	{
		return encode(mHandle, input, inputOffset, output, outOffset, outLen, keyFrame);
	}

	public void close()
	{
		close(mHandle);
	}

	// Native functions
	private static native void create(int w, int h, int bitrate, int[] tempHandle);
	private static native void close(int handle);
	private static native int encode(int handle, byte[] input, int inputOffset, byte[] output, int outOffset, int[] outLen, byte[] keyFrame);
}
