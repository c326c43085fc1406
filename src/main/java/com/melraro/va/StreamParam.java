/*
 * A typed name/value bag over a HashMap: each setter boxes its value, and each getter casts it
 * back to the same box type. A value must therefore be read with the getter matching the setter
 * that stored it, except through getString, which accepts any type. The KEY_ constants name the
 * known entries.
 */
package com.melraro.va;

import java.util.HashMap;
import java.util.Map;

public class StreamParam{
	/** 定长串号地址，或者自定义内容
    值类型：字符串 */
	public static final String KEY_STR_FIXED_ADDRESS 	= "fixed-address";
	
	/** 缩放模式
    值类型：整型 */
	public static final String KEY_INT_SCALL_MODE		= "scall-mode";
	
	/** 视频延时（微秒）
    值类型：整型 */
	public static final String KEY_INT_VIDEO_DELAY_US	= "video-delay";
	
	/** 流ID
    值类型：整型 */
	public static final String KEY_INT_STREAM_ID	= "stream-id";
	
	/** 是否固定时间戳
	<i>0</i> 不固定 
	<i>1</i> 固定
    值类型：长整型 */
	public static final String KEY_INT_VIDEO_FIXED_TIME_US	= "video-fixed-time";
	
	private Map<String, Object> mMap;
	public StreamParam(){
		mMap = new HashMap<String, Object>();
	}

	public final void setInteger(String name, int value) {
		mMap.put(name, new Integer(value));
	
	}
	
	public final void setLong(String name, long value) {
		mMap.put(name, new Long(value));
	}
	
	public final void setFloat(String name, float value) {
		mMap.put(name, new Float(value));
	}

	public final boolean containsKey(String name) {
		return mMap.containsKey(name);
	}
	
	/**
	 * A missing name throws NullPointerException, and a value stored another way throws
	 * ClassCastException, e.g. setLong("stream-id", 5) followed by getInteger("stream-id").
	 */
	public final int getInteger(String name) {
		return ((Integer) mMap.get(name)).intValue();
	}
	
	public void setString(String name, String value) {
		mMap.put(name, value);
	}
	
	/**
	 * Converts any stored type with String.valueOf, so setInteger("stream-id", 3) reads back as
	 * "3"; a missing name gives null.
	 */
	public String getString(String name) {
		Object result = mMap.get(name);
		return result != null ? String.valueOf(result) : null;
	}

	/**
	 * Turns both failure cases of getInteger into defaultValue; a value stored with setLong, as
	 * the fixed-time key documents, therefore yields the default here.
	 */
	public final int getInteger(String name, int defaultValue) {
		try {
			return getInteger(name);
		} catch (NullPointerException e) { // no such field
		} catch (ClassCastException e) { // field of different type
		}
		return defaultValue;
	}
	
	/**
	 * Has no default form, so a missing name or an Integer value throws.
	 */
	public final long getLong(String name) {
		return ((Long) mMap.get(name)).longValue();
	}
	
	public final float getFloat(String name) {
		return ((Float) mMap.get(name)).floatValue();
	}
	
	
	
}
