/*
 * Wraps a native channel library, loaded as "TSChannel", behind an object that holds one native
 * handle in mHMC and a background HandlerThread. Its MCHandler drives creation, connection
 * polling, notification polling and response collection by posting messages to itself, and reports
 * outcomes to the rest of the process as local broadcasts. startLoop blocks until the handler
 * exists, then posts WHAT_CREATE, or WHAT_RECV_NOTIFY when already logged in. requestWithResponse
 * sends on the caller's thread, registers a RequestResponseInfo in mArray under its transaction
 * id, and blocks up to 30 seconds while the handler thread fills it in. Native error codes are
 * shifted by E_OFFSET, so native 1 becomes 3001 (E_WOULDBLOCK).
 */
package com.melraro.channel;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MC implements TSChannel{
	public static final int E_OK = 0;
	/**
	 * Added to positive native codes and subtracted from negative ones: native 3 becomes 3003 and
	 * native -10 becomes -3010 (E_UNREACHABLE); E_OK is never shifted.
	 */
	private static final int E_OFFSET = 3000;
	public static final int E_WOULDBLOCK = E_OFFSET + 1;
	/**
	 * Also produced on the Java side, when requestWithResponse gets no answer within 30 seconds.
	 */
	public static final int E_REQTIMEOUT = E_OFFSET + 3;
	public static final int E_UNREACHABLE = -(E_OFFSET + 10);
	private static final String TAG_REQ = "MC_REQ";
	private static final String TAG_RSP = "MC_RSP";
	/**
	 * Native handle; 0 means none, and checkValid rejects it. delete and the reconnect runnable
	 * reset it to 0.
	 */
	private int mHMC;
	private HandlerThread mHandleThread;
	/**
	 * Assigned on the handler thread in onLooperPrepared; startLoop waits on this object's monitor
	 * until it is set.
	 */
	private Handler mHandler;
	private Context mContext;
	/**
	 * Connection parameters kept so that create() and tryAutoReconnect can build a new handle
	 * without the caller supplying them again.
	 */
	private MCInfo mInfo;
	/**
	 * Set only when create succeeds with auto reconnect enabled; delete unregisters it.
	 */
	private BroadcastReceiver mNetworkInfoReceiver;
	public static class MCInfo{
		boolean mIsPlatform;
		int mPriority;
		int mUsrIdx;
		String mCuid;
		String mEpid;
		String mAddr;
		int mPort;
		String mUsr;
		/**
		 * Callers must pass at least 16 bytes; only the first 16 are copied in.
		 */
		byte[] mBinPwdHash = new byte[16];
		String mClientType;
		boolean mAutoReconnect;
		boolean mFixAddr;
		/**
		 * Acts as a counter: each successful getConnectStatus adds 1 and each negative recvNotify
		 * result subtracts 1.
		 */
		int mStatus = 0; // > 0 means logged in
		int mHMC;
	}
	/**
	 * Only stores parameters; no native handle exists until create() runs, normally from
	 * WHAT_CREATE on the handler thread.
	 */
	public MC(Context c, String addr, int port,String usr, byte[] binPwdHash, String epid,String clientType, boolean fixAddr, boolean autoReconnect){
		// The application context keeps the receiver and broadcasts from holding a shorter-lived
		// context.
		mContext = c.getApplicationContext();
		mInfo = new MCInfo();
		mInfo.mAddr = addr;
		mInfo.mPort = port;
		mInfo.mUsr = usr;
		System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
		mInfo.mEpid = epid;
		mInfo.mClientType = clientType;
		mInfo.mFixAddr = fixAddr;
		mInfo.mAutoReconnect = autoReconnect;
	}
	/**
	 * Returns without action when auto reconnect is off or no network is connected. Otherwise it
	 * clears every queued message and, one second later, replaces the handle and posts
	 * WHAT_PROB_CREATE so the usual connection polling resumes.
	 */
	private void tryAutoReconnect(){
		if(mInfo.mAutoReconnect){
			// check network
			ConnectivityManager cm = (ConnectivityManager)mContext
			.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if(netinfo == null || !netinfo.isConnected()){
				return;
			}
			// Captured locally so the runnable still has a handler if a stop method nulls mHandler
			// meanwhile.
			final Handler h = mHandler;
			if(h != null){
				// Drops the pending notification and response polls, which would otherwise keep
				// using the handle that is about to be deleted.
				h.removeCallbacksAndMessages(null);
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Holding the MC monitor keeps the synchronized wrappers from using mHMC
						// while it is replaced.
						synchronized (MC.this) {
							Delete(mHMC);
							mHMC = 0;
							int[] hMC = new int[1];
							int maxLinks = 1;
							// When this fails, mHMC stays 0, so later wrapper calls throw
							// EmptyHandleException.
							int result = llCreate(mInfo.mAddr, mInfo.mPort , mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, "", mInfo.mClientType, "", maxLinks, mInfo.mFixAddr ? 1 : 0, "", hMC);
							if(result == E_OK){
								mHMC = hMC[0];
								mInfo.mHMC = mHMC;
								final Message m = h.obtainMessage(MCHandler.WHAT_PROB_CREATE, 0, 0);
								m.sendToTarget();
							}
						}
					}
				}, 1000);
			}
		}
	}
	public MC(Context c, String addr, int port,String usr, byte[] binPwdHash, String epid, String clientType, boolean fixAddr){
		this(c,addr, port, usr, binPwdHash, epid, clientType, fixAddr, false);
	}
	static{
		System.loadLibrary("TSChannel");
	}
	/**
	 * Delivery stays inside the process, reaching only receivers registered with
	 * LocalBroadcastManager; returns false without a context.
	 */
	private boolean sendBroadcast(Intent i){
		if(mContext != null){
			return LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		}
		return false;
	}
	public int create(){
		return create(mInfo.mAddr, mInfo.mPort,mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid,mInfo.mClientType, mInfo.mFixAddr);
	}
	@Override
	public void startLoop(){
		// The thread drops to background priority before super.run starts its looper.
		mHandleThread = new HandlerThread("MC"){
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				// Built on the looper thread, so every handled message runs there; notify wakes
				// startLoop.
				mHandler = new MCHandler(MC.this);
				synchronized (MC.this) {
					MC.this.notify();
				}
			}
		};
		mHandleThread.start();
		Thread.yield();
		synchronized (this) {
			// The while loop covers spurious wakeups and the case where the handler was set before
			// this block was entered; notify cannot be lost because it needs this same monitor.
			while(mHandler == null){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// already logged in: start polling notifications; otherwise create the channel first.
		if(isLogined()){
			// A one-element buffer that the notification loop reuses for each message body.
			mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
		}else{
			mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopLoopSafely(){
		if(mHandleThread != null){
			mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				mHandleThread.quitSafely();
			}
			else{
				final HandlerThread ht = mHandleThread;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ht.quit();
					}
				});
			}
			// Clears the references without waiting for the thread to finish.
			mHandler = null;
			mHandleThread.interrupt();
			mHandleThread = null;
		}
	}
	@Override
	public void stopLoop() throws InterruptedException{
		if(mHandleThread != null){
			mHandler = null;
			mHandleThread.quit();
			mHandleThread.interrupt();
			mHandleThread.join();
		}
	}
	@Override
	public int requestWithResponse(byte dstType, String dstID, String[] msgBody) throws InterruptedException{
		int[] tranID = new int[1];
		// The native call gets an empty string instead of null.
		if(dstID == null){
			dstID = "";
		}
		int result = sendRequest(dstType, dstID, msgBody[0], tranID);
		if(result != E_OK){
			com.melraro.log.Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", result, msgBody[0]));
			return result;
		}
		com.melraro.log.Log.d(TAG_REQ, String.format("request : %d send.\n%s", tranID[0], msgBody[0]));
		result = E_REQTIMEOUT;
		RequestResponseInfo value = new RequestResponseInfo(dstType, dstID, msgBody[0]);
		value.mErrorCode = E_REQTIMEOUT;
		// Registration must precede posting WHAT_RECV_RESPONSE, or the handler could get an answer
		// and find no entry to fill.
		synchronized (mArray) {
			mArray.append(tranID[0], value);
		}
		Message msg = mHandler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0);
		msg.sendToTarget();
		synchronized (value) {
			// the handler may have answered already: wait only while no answer is set
			long end = System.currentTimeMillis() + 30000;
			for (long left = 30000; !value.mAnswered && left > 0; left = end - System.currentTimeMillis()) {
				value.wait(left);
			}
		}
		// info is null only after delete() has cleared mArray. A plain 30-second timeout leaves
		// the entry in place with mErrorCode still E_REQTIMEOUT, so the else branch returns 3003.
		synchronized (mArray) {
			RequestResponseInfo info = mArray.get(tranID[0]);
			if(info == null){
				// timeout ! 
				result = E_REQTIMEOUT;
				com.melraro.log.Log.w(TAG_RSP, String.format("recv  resp %d timeout! code : %d", tranID[0], result));
			}else{
				// The entry is removed here, so a response that arrives later finds nothing in the
				// handler.
				mArray.remove(tranID[0]);
				if(info.mErrorCode != E_OK){
					result = info.mErrorCode;
					com.melraro.log.Log.w(TAG_RSP, String.format("recv  resp %d error! code : %d",tranID[0], result));
				}else{
					msgBody[0] = info.mMsgResp;
					result = E_OK;
					com.melraro.log.Log.d(TAG_RSP, String.format("resp %d recvd,\n%s", tranID[0], info.mMsgResp));
				}
			}
		}
		return result;
	}
	/**
	 * Matches the "extra_context" value carried by this object's broadcasts.
	 */
	public boolean isMyContext(int context){
		return mHMC == context;
	}
	/**
	 * Marks every waiting request answered so requestWithResponse returns early, and then it finds
	 * its entry gone. A second call throws EmptyHandleException because mHMC is already 0.
	 */
	public synchronized void delete(){
		checkValid();
		if(mNetworkInfoReceiver != null){
			mContext.unregisterReceiver(mNetworkInfoReceiver);
		}
		synchronized (mArray) {
			for(int i=0;i<mArray.size();++i){
				RequestResponseInfo rri = mArray.valueAt(i);
				synchronized (rri) {
					rri.mAnswered = true;
					rri.notify();
				}
			}
			mArray.clear();
		}
		Delete(mHMC);
		mHMC = 0;
	}
	public synchronized int getDNSStatus(){
		checkValid();
		return GetDNSStatus(mHMC);
	}
	/**
	 * On success, stores the new handle and parameters and, with auto reconnect on, registers for
	 * connectivity changes. Any other result is shifted by E_OFFSET.
	 */
	public int create(String serverAddr,int serverPort, String usr, byte[] binPwdHash, String epid, String clientType, boolean fixAddr){
		int[] hMC = new int[1];
		int maxLinks = 1;
		int result = llCreate(serverAddr, serverPort, usr, binPwdHash, epid, "", clientType, "", maxLinks, fixAddr ? 1 : 0 , "", hMC);
		if(result == E_OK){
			mHMC = hMC[0];
			mInfo.mHMC = mHMC;
			mInfo.mAddr = serverAddr;
			mInfo.mPort = serverPort;
			mInfo.mUsr = usr;
			System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
			mInfo.mEpid = epid;
			mInfo.mClientType = clientType;
			mInfo.mFixAddr = fixAddr;
			if(mInfo.mAutoReconnect){
				mNetworkInfoReceiver = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						boolean connected = false;
						if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
							ConnectivityManager cm = (ConnectivityManager)mContext
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netinfo = cm.getActiveNetworkInfo();
							connected = (netinfo != null && netinfo.isConnected());
							if(!connected){
								com.melraro.log.Log.i(TAG_REQ, "connection lost...");
							}else{
								// the sticky broadcast delivered at registration is no change of the network
								if(mInfo.mStatus < 1 && !isInitialStickyBroadcast()){
									tryAutoReconnect();
								}
							}
						}
					}
				};
				IntentFilter inf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				mContext.registerReceiver(mNetworkInfoReceiver, inf);
			}
		}
		else if(result > 0){
			// A native 1 becomes 3001, which is E_WOULDBLOCK.
			result += E_OFFSET;
		}
		else{
			result -= E_OFFSET;
		}
		return result;
	}
	public synchronized void setRequestTimeOut(int timeOutMillis){
		checkValid();
		llSetRequestTimeOut(mHMC, timeOutMillis);
	}
	public synchronized void setMaxSendListLen(int size){
		checkValid();
		llSetMaxSendListLen(mHMC, size);
	}
	public synchronized int run(){
		checkValid();
		int result = llRun(mHMC);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	/**
	 * Polled by WHAT_PROB_CREATE until it returns something other than E_WOULDBLOCK. On E_OK it
	 * loads the login details and counts one login in mStatus.
	 */
	public synchronized int getConnectStatus(){
		checkValid();
		int result = llGetConnectStatus(mHMC);
		if(result == E_OK){
			initMCInfo();
			mInfo.mStatus++;
		}
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	/**
	 * Any nonzero native result makes verifySuccessed throw, which exits getConnectStatus before
	 * mStatus is raised. The user index and CUID are read only for platform sessions.
	 */
	private void initMCInfo(){
		boolean[] platform = new boolean[1];
		verifySuccessed(llGetIsPlatform(mHMC, platform));
		mInfo.mIsPlatform = platform[0];
		int[] priority = new int[1];
		verifySuccessed(llGetPriority(mHMC, priority));
		mInfo.mPriority = priority[0];
		if(mInfo.mIsPlatform){
			int[] userIdx = new int[1];
			verifySuccessed(llGetUserIndex(mHMC, userIdx));
			// putInt writes big-endian by default; switching the order before reading back
			// reverses the bytes, so 0x00000102 becomes 0x02010000.
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(0, userIdx[0]);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			userIdx[0] = buffer.getInt(0);
			mInfo.mUsrIdx = userIdx[0];
			String[] cuid = new String[1];
			verifySuccessed(llGetCUID(mHMC, cuid));
			mInfo.mCuid = cuid[0];
		}
	}
	private boolean isLogined(){
		return mInfo.mStatus > 0;
	}
	public String getAddress(){
		return mInfo.mAddr;
	}
	public int getPort(){
		return mInfo.mPort;
	}
	@Override
	public boolean isPlatform(){
		checkValid();
		return mInfo.mIsPlatform;
	}
	@Override
	public String getEPID(){
		checkValid();
		return mInfo.mEpid;
	}
	@Override
	public int getPriority(){
		checkValid();
		return mInfo.mPriority;
	}
	public int getUserIdx(){
		checkValid();
		return mInfo.mUsrIdx;
	}
	public String getCUID(){
		checkValid();
		return mInfo.mCuid;
	}
	/**
	 * On E_OK, tranID[0] holds the transaction number to pass to recvResponse or cancelResponse.
	 */
	public synchronized int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID){
		checkValid();
		int result = llSendRequest(mHMC, dstType, dstID, msgBody, tranID);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	@Override
	public synchronized int sendRequestNoResponse(byte dstType, String dstID, String msgBody){
		checkValid();
		int result = llSendRequestNoResponse(mHMC, dstType, dstID, msgBody);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	public synchronized void cancelResponse(int tranID){
		checkValid();
		llCancelResponse(mHMC, tranID);
	}
	/**
	 * Gives E_WOULDBLOCK while no response has arrived; the handler then retries every 100 ms.
	 */
	public synchronized int recvResponse(int tranID, String[] msgBody){
		checkValid();
		int result = llRecvResponse(mHMC, tranID, msgBody);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	public synchronized int recvResponseNOTranID(int[] tranID, String[] msgBody){
		checkValid();
		int result = llRecvResponseNoTransID(mHMC, tranID, msgBody);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	public synchronized int recvNotify(String[] msgBody){
		checkValid();
		int result = llRecvNotify(mHMC, msgBody);
		if(result != E_OK){
			// set to invalid status
			if(result < 0){
				mInfo.mStatus--;
			}
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	public synchronized int recvNotifyEx(int[] type, String[] msgBody){
		checkValid();
		int result = llRecvNotifyEx(mHMC, type, msgBody);
		if(result != E_OK){
			if(result > 0){
				result += E_OFFSET;
			}
			else{
				result -= E_OFFSET;
			}
		}
		return result;
	}
	private void checkValid() throws EmptyHandleException{
		// Every synchronized wrapper calls this first, so nothing reaches native code with handle
		// 0.
		if(mHMC == 0){
			throw new EmptyHandleException();
		}
	}
	private void verifySuccessed(int result){
		if(result != E_OK){
			// The exception carries the unshifted native code.
			throw new RuntimeException(String.format("result is : %d", result));
		}
	}
	/**
	 * Native methods return unshifted result codes and pass their outputs through one-element
	 * arrays.
	 */
	private native static int llCreate(String szMCAdd, int port,String usr, byte[] authkey, String szEquipID,
			String szSendableEquipIDList, String szEquipType, String szEquipClass, int maxLinks, int connectdirect, String loginTimeout,int[] hMCNew);
	private native static void Delete(int hMC);
	private native static int llGetConnectStatus(int hMC);
	private native static int llGetEPID(int hMC, String[] szEquipID);
	private native static int llGetIsPlatform(int hMC, boolean[] isPlat);
	private native static int llGetPriority(int hMC, int[] priority);
	private native static int llGetUserIndex(int hMC, int[] usrIndex);
	private native static int llGetCUID(int hMC, String[] szCUID);
	private native static int llSendRequest(int hMC, byte equipClass,String szDstEquipID, String szRequest, int[] nTransNo);
	private native static int llSendRequestNoResponse(int hMC,byte equipClass, String szDstEquipID, String szRequest);
	private native static void llCancelResponse(int hMC, int nTransNo);
	private native static int llRecvResponse(int hMC, int nTransNo,String[] requestBody);
	private native static int llRecvResponseNoTransID(int hMC, int[] pNTransNo,String[] requestBody);
	private native static int llRecvNotify(int hMC, String[] requestBody);
	private native static int llRecvNotifyEx(int hMC, int[] pClass, String[] pException);
	private native static void llSetRequestTimeOut(int hMC, int abstime);
	private native static void llSetMaxSendListLen(int hMC, int maxListNums);
	private native static int llRun(int hMC);
	private native static int GetDNSStatus(int hMC);
	/**
	 * Holds MC weakly, so queued messages do not keep it alive; once it is collected, each message
	 * is ignored.
	 */
	static class MCHandler extends Handler{
		public static final int WHAT_ERROR = 0;
		public static final int WHAT_CREATE = 1;
		public static final int WHAT_PROB_CREATE = 2;
		public static final int WHAT_RECV_NOTIFY = 3;
		public static final int WHAT_RECV_RESPONSE = 4;
		public static final int WHAT_DESTORY = -1;
		WeakReference<MC> mMCRef;
		public MCHandler(MC mc) {
			mMCRef = new WeakReference<MC>(mc);
		}
		protected void onEventOccur(String msgBody){
			MC mc = mMCRef.get();
			if(mc != null){
				// Broadcasts each notification body with the handle, so receivers can tell
				// channels apart with isMyContext.
				Intent i = new Intent("action_receive_event");
				i.putExtra("extra_context", mc.mHMC);
				i.putExtra("extra_event_body", msgBody);
				mc.sendBroadcast(i);
			}
		}
		/**
		 * generateFrom is the message type that failed, placed in arg1 by the WHAT_CREATE error
		 * path.
		 */
		protected void onErrorOccur(int errcode, int generateFrom){
			
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MC mc = mMCRef.get();
			if(mc == null){
				return ;
			}
			// Any exception, including EmptyHandleException, is printed here; that message's
			// polling chain then stops, because nothing re-posts it.
			try{
				switch (msg.what) {
				case WHAT_ERROR:{
					onErrorOccur(msg.arg2, msg.arg1);
					break;
				}
				case WHAT_CREATE:{
					int result = mc.create();
					if(result == E_OK){
						// start to wait...
						Message m = obtainMessage(WHAT_PROB_CREATE, msg.what, result);
						m.sendToTarget();
					}else{
						// send error...
						obtainMessage(WHAT_ERROR, msg.what, result).sendToTarget();
					}
					break;
				}
				case WHAT_PROB_CREATE:{
					int result = mc.getConnectStatus();
					if(result == E_WOULDBLOCK){
						// The sleep blocks the handler thread, so every other queued message waits
						// these 100 ms as well.
						Thread.sleep(100);
						Message m = obtainMessage(WHAT_PROB_CREATE);
						m.sendToTarget();
					}
					else if(result == E_OK){
						// The notification loop is queued before the success broadcast goes out.
						Message m = obtainMessage(WHAT_RECV_NOTIFY, new String[1]);
						m.sendToTarget();
						Intent i = new Intent("action_mc_created");
						i.putExtra("extra_create_result", result);
						i.putExtra("extra_context", mc.mHMC);
						mc.sendBroadcast(i);
					}else{
						// Failure broadcasts carry the shifted code in "extra_create_result".
						Intent i = new Intent("action_mc_created");
						i.putExtra("extra_create_result", result);
						i.putExtra("extra_context", mc.mHMC);
						mc.sendBroadcast(i);
					}
					break;
				}
				case WHAT_RECV_NOTIFY:{
					String[] msgBody = (String[])msg.obj;
					int result = mc.recvNotify(msgBody);
					if(result == E_OK){
						onEventOccur(msgBody[0]);
						// post a recv next request msg.
						msgBody[0] = null;
						Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
						m.sendToTarget();
					}else if(result == E_WOULDBLOCK){
						Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
						sendMessageDelayed(m, 100);
					}else{
						// logout? channel broken?
						Intent i = new Intent("action_channel_broken");
						// Any other code ends the notification loop; it restarts only through
						// tryAutoReconnect.
						i.putExtra("extra_context", mc.mHMC);
						mc.sendBroadcast(i);
						mc.tryAutoReconnect();
					}
					break;
				}
				case WHAT_RECV_RESPONSE:{
					String[] msgBody = new String[1];
					int result = mc.recvResponse(msg.arg1, msgBody);
					if(result == E_WOULDBLOCK){
						Message m = obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0);
						sendMessageDelayed(m, 100);
					}
					else{
						// set request info
						RequestResponseInfo info;
						synchronized (mc.mArray) {
							info = mc.mArray.get(msg.arg1);
						}
						// A missing entry means the requester already timed out or delete()
						// cleared mArray, so this answer is discarded.
						if(info != null){
							synchronized (info) {
								info.mErrorCode = result;
								if(result == E_OK){
									info.mMsgResp = msgBody[0];
								}
								info.mAnswered = true;
								info.notify();
							}
						}
					}
					break;
				}
				case WHAT_DESTORY:{
					mc.delete();
					break;
				}
				default:
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Maps transaction ids to pending requests; caller threads and the handler thread share it
	 * under its own monitor.
	 */
	SparseArray<RequestResponseInfo> mArray = new SparseArray<MC.RequestResponseInfo>();
	/**
	 * Also serves as the monitor the requester waits on; mAnswered is the wait condition, set by
	 * the handler or by delete().
	 */
	public static class RequestResponseInfo{
		/**
		 * requestWithResponse overwrites this with E_REQTIMEOUT before registering, so an entry
		 * with no answer reads as a timeout.
		 */
		int mErrorCode = E_OK;
		boolean mAnswered;
		String mMsgResp;
		byte mDstType;
		String mDstID;
		String mMsgReq;
		public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
			mDstType = dstType;
			mDstID = dstID;
			mMsgReq = msgReq;
		}
	}
}
