/*
 * Wraps the native mp4v2 library, loaded when the class is initialized. open() obtains a native
 * handle and keeps it in mHandle, the pump methods pass that handle with each video or audio
 * buffer, and close() frees it. Assertions require the order open, pump, close, and a closed
 * recorder may be opened again.
 */
package com.melraro.va;

import com.melraro.log.Log;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class Mp4Recorder {

	static {
		System.loadLibrary("mp4v2");
	}

	private static final String TAG = "mp4v2";
	/**
	 * Zero means no file is open; the native layer hands back any other value.
	 */
	private int mHandle = 0;
	private WeakReference mOwer;

	public static native int startup();

	public static native void cleanup();

	/**
	 * The one-element array receives the handle from native code, and it is kept only on a return
	 * of 0, so a failed open leaves the recorder closed.
	 */
	public int open(String file) {
		Assert.assertTrue(mHandle == 0);
		int[] out_handle = new int[1];
		int ret = open(file, out_handle);
		if (ret == 0) {
			mHandle = out_handle[0];
		}
		return ret;
	}

	public void close() {
		Assert.assertTrue(mHandle != 0);
		// Resetting to 0 after the native close lets the open() assertion pass on the next use.
		close(mHandle);
		mHandle = 0;
	}

	/**
	 * Returns the native code unchanged and logs any non-zero result; audio pumping below works
	 * the same way.
	 */
	public int pumpVideoFrame(byte[] data, int offset, int iLen) {
		int ret = pumpVideoFrame(mHandle, data, offset, iLen);
		if (ret != 0) {
			Log.e(TAG, "pumpVideoFrame return:" + ret);
		}
		return ret;
	}

	public int pumpAudioFrame(byte[] data, int offset, int iLen) {
		int ret = pumpAudioFrame(mHandle, data, offset, iLen);
		if (ret != 0) {
			Log.e(TAG, "pumpAudioFrame return:" + ret);
		}
		return ret;
	}

	private static native int open(String file, int[] out_handle);

	private static native void close(int mHandle);

	private static native int pumpVideoFrame(int mHandle, byte[] data, int offset, int iLen);

	private static native int pumpAudioFrame(int mHandle, byte[] data, int offset, int iLen);

	/**
	 * Holds the owner weakly, so the recorder does not keep it alive; getOwner returns null once
	 * it has been collected.
	 */
	public void setOwner(Object owner) {
		if (owner == null)
			mOwer = null;
		else
			mOwer = new WeakReference(owner);
	}

	public Object getOwner() {
		return mOwer != null ? mOwer.get() : null;
	}
}
