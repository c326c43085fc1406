/*
 * Wraps a native stream channel, loaded from the TSChannel library, behind an int handle. create
 * opens it and keeps the handle only on success, and close releases it once. The status, frame and
 * run calls require the handle and throw EmptyHandleException while it is 0. Every native result
 * passes through offset.
 */
package com.melraro.channel;

import java.nio.ByteBuffer;

/**
 * 数据传输通道（DTC）：凭平台发放的令牌连接流媒体服务，收发带存储头的帧。
 * 结果码与 MC 同样加偏移：4001 稍后再试，4002 缓冲区不足（mFrameLen 为所需长度），4003 数据结束。
 */
public class DTC {
	public static final int E_OK = 0;
	private static final int E_OFFSET = 4000;
	public static final int E_WOULDBLOCK = E_OFFSET + 1;
	public static final int E_BUFFER_TOO_SMALL = E_OFFSET + 2;
	public static final int E_END = E_OFFSET + 3;

	static {
		// Runs at class load, before any native method can be called.
		System.loadLibrary("TSChannel");
	}

	public static class FrameInfo {
		/** 1 视频，2 音频，3 数据 */
		public int mFrameType;
		public int mFrameNO;
		/** 1 关键帧 */
		public int mKeyFrame;
		public int mTimestampMillis;
		public int mFrameLen;
		public int mVideoWidth;
		public int mVideoHeight;
	}

	private int mHandle;

	public int create(String ip, int port, String token, String localIP, String proxy, String extra) {
		int[] handle = new int[1];
		int result = llCreate(ip == null ? "" : ip, port, token == null ? "" : token, handle);
		if (result == E_OK) {
			mHandle = handle[0];
		}
		return offset(result);
	}

	public int getConnectStatus() {
		checkValid();
		return offset(llGetConnectStatus(mHandle));
	}

	/** 把一帧追加到 buffer 的当前位置（调用者随后 flip） */
	public int recvFrame(ByteBuffer buffer, FrameInfo info) {
		checkValid();
		// Needs an array-backed buffer; the frame is written at position with remaining as
		// capacity, and position advances by mFrameLen only on success.
		int result = llRecvFrame(mHandle, buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), info);
		if (result == E_OK) {
			buffer.position(buffer.position() + info.mFrameLen);
		}
		return offset(result);
	}

	/** 发送 buffer 从 position 到 limit 的一帧 */
	public int sendFrame(ByteBuffer buffer, FrameInfo info) {
		checkValid();
		return offset(llSendFrame(mHandle, buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(),
				info.mFrameType, info.mFrameNO, info.mKeyFrame));
	}

	public int sendEmptyFrame() {
		checkValid();
		// An empty frame is a null array with length 0 and all-zero frame fields.
		return offset(llSendFrame(mHandle, null, 0, 0, 0, 0, 0));
	}

	public int run() {
		checkValid();
		return offset(llRun(mHandle));
	}

	public void close() {
		// The handle is reset to 0, so a second close does nothing and later calls throw.
		if (mHandle != 0) {
			llClose(mHandle);
			mHandle = 0;
		}
	}

	/**
	 * Moves nonzero codes away from zero by 4000: 2 becomes 4002, -3 becomes -4003, and 0 stays 0.
	 */
	private static int offset(int result) {
		if (result > 0) {
			result += E_OFFSET;
		} else if (result < 0) {
			result -= E_OFFSET;
		}
		return result;
	}

	private void checkValid() throws EmptyHandleException {
		if (mHandle == 0) {
			throw new EmptyHandleException();
		}
	}

	private native static int llCreate(String ip, int port, String token, int[] handle);
	private native static int llGetConnectStatus(int handle);
	private native static int llRecvFrame(int handle, byte[] dst, int offset, int capacity, FrameInfo info);
	private native static int llSendFrame(int handle, byte[] src, int offset, int length, int type, int frameNO, int keyFrame);
	private native static int llRun(int handle);
	private native static void llClose(int handle);
}
