/*
 * Wraps a native decoder handle, which is zero when none is open. decoder_create must come first,
 * decoder_decode fills RGB565 output and reports the decoded size back into its DecodeParam,
 * reCreate closes and reopens with new maximum sizes, and decoder_close frees the handle.
 */
package com.melraro.va.libs;

/**
 * H.264 软件解码器：把一帧 Annex-B 码流解码成 RGB565。
 */
public class H264Decoder {

	static {
		// Loads the native library on first use of the class, so a missing library fails here,
		// before any decoder exists.
		System.loadLibrary("H264Decoder");
	}

	public static class CreateParam {
		public int mMaxWidth;
		public int mMaxHeight;
	}

	public static class DecodeParam {
		public byte[] buffer;
		public int offset;
		public int length;
		/** 输出 RGB565，长度至少 width*height*2 */
		public byte[] imgRGB;
		public int out_offset;
		public int out_length;
		/** 输入为期望尺寸，输出为解码得到的尺寸 */
		public int width;
		public int height;
	}

	protected CreateParam mCreateParam;
	private int mHandle;
	private DecodeParam mReusableParam;

	public int decoder_create(CreateParam cp) {
		mCreateParam = cp;
		int[] handle = new int[1];
		int result = create(cp.mMaxWidth, cp.mMaxHeight, handle);
		if (result == 0) {
			mHandle = handle[0];
		}
		return result;
	}

	public int reCreate(int width, int height) {
		decoder_close();
		mCreateParam.mMaxWidth = width;
		mCreateParam.mMaxHeight = height;
		return decoder_create(mCreateParam);
	}

	/**
	 * Hands out one lazily made DecodeParam per decoder, so every caller shares and overwrites the
	 * same fields.
	 */
	public DecodeParam createReusableParam() {
		if (mReusableParam == null) {
			mReusableParam = new DecodeParam();
		}
		return mReusableParam;
	}

	public int decoder_decode(DecodeParam dp) {
		// Width and height go in as the expected size and come back through the array; dp is
		// updated only when decode returns zero.
		int[] size = {dp.width, dp.height};
		int result = decode(mHandle, dp.buffer, dp.offset, dp.length, dp.imgRGB, dp.out_offset, dp.out_length, size);
		if (result == 0) {
			dp.width = size[0];
			dp.height = size[1];
		}
		return result;
	}

	public void decoder_close() {
		if (mHandle != 0) {
			close(mHandle);
			mHandle = 0;
		}
	}

	private static native int create(int maxWidth, int maxHeight, int[] handle);
	private static native int decode(int handle, byte[] in, int inOffset, int inLength, byte[] rgb, int outOffset, int outLength, int[] size);
	private static native void close(int handle);
}
