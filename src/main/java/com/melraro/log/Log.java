/*
 * Forwards to android.util.Log, dropping the debug output of d and println unless the mutable
 * DEBUG flag is set; the other levels always log.
 */
package com.melraro.log;

/**
 * 视频模块的日志：转到 android.util.Log，DEBUG 为 false 时不输出调试级别的日志。
 */
public class Log {
	public static boolean DEBUG = false;

	private static final String TAG = "melraro";

	public static void d(String tag, String msg) {
		if (DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void wtf(String tag, String msg) {
		android.util.Log.wtf(tag, msg);
	}

	/**
	 * Logs under the fixed TAG instead of a caller's tag, gated by DEBUG like d.
	 */
	public static void println(String msg) {
		if (DEBUG)
			android.util.Log.d(TAG, msg);
	}
}
