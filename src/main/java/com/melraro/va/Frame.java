/*
 * Describes one media unit as a window (offset, length) into a byte array, tagged with a type
 * code, a key-frame flag, a timestamp and optional picture size, algorithm byte and index; it is
 * Serializable, except for objEx.
 */
package com.melraro.va;

import java.io.Serializable;

public class Frame implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final byte FRAME_TYPE_VIDEO = 1;
	public static final byte FRAME_TYPE_AUDIO = 2;
	public static final byte FRAME_TYPE_DATA = 3;
	public static final byte FRAME_TYPE_GPS = 4;
	public static final byte FRAME_TYPE_OA = 5;//OPEN ALERM(开关量)
	public static final byte FRAME_TYPE_IA = 6;//IO ALERM(串口)
	/**
	 * 图片
	 */
	public static final byte FRAME_TYPE_PICTURE = 6;
	public byte type;
	public int offset;
	public int length;
	public long timeStamp;
	public byte[] data;
	/**
	 * isKeyFrame treats only the value 1 as a key frame; 0 or any other value counts as not key.
	 */
	public byte keyFrmFlg;
	public int height;
	public int width;
	public byte alg;
	public int mFrameIdx;
	
	/**
	 * Transient, so it is dropped on serialization and is null in a deserialized copy.
	 */
	public transient Object objEx;
	
	public boolean isKeyFrame(){
		return keyFrmFlg==1;
	}
	/**
	 * Stamps the frame with the wall-clock time at construction; the six-argument form then
	 * overwrites it with the caller's time.
	 */
	public Frame(byte type,byte[] data, int offset, int length, byte keyFrmFlg) {
		this(data,offset,length);
		this.type = type;
		this.keyFrmFlg = keyFrmFlg;
		this.timeStamp = System.currentTimeMillis();
	}
	public Frame(byte type, byte[] data, int offset, int length,
			byte keyFrmFlg,	long timeStamp) {
		this(type,data,offset,length,keyFrmFlg);
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Stores the array reference as given, so later writes to the caller's array show through this
	 * frame.
	 */
	public Frame(byte[] data,int offset,int length){
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	public Frame(){
		
	}
	public Frame(int size){
		this.data = new byte[size];
		this.offset = 0;
		this.length = size;
	}
	
	@Override
	public String toString() {
		return "Frame [offset=" + offset + ", length=" + length 
				+ ", keyFrmFlg=" + keyFrmFlg
				+ ", type=" + type + "]";
	}
	/**
	 * Resets the window to cover the whole buffer; it throws NullPointerException when data is
	 * null, as after the no-argument constructor.
	 */
	public void clear() {
		this.offset = 0;
		this.length = data.length;
	}
	
}
