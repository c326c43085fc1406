/*
 * Drives live video from an MCU server through MCHelper and VAHelper, drawing into a SurfaceView
 * owned by the caller. init must run first: it starts MCHelper, creates the progress dialog that
 * login and startPlay show, and hooks channel-broken broadcasts and surface destruction to
 * stopRend. login runs on a LOGIN thread and keeps the MC connection that startRend later hands to
 * VAHelper.start. The single mThread field is shared by login and playback: a non-null value both
 * blocks a second login and keeps the REND loop running, and stopRend ends playback by clearing
 * it, interrupting and joining. destroy unregisters the receiver, logs out and shuts MCHelper
 * down.
 */
package com.altelix.aikanbaobei.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class McuManager {
	public static final boolean FIXADDRESS = false; // 是否固定网地址
	public static final String ADDRESS = "203.0.113.10";// MCU服务器IP地址
	public static final int PORT = 9988; // MCU接入端口
	public static final String USER = "admin"; // 用户名
	public static final String PASSWORD = "YOUR_PASSWORD"; // 登录密码
	public static final String EPID = "system"; // 企业ID，这里是系统用户

	public static DomainNode sRoot; // 根节点

	private static final String REND_PUID = "201115201829765514"; // 设备ID
	private static final int REND_IDX = 0; // 设备内的子设备ID或媒体通道ID

	private MC mMC; // MCU连接对象，登录成功后有效
	private AsyncTask mTask;
	private SurfaceView mSurfaceView;
	private Context mContext;
	private BroadcastReceiver mReceiver;
	private ProgressDialog mProgressDlg; // 等待对话框

	private Thread mThread; // 登录或播放线程
	private VAHelper.VABundle mBundle; // 视频播放操作句柄，在REND线程中初始、操作、析构
	/**
	 * True only after startRecord returned 0, until stopRecord runs or the REND thread ends.
	 */
	private boolean mRecording;

	
	public McuManager(SurfaceView surfaceView, Context context) {
		mSurfaceView = surfaceView;
		mContext = context;
	}

	public void init() {
		MCHelper.startUp(); // MCU初始化。
		mReceiver = new BroadcastReceiver() { // 通道断开时停止播放
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("action_channel_broken".equals(action)) {
					stopRend();
				} else if ("action_receive_event".equals(action)) {

				}
			}
		};
		IntentFilter inf = new IntentFilter("action_channel_broken");
		inf.addAction("action_receive_event");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
				inf);

		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setMessage("请稍等...");

		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Stops playback before the surface goes away, since the REND thread was started
				// with it.
				stopRend();

			}
		});

	}

	public void login() {
		// Skipped while a LOGIN or REND thread is running or once logged in, so repeated calls
		// start at most one login.
		if (mThread == null && mMC == null) {
			mProgressDlg.show();
			mThread = new Thread("LOGIN") {
				@Override
				public void run() {
					MC[] mc = new MC[1];
					try {
						final int result = MCHelper.login(mContext, ADDRESS,
								PORT, USER, PASSWORD, EPID, FIXADDRESS, mc);
						if (result == 0) // 登录成功后保存MC对象
							mMC = mc[0];
						// The toast is posted to the UI thread, which requires mContext to be an
						// Activity; the cast fails otherwise.
						mProgressDlg.dismiss();
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										mContext,
										result == 0 ? "登录成功" : "登录未成功："
												+ result, Toast.LENGTH_LONG)
										.show();

							}
						});

					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Cleared in every outcome, so login can be tried again after a failure.
						mThread = null;
					}
				}
			};
			mThread.start();
		}

	}

	/**
	 * node must be an InputVideo, or the cast throws; its puid and resource index pick the stream,
	 * and mMC stays null until a login succeeds.
	 */
	public void startPlay(TSNode node) {
		stopRend(); // 先停止当前播放
		Log.e("puid",  ((InputVideo) node).getPuid());
		Log.e("idx",  (((InputVideo) node).getResIdx())+"");
		
		mThread = startRend(((InputVideo) node).getPuid(),
				((InputVideo) node).getResIdx());
		mProgressDlg.setMessage("正在准备播放，请稍候...");
		mProgressDlg.show();

	}  

	public void stopPlay() {
		stopRend();
	}

	public void destroy() {

		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					mReceiver);
			mReceiver = null;
		}
		if (mMC != null) {
			MCHelper.logout(mMC);
			mMC = null;
		}
		MCHelper.cleanUp(); // 关闭MCU功能
	}

	/**
	 * Toggles recording to a fixed file on external storage, only while a stream handle exists; a
	 * start result other than 0 leaves mRecording false, so the next call tries to start again.
	 */
	public void onRecord(View view) {
		if (mBundle != null) {
			if (!mRecording) {
				int result = VAHelper.startRecord(mBundle,
						Environment.getExternalStorageDirectory().getPath()
								+ "/111.mp4"); // 开始录像
				if (result == 0)
					mRecording = true;
			} else {
				VAHelper.stopRecord(mBundle);
				mRecording = false;
			}
		}

	}

	public void onSnapshot(View view) {
		if (mBundle != null) {
			VAHelper.postSnap(mBundle, Environment.getExternalStorageDirectory()
					.getPath() + "/111.jpg"); // 抓拍图片
		}

	}

	/**
	 * Clearing mThread before interrupting ends the REND loop and tells its finally block the stop
	 * was requested, so no error toast appears; join then blocks the caller until the bundle is
	 * stopped.
	 */
	private void stopRend() {
		Thread thread = mThread;
		if (thread != null) {
			mThread = null;
			thread.interrupt(); // 中断线程
			try {
				thread.join(); // 等待线程结束
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Thread startRend(final String puid, final int resIdx) {
		final Thread t = new Thread("REND") {
			@Override
			public void run() {
				StreamParam sp = new StreamParam();
				sp.setInteger("stream-id", 0); // 主码流
				sp.setInteger("video-delay", 300000);
				sp.setString("fixed-address", null);
				mBundle = VAHelper.start(mContext, mSurfaceView, puid, "IV",
						resIdx, mMC, sp);
				int result = 0;
				try {
					while (mThread != null) { // 除非出错或主动停止，持续循环
						result = VAHelper.nextStep(mBundle);
						// After the 10 ms wait the result is reset to 0, so only other non-zero
						// codes end the loop.
						if (result == DTC.E_WOULDBLOCK) { // 暂无数据，稍后重试
							// An interrupt from stopRend during this sleep throws
							// InterruptedException and leaves the loop at once.
							Thread.sleep(10L);
							result = 0;
						}
						if (result != 0) // 非0表示出错
							break;
						if (VAHelper.getState(mBundle) == VAHelper.STEP_KEY_REND_BEGIN) {
							// 已开始播放
                             mProgressDlg.dismiss(); 
						}
					}
				} catch (InterruptedException e) { // 被stop中断
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}// try、catch
				finally {
					try {
						VAHelper.stop(mBundle);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mBundle = null; // 句柄已停止（录像随之结束），录像、抓拍不再使用
					mRecording = false;
					mProgressDlg.dismiss(); // 确保关闭等待框
					if (mThread != null) { // mThread不为null说明不是主动停止，需提示错误
						// If an exception ended the loop, result still holds the last completed
						// step's value, which can be 0, and that number is what the toast shows.
						final int fResult = result;
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "播放未成功："+fResult, Toast.LENGTH_LONG).show();

							}
						});
					}
				}
			}// run
		};
		mThread = t; // 循环以 mThread 非空为条件，须在线程启动前赋值
		t.start();
		return t;
	}

}
