/*
 * Wraps FunSDK to log in to a device server, play one device channel into a GL surface and adjust
 * playback brightness. After init, login starts the device-list request and startPlay opens a
 * real-time stream; both register this object, through GetId, as receiver of the SDK's
 * asynchronous results. OnFunSDKResult turns those results into VideoCallback calls, and hPlayer,
 * returned by startPlay, is the handle stopPlay and the brightness methods act on.
 */
package com.altelix.aikanbaobei.manager;

import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;

import com.lib.FunSDK;
import com.lib.G;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.sdk.struct.SDBDeviceInfo;
import com.video.opengl.GLSurfaceView20;

/**
 * 智能眼接口
 * 
 */
public class MyEyeManager implements IFunSDKResult{

	private int _nUIHandle = 0x00ff00ff;
	VideoCallback videoCallback = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	public int hPlayer;// 播放句柄
	private int realhandle;
	SurfaceView showWnd;



	public MyEyeManager(GLSurfaceView20 showWnd, VideoCallback callback) {
		this.showWnd = showWnd;
		this.videoCallback = callback;
	}

	/**
	 * 向SDK获取消息回调用的ID
	 * 
	 * @return
	 */
	public synchronized int GetId() {
		// The previous id is passed back to FunSDK.GetId and its return value kept; the method is
		// synchronized so concurrent callers do not race on _nUIHandle.
		_nUIHandle = FunSDK.GetId(_nUIHandle, this);
		return _nUIHandle;
	}

	public void init() {
		FunSDK.Init(0, null);
		FunSDK.MyInitNetSDK();
	}

	public void login(String ipAddress, int port, String username, String password) {
		FunSDK.SysInitNet(ipAddress, port);
		FunSDK.SysGetDevList(GetId(), username, password, 0);
	}

	/**
	 * 播放 chennelId 是设备id  ， IDX   是通道号
	 * @param channelId
	 * @param IDX
	 * @param rate
	 */
	public void startPlay(String channelId, String IDX, int rate){
		  // IDX must be a decimal integer string, otherwise Integer.valueOf throws
		  // NumberFormatException.
		  int nIndex =  Integer.valueOf(IDX);
		  Log.e("channelId:", ""+channelId);
		  Log.e("nChannelNo:", ""+nIndex);

		hPlayer = FunSDK.MediaRealPlay(GetId(),
				channelId,
				nIndex, rate, this.showWnd, 0);//多媒体Handle实时播放
	}

	/**
	 * 停止播放
	 * 
	 * @return
	 */
	public int stopPlay() {
		return FunSDK.MediaStop(hPlayer);

	}

	public void destroy() {
		FunSDK.MyUnInitNetSDK();
	}
	
	
	/**
	 * 恢复默认值
	 */
	public void counterZero(){
		zzcRadioValue = 50;
	}

	/**
	 * Brightness level kept within 0..100, starting at 50; counterZero resets only this field, and
	 * the player sees the change at the next add or sub.
	 */
	private int zzcRadioValue = 50;

	/**
	 * 改变亮度等 +
	 */
	public void addLight(){

		    	zzcRadioValue++;

				// Example: at 100 the increment gives 101 and the clamp brings it back to 100, so
				// the SDK is sent 100 again.
				if (zzcRadioValue >= 100) {
					zzcRadioValue = 100;
				}
				FunSDK.MediaSetPlayLuminance(hPlayer, zzcRadioValue, 2);
				Log.e("--- look value  ----", "add:"+zzcRadioValue);

	}
	
	/**
	 * 改变亮度等-
	 */
	public void subLight(){
		zzcRadioValue--;
				if (zzcRadioValue <= 0) {
					zzcRadioValue = 0;
				}
				FunSDK.MediaSetPlayLuminance(hPlayer, zzcRadioValue, 2);
				Log.e("--- look value  ----", "sub:"+zzcRadioValue);


	}

	// SDK结果回调
	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		switch (msg.what) {
		case 5000: // 获取设备列表
			// 设备列表获取失败
			if (msg.arg1 < 0) {
				System.out.println("Get Device List Error" + msg.arg1);

				if (videoCallback != null) {
					videoCallback.loginCallBack(msg.arg1);// 登陆失败，回调
				}

			} else {
				System.out.println("Get Device List Ok");
				// A successful request with no data makes no callback at all.
				if (ex.pData == null || ex.pData.length <= 0) {
					System.out.println("But Device Num Is 0");
				} else {
					SDBDeviceInfo info = new SDBDeviceInfo();
					int nItemLen = G.Sizeof(info);
					// Each record takes G.Sizeof bytes, so the count is the buffer length divided
					// by that size; leftover bytes are ignored.
					int nCount = ex.pData.length / nItemLen;
					SDBDeviceInfo infos[] = new SDBDeviceInfo[nCount];
					for (int item = 0; item < nCount; item++) {
						infos[item] = new SDBDeviceInfo();
					}

					G.BytesToObj(infos, ex.pData);// 将得到的设备信息转为对象
					System.out.println("Device Num Is " + nCount);

					if (videoCallback != null) {
						videoCallback.loginCallBack(msg.arg1);// 登陆成功，回调
					}
				}
			}
			break;

		case 5501:// 开始播放
			System.out.println("Start Play Result " + msg.arg1 + "PlayHandle "
					+ ex.sender);
			if (videoCallback != null) {
				videoCallback.videoStarted(msg.arg1);
			}
			break;

		default:
			break;
		}
		return 0;
	}




	/**
	 * 登录回调和打开视频成功回调
	 */
	public  interface VideoCallback{
		/**
		 * 登录回调
		 * 
		 * @param handle
		 *            通过handle判断登录成功与否 <0 登录失败 ，>=0表示登录成功
		 */
		void loginCallBack(int handle);
		
		
		/**
		 * 播放视频回调
		 * @param hanlde 
		 */
		void videoStarted(int hanlde);
	}


}
