/*
 * Wraps a native channel, reached through an integer handle, that logs in to a platform, exchanges
 * request, response and notify messages, and carries audio, video and GPS frames. startLoop starts
 * a dedicated looper thread whose MCHandler creates the channel and polls run until it stops
 * reporting would-block. The handler then keeps polling for notifications and for replies to
 * pending requests, rescheduling itself with short delays instead of blocking. Callers of
 * requestWithResponse wait on a per-request RequestResponseInfo that the handler fills in, with
 * mArray mapping transaction IDs to these records. Outcomes reach the app as local broadcasts
 * carrying the handle as extra_context.
 */
package com.melraro.channel;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MPU implements TSChannel {

    //one of GNSS type
    public static final int GNSSTYPE_NULL = 0; /**没有*/
    /**
     * The values act as bit flags: GNSSTYPE_GNSS (3) is GNSSTYPE_BD (1) combined with GNSSTYPE_GPS
     * (2).
     */
    public static final int GNSSTYPE_BD = 0x1; /**北斗*/
    public static final int GNSSTYPE_GPS = 0x2; /**GPS*/
    public static final int GNSSTYPE_GNSS = 0x3;/**北斗+GPS*/

    static {
        // Runs when the class is first initialised, before any native method can be called; if the
        // library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("TSChannel");
    }

    public static final int E_OK = 0;//成功
    /**
     * Raw native code for "nothing yet". After shifting it is compared as E_OFFSET +
     * E_WOULD_BLOCK, that is 9001, and makes the handler retry later instead of failing.
     */
    public static final int E_WOULD_BLOCK = 1;

    private static final String TAG_REQ = "MPUReq";
    private static final String TAG_RSP = "MPURsp";
    public static final int MPU_VATRANSMODE_TCP = 1;//audio video stream over TCP
    public static final int MPU_VATRANSMODE_UDP = 2;//audio video stream over UDP

    public static final int DEFAULT_FRAME_RATE = 10;
    /**
     * 70 * 10000 gives 700000.
     */
    public static final int DEFAULT_BIT_RATE = 70 * 10000;
    /**
     * run, sendRequest, recvResponse and recvNotify add this to positive and subtract it from
     * negative nonzero native codes, so native 1 becomes 9001 and native -2 becomes -9002, while
     * E_OK stays 0. create, sendNotify and the frame calls return their codes unchanged.
     */
    private static final int E_OFFSET = 9000;
    /**
     * Java-side result for a request that got no answer within the wait, or whose record was
     * cleared by delete.
     */
    private static final int E_REQTIMEOUT = 9003;

    private static final String TAG = "MPU";
    /**
     * Native channel handle. 0 means no channel exists, which checkValid and the frame writers
     * reject; the value is also sent as extra_context in every broadcast built from it.
     */
    private int mHandle;
    private HandlerThread mHandleThread;
    private MCHandler mHandler;
    private MPUInfo mInfo;
    /**
     * Pending requests keyed by transaction ID. The map is shared by requesting threads and the
     * looper thread and is always locked on itself, while each record is waited on and notified
     * through its own monitor.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<MPU.RequestResponseInfo>();
    private final Context mContext;
    private BroadcastReceiver mNetworkInfoReceiver;
    /**
     * Backs onReadFromNative and onWriteFromNative with the private MPU_LOCAL_CONFIG preferences
     * file.
     */
    private final SharedPreferences mPreference;

    /**
     * Login parameters and state kept across native create calls, so the channel can be rebuilt by
     * create() or tryAutoReconnect. An mStatus above zero is what isLogined treats as logged in.
     */
    public static class MPUInfo {
        public static final int TEAM_TALK_MPU = 5;
        public static final int TEAM_PROFESSION_MPU = 6;
        public static final int TEAM_CLOUDPLATFORM_MPU = 7;

        String mAddr;
        int mPort;
        String mPuid;
        int mHMC;
        int mProducerID;
        /**
         * Fixed at 16 bytes; the constructor copies exactly that many.
         */
        byte[] mBinPwdHash = new byte[16];
        String mDeviceId;
        String mModel;
        String mSoftwareVer;
        boolean mFixAddr;
        boolean mAutoReconnect;
        String mName;
        String mDesc;
        int mStatus = 0;
        /**
         * Resources added while no handle exists; each successful create replays them into the new
         * native channel.
         */
        ArrayList<ResInfo> mResArray = new ArrayList<MPU.ResInfo>();
    }

    public static class ResInfo {
        String mType;
        String mName;
        String mDesc;

        public ResInfo(String resType, String name, String desc) {
            mType = resType;
            mName = name;
            mDesc = desc;
        }
    }

    /**
     * Runs on the looper thread started by startLoop and drives every native poll. Each case
     * re-posts itself rather than blocking, so one thread serves create, notify and response
     * polling in turn.
     */
    static class MCHandler extends Handler {
        public static final int WHAT_ERROR = 0;
        public static final int WHAT_CREATE = 1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_DESTORY = -1;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;
        /**
         * Weak, so queued messages do not keep the MPU alive; once it is collected, handleMessage
         * drops every message.
         */
        WeakReference<MPU> mMCRef;

        public MCHandler(MPU mc) {
            mMCRef = new WeakReference<MPU>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MPU mc = mMCRef.get();
            if (mc == null) {
                return;
            }

            // Exceptions are only printed. A failing call, such as a checkValid IOException after
            // the handle is cleared, therefore ends that polling chain, because nothing is
            // re-posted.
            try {
                int result;
                switch (msg.what) {
                    case WHAT_ERROR:
                        // arg1 carries the message type that failed and arg2 the result, for
                        // example WHAT_CREATE with the raw code create returned; the default hook
                        // does nothing.
                        onErrorOccur(msg.arg2, msg.arg1);
                        break;

                    case WHAT_DESTORY:
                        mc.delete();
                        break;
                    case WHAT_CREATE:
                        // create returns the unshifted native code, unlike run.
                        result = mc.create();
                        if (result == E_OK) {
                            // Transport mode and audio algorithm are set only after a successful
                            // create and before run is polled; tryAutoReconnect repeats the same
                            // steps.
                            mc.setVATransMode(MPU_VATRANSMODE_TCP);
                            //call set audio algorithm
                            mc.setAudioAlg(1);
                            Message m = obtainMessage(WHAT_PROB_CREATE, msg.what, result);
                            m.sendToTarget();
                        } else {
                            obtainMessage(WHAT_ERROR, msg.what, result).sendToTarget();
                        }

                        break;
                    case WHAT_PROB_CREATE:
                        // Polls the login. While it reports would-block (9001) the same step is
                        // retried every 100 ms; any other result is final and is broadcast as
                        // action_mc_created.
                        result = mc.run();
                        // native results arrive shifted by E_OFFSET
                        if (result != E_OFFSET + E_WOULD_BLOCK) {
                            // Success and failure broadcast the same intent; only success also
                            // starts the notify loop with a fresh one-slot buffer.
                            if (result == E_OK) {
                                Message m = obtainMessage(WHAT_RECV_NOTIFY, new String[1]);
                                m.sendToTarget();

                                Intent i = new Intent("action_mc_created");
                                i.putExtra("extra_create_result", result);
                                i.putExtra("extra_context", mc.mHandle);
                                mc.sendBroadcast(i);
                            } else {
                                Intent i = new Intent("action_mc_created");
                                i.putExtra("extra_create_result", result);
                                i.putExtra("extra_context", mc.mHandle);
                                mc.sendBroadcast(i);
                            }
                        } else {
                            Message m = obtainMessage(WHAT_PROB_CREATE);
                            sendMessageDelayed(m, 100);
                        }
                        break;
                    case WHAT_RECV_NOTIFY:
                        // The same one-element array is passed along the whole notify loop, and
                        // the native call fills slot 0.
                        String[] msgBody = (String[]) msg.obj;
                        result = mc.recvNotify(msgBody);
                        if (result == E_OK) {
                            // After forwarding, slot 0 is cleared and the next poll is posted at
                            // once, so a burst of notifications drains without delay; would-block
                            // instead waits 10 ms.
                            onEventOccur(msgBody[0]);
                            msgBody[0] = null;
                            Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                            m.sendToTarget();
                        } else if (result == E_OFFSET + E_WOULD_BLOCK) {
                            Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                            sendMessageDelayed(m, 10);
                        } else {
                            // Any other result treats the channel as broken. Listeners are told
                            // through action_channel_broken, tryAutoReconnect may rebuild the
                            // channel, and the notify loop is not re-posted here.
                            Log.e(TAG, String.format("recvNotify error! code:%d", result));
                            Intent i = new Intent("action_channel_broken");
                            i.putExtra("extra_context", mc.mHandle);
                            mc.sendBroadcast(i);
                            mc.tryAutoReconnect();
                        }
                        break;
                    case WHAT_RECV_RESPONSE:
                        msgBody = new String[1];
                        // arg1 is the transaction ID; polling repeats every 20 ms while the native
                        // side has no reply.
                        result = mc.recvResponse(msg.arg1, msgBody);
                        if (result == E_OFFSET + E_WOULD_BLOCK) {
                            Message m = obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0);
                            sendMessageDelayed(m, 20);
                        } else {
                            // A missing record means the requester already finished waiting and
                            // removed it, or delete cleared mArray, so the reply is dropped.
                            RequestResponseInfo info = null;
                            synchronized (mc.mArray) {
                                info = mc.mArray.get(msg.arg1);
                            }

                            if (info != null) {
                                synchronized (info) {
                                    // The result replaces the E_REQTIMEOUT preset, and the body is
                                    // stored only on success. mAnswered is set under the record's
                                    // lock before notify, so a requester that has not yet begun
                                    // waiting sees the answer and skips the wait.
                                    info.mErrorCode = result;
                                    if (result == E_OK) {
                                        info.mMsgResp = msgBody[0];
                                    }
                                    info.mAnswered = true;
                                    info.notify();
                                }

                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Hook for failures reported through WHAT_ERROR; empty here.
         */
        protected void onErrorOccur(int errorCode, int what) {
        }

        /**
         * Forwards one notification body as action_receive_event together with the handle, so
         * receivers can match it with isMyContext.
         */
        protected void onEventOccur(String msgBody) {
            MPU mc = mMCRef.get();
            if (mc != null) {
                Intent i = new Intent("action_receive_event");
                i.putExtra("extra_context", mc.mHandle);
                i.putExtra("extra_event_body", msgBody);
                mc.sendBroadcast(i);
            }
        }
    }

    /**
     * Stores everything create needs; nothing native happens until startLoop. binPwdHash must hold
     * at least 16 bytes or System.arraycopy throws, and only the first 16 are kept. The
     * application context is kept rather than the given one.
     */
    public MPU(Context c, String addr, int port, String puid, byte[] binPwdHash,
               int producerID, String deviceId, String model, String softWareVer, boolean fixAddress, boolean autoReconnect) {
        mContext = c.getApplicationContext();
        mInfo = new MPUInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mPuid = puid;
        mInfo.mProducerID = producerID;
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mDeviceId = deviceId;
        mInfo.mModel = model;
        mInfo.mSoftwareVer = softWareVer;
        mInfo.mFixAddr = fixAddress;
        mInfo.mAutoReconnect = autoReconnect;
        mPreference = mContext.getSharedPreferences("MPU_LOCAL_CONFIG", Context.MODE_PRIVATE);
    }


    /**
     * Does nothing unless auto-reconnect was requested and an active network is connected, so
     * losing the network just leaves the channel broken. Otherwise every queued message, including
     * pending response polls, is removed, and a rebuild is posted to the looper. The rebuild runs
     * under the MPU lock, releases the old native handle, creates a new one, applies the same
     * transport and audio settings and posts WHAT_PROB_CREATE to restart the login poll. A failed
     * create posts nothing further.
     */
    private void tryAutoReconnect() {
        if (mInfo.mAutoReconnect) {
            ConnectivityManager cm = (ConnectivityManager) mContext.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {//网络断连
                return;
            }
            // Copied to a local so the runnable keeps using this handler even if a stop method
            // clears mHandler.
            final Handler handler = mHandler;
            if (handler != null) {
                //清除所有的消息
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MPU.this) {
                            // Calls the native release directly rather than delete(), so pending
                            // request records stay in mArray. With their response polls removed
                            // above, those requesters end with E_REQTIMEOUT after their 10 s wait.
                            MPU.this.delete(mHandle);
                            mHandle = 0;
                            // as WHAT_CREATE: the software version, the resources, transport mode and audio algorithm
                            int result = MPU.this.create();
                            if (result == E_OK) {
                                // mHMC records the new handle; mHandle was already set inside
                                // create.
                                mInfo.mHMC = mHandle;
                                setVATransMode(MPU_VATRANSMODE_TCP);
                                setAudioAlg(1);
                                Message m = handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, result, 0);
                                m.sendToTarget();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same as the full constructor with auto-reconnect turned off.
     */
    public MPU(Context c, String addr, int port, String puid, byte[] binPwdHash, int producerID, String deviceId, String model, String softWareVer, boolean fixAddress) {
        this(c, addr, port, puid, binPwdHash, producerID, deviceId, model, softWareVer, fixAddress, false);
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers in this process that registered with
     * it see the intents.
     */
    private boolean sendBroadcast(Intent i) {
        if (mContext != null) {
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        } else {
            return false;
        }
    }

    /**
     * On success the native side writes the new handle into hMC[0].
     */
    private native int create(String address, int port,
                              String puid, byte[] pwdbinHash,
                              int producerID, String deviceId,
                              String model, String softWareVer, boolean fixAddress, int[] hMC);

    /**
     * Rebuilds a channel from the stored MPUInfo.
     */
    public int create() {
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mPuid, mInfo.mBinPwdHash, mInfo.mProducerID,
                mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer, mInfo.mFixAddr);
    }

    public int create(String address, int port,
                      String puid, byte[] pwdbinHash,
                      int producerID, String deviceId,
                      String model, String softWareVer, boolean fixAddress) {
        // One-element array used as an out parameter for the native handle.
        int[] handle = new int[1];
        int result = create(address, port, puid, pwdbinHash, producerID, deviceId, model,
                softWareVer, fixAddress, handle);
        if (result == E_OK) {
            mHandle = handle[0];
            // Replayed after mHandle is set, so addRes now passes each resource to the native
            // channel instead of queueing it again.
            for (ResInfo ri : mInfo.mResArray) {
                addRes(ri.mType, ri.mName, ri.mDesc);
            }
        }
        return result;
    }

    private static native int run(int handle);

    /**
     * Synchronized with the other wrappers, so a login poll never overlaps a request or frame
     * write on the same object. The time each call takes is logged.
     */
    private synchronized int run() {
        long time = System.currentTimeMillis();
        Log.d(TAG, String.format("run begin :%d", time));
        int result = run(mHandle);
        Log.d(TAG, String.format("run spend :%d", (System.currentTimeMillis() - time)));
        if (result != E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Starts the looper thread and blocks until its MCHandler exists. It then posts the first
     * step: the notify loop if the stored status says logged in, otherwise creation.
     */
    @Override
    public void startLoop() {
        mHandleThread = new HandlerThread("MPU_CMD_Looper") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Created on the looper thread so it is bound to that looper; the notify wakes
                // startLoop, which waits on the same MPU monitor.
                mHandler = new MCHandler(MPU.this);

                synchronized (MPU.this) {
                    MPU.this.notify();
                }
            }

            @Override
            public void run() {
                // super.run returns only after the looper quits. If a handle is still open, the
                // channel is then released on this thread.
                super.run();
                if (mHandle != 0) {
                    try {
                        MPU.this.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mHandleThread.start();
        Thread.yield();
        synchronized (this) {
            // Re-checked in a loop so a spurious wakeup does not return early, and a handler
            // already set before the wait is seen without waiting. An interrupt is printed and the
            // wait resumes.
            while (mHandler == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isLogined()) {
            mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
        } else {
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
        }
    }

    /**
     * Only mStatus decides; recvNotify lowers it on each negative native result.
     */
    private boolean isLogined() {
        return (mInfo.mStatus > 0);
    }

    /**
     * Queues WHAT_DESTORY first so the channel is released on the looper thread before it stops.
     * quitSafely still delivers messages already due, and on older releases the quit is posted
     * behind the destroy message instead. mHandler is cleared at once, so calls that post to it,
     * such as requestWithResponse, need startLoop again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopLoopSafely() {
        if (mHandleThread != null) {
            mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandleThread.quitSafely();
            } else {
                final HandlerThread ht = mHandleThread;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ht.quit();
                    }
                });
            }
            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    /**
     * Quits the looper at once, discarding queued polls, and waits for the thread to end. The
     * thread's run override then releases the channel if a handle is still open.
     */
    @Override
    public void stopLoop() throws InterruptedException {
        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
        }
    }

    private static native int sendRequest(int handle, byte dstType, String dstID, String msgBody, int[] tranID);

    /**
     * Fills tranID[0] with the transaction ID that recvResponse and mArray use; throws IOException
     * when no channel exists.
     */
    public synchronized int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID) throws IOException {
        checkValid();
        int result = sendRequest(mHandle, dstType, dstID, msgBody, tranID);
        if (result != E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    @Override
    public synchronized int sendRequestNoResponse(byte dstType, String dstID, String msgBody) throws IOException {
        int[] tranID = new int[1];
        return sendRequest(dstType, dstID, msgBody, tranID);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getEPID() {
        return "system";
    }

    @Override
    public boolean isPlatform() {
        return true;
    }

    private static native int recvResponse(int handle, int tranID, String[] msgBody);

    /**
     * Fetches the reply for one transaction ID into msgBody[0]; the shifted would-block code means
     * no reply yet.
     */
    public synchronized int recvResponse(int tranID, String[] msgBody) throws IOException {
        checkValid();
        int result = recvResponse(mHandle, tranID, msgBody);
        if (result != E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    private static native int recvNotify(int handle, String[] msgBody);

    /**
     * Each negative native result lowers mStatus by one before shifting, which can turn isLogined
     * false for a later startLoop.
     */
    public synchronized int recvNotify(String[] msgBody) throws IOException {
        checkValid();
        int result = recvNotify(mHandle, msgBody);
        if (result != E_OK) {

            if (result < 0) {
                mInfo.mStatus -= 1;
            }

            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * One pending request. The looper fills mErrorCode, mMsgResp and mAnswered under the record's
     * own lock and notifies the waiting requester.
     */
    public static class RequestResponseInfo {
        byte mDstType;
        String mDstID;
        int mErrorCode = E_OK;
        boolean mAnswered;
        String mMsgReq;
        String mMsgResp;

        public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
            super();
            mDstType = dstType;
            mDstID = dstID;
            mMsgReq = msgReq;
        }
    }

    /**
     * Sends msgBody[0] and blocks the caller for up to 10 seconds while the looper polls for the
     * reply; on success it replaces msgBody[0] with the response. A null dstID is sent as an empty
     * string. Calling it on the looper thread would block the very thread that answers, so the
     * result would be E_REQTIMEOUT.
     */
    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] msgBody) throws InterruptedException, IOException {
        int result;
        int[] tranID = new int[1];
        if (dstID == null) {
            dstID = "";
        }
        result = sendRequest(dstType, dstID, msgBody[0], tranID);
        if (result != E_OK) {
            Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", result, msgBody[0]));
        } else {
            Log.d(TAG_REQ, String.format("request : %d send.\n%s", tranID[0], msgBody[0]));
            RequestResponseInfo value = new RequestResponseInfo(dstType, dstID, msgBody[0]);
            // Preset so that a record never answered by the handler, or woken only by delete,
            // reports a timeout.
            value.mErrorCode = E_REQTIMEOUT;
            synchronized (mArray) {
                mArray.append(tranID[0], value);
            }
            // Posted only after the record is in mArray, so the handler can find it when the reply
            // arrives.
            Message msg = mHandler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0);
            msg.sendToTarget();
            synchronized (value) {
                // the handler may have answered already: wait only while no answer is set
                long end = System.currentTimeMillis() + 10000;
                // Each wakeup recomputes the time left from the fixed deadline, so early or
                // spurious notifies do not stretch the 10 s total.
                for (long left = 10000; !value.mAnswered && left > 0; left = end - System.currentTimeMillis()) {
                    value.wait(left);
                }
            }
            synchronized (mArray) {
                RequestResponseInfo info = mArray.get(tranID[0]);
                // Only delete removes other records, so a missing record means the table was
                // cleared during the wait.
                if (info == null) {
                    Log.w(TAG_RSP, String.format("recv  resp %d timeout! code : %d", tranID[0], result));
                    result = E_REQTIMEOUT;
                } else {
                    // Removed here rather than by the handler, so a reply that arrives after the
                    // timeout finds no record and is dropped.
                    mArray.remove(tranID[0]);
                    result = info.mErrorCode;
                    if (result != E_OK) {
                        Log.w(TAG_RSP, String.format("recv  resp %d error! code : %d", tranID[0], result));
                    } else {
                        msgBody[0] = info.mMsgResp;
                        Log.d(TAG_RSP, String.format("resp %d recvd,\n%s", tranID[0], info.mMsgResp));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares the extra_context value of this class's broadcasts with the current handle; after a
     * reconnect the handle may differ, so older broadcasts may no longer match.
     */
    public boolean isMyContext(int context) {
        return mHandle == context;
    }

    /**
     * Guards the request and receive wrappers and delete against a missing channel.
     */
    private void checkValid() throws IOException {
        if (mHandle == 0) {
            throw new IOException("handle is invalid!");
        }
    }

    private native void delete(int handle);

    /**
     * Marks every pending record answered and notifies it, then clears the table, so each waiting
     * requester returns E_REQTIMEOUT. It then releases the native channel and zeroes mHandle. It
     * throws IOException when there is no handle, which is why the looper's exit path checks
     * mHandle first.
     */
    public synchronized void delete() throws IOException {
        checkValid();
        if (mNetworkInfoReceiver != null) {
            mContext.unregisterReceiver(mNetworkInfoReceiver);
        }
        synchronized (mArray) {
            for (int i = 0; i < mArray.size(); i++) {
                final RequestResponseInfo rri = mArray.valueAt(i);
                synchronized (rri) {
                    rri.mAnswered = true;
                    rri.notify();
                }

            }
            mArray.clear();
        }
        delete(mHandle);
        mHandle = 0;
    }

    private static native void addRes(int handle, String resType, String name, String desc);

    /**
     * With a live handle the resource goes straight to the native channel and is not stored, so a
     * later create will not replay it. Without one it is queued in mResArray, and an "ST" resource
     * queued this way also sets the name and description returned by getName and getDesc.
     */
    public void addRes(String resType, String name, String desc) {
        if (mHandle != 0) {
            addRes(mHandle, resType, name, desc);
        } else {
            mInfo.mResArray.add(new ResInfo(resType, name, desc));
            if (resType.equals("ST")) {
                mInfo.mName = name;
                mInfo.mDesc = desc;
            }
        }
    }

    private static native void setVATransMode(int handle, int mode);

    public void setVATransMode(int mode) {
        setVATransMode(mHandle, mode);
    }

    private static native void setAudioAlg(int handle, int alg);

    public void setAudioAlg(int alg) {
        setAudioAlg(mHandle, alg);
    }

    private static native int sendNotify(int handle, int type, short dstType, String dstID, String msg);

    /**
     * Returns the native code unshifted, unlike the request and receive wrappers.
     */
    public int sendNotify(String msg, int type, short dstType, String dstID) {
        return sendNotify(mHandle, type, dstType, dstID, msg);
    }

    public String getPuid() {
        return mInfo.mPuid;
    }

    public String getName() {
        return mInfo.mName;
    }

    public String getDesc() {
        return mInfo.mDesc;
    }

    public static final native void startUp();

    public static final native void cleanUp();

    private static native int writeVideoFrameWithStorageHead(int handle, int idx, byte[] buffer,
                                                             int offset, int length, int isKey,
                                                             int width, int height);

    /**
     * Passes the frame slice straight to the native writer and returns its code unshifted.
     */
    public synchronized int writeVideoFrame(int iIdx, byte[] pFrame, int offset, int iFrameLen, int bKey, int iWidth,
                                            int iHeight) throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        return writeVideoFrameWithStorageHead(mHandle, iIdx, pFrame, offset, iFrameLen, bKey,
                iWidth, iHeight);
    }

    private static native int writeAudioFrameWithStorageHead(int handle, int idx, byte[] frame,
                                                             int offset, int length);

    public synchronized int writeAudioFrame(int iIdx, byte[] pFrame, int offset,
                                            int iFrameLen) throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        // The result is the native code, unshifted.
        return writeAudioFrameWithStorageHead(mHandle, iIdx, pFrame, offset, iFrameLen);
    }

    private static native int writeGPSFrame(int handle, double longitude,
                                            double latitude, double bearing, double speed,
                                            double altitude, int type);

    public synchronized int writeGPSFrame(double lng, double lat, double bearing, double speed, double alt,
                                          int type) throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        return writeGPSFrame(mHandle, lng, lat, bearing, speed, alt, type);
    }

    private static native int readAudioFrameWithStorageHead(int handle, byte[] buffer,
                                                            int offset, int length);

    /**
     * Passes the caller's buffer slice to the native reader and returns its code unshifted.
     */
    public synchronized int readAudioFrame(byte[] buffer,
                                           int offset, int length) throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        return readAudioFrameWithStorageHead(mHandle, buffer, offset, length);
    }

    private static native int startTalk(int handle, String sessionIp,
                                        int port, String dwSessionID);

    public synchronized int startTalk(String ip, int port, String token) {
        return startTalk(mHandle, ip, port, token);
    }

    private static native int startTeamTalk(int handle, String sessionIp,
                                            int port, String dwSessionID);

    public synchronized int startTeamTalk(String ip, int port, String token) {
        return startTeamTalk(mHandle, ip, port, token);
    }

    private static native void teamTalkSectionEnd(int handle);

    /**
     * Throws IOException when the channel is closed, like the stop methods below.
     */
    public synchronized void postTeamtalkSessionEnd() throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        teamTalkSectionEnd(mHandle);
    }

    private static native void stopTalk(int handle);

    public synchronized void stopTalk() throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        stopTalk(mHandle);
    }


    private static native void stopTeamTalk(int handle);

    public synchronized void stopTeamTalk() throws IOException {
        if (mHandle == 0) {
            throw new IOException("channel is closed!");
        }
        stopTeamTalk(mHandle);
    }


    /**
     * If either rate is not positive, both are replaced with 15 frames per second and 500. The bit
     * rate is multiplied by 1024 for EXTRA_BITRATE, so the default becomes 512000. idx is only
     * logged.
     */
    private void onStartVideoFromNative(int idx, int bitRate, int bframeRate) {
        Log.w(TAG, String.format("onStartVideoFromNative:%d,%d,%d", idx, bitRate, bframeRate));
        if (bframeRate <= 0 || bitRate <= 0) {
            bframeRate = 15;
            bitRate = 500;
            Log.e(TAG, String.format("invalid params, set to default : %d.%d...", bframeRate, bitRate));
        }
        Intent intent = new Intent("ACTION_START_VIDEO");
        intent.putExtra("EXTRA_BITRATE", bitRate * 1024)
                .putExtra("EXTRA_FRAMERATE", bframeRate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * idx is only logged, and the broadcast carries no extras.
     */
    private void onStartAudioFromNative(int idx) {
        Log.w(TAG, String.format("onStartAudioFromNative:%d", idx));
        final Intent intent = new Intent("ACTION_START_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onStartReadAudioFromNative() {
        Log.w(TAG, String.format("onStartReadAudioFromNative"));
        final Intent intent = new Intent("ACTION_START_READ_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onVideoQualityChangedFromNative(int idx, int bitRate, int bframeRate) {
        Log.i(TAG, String.format("onVideoQualityChangedFromNative,bitrate:%d,frameRate:%d", bitRate, bframeRate));
        Intent intent = new Intent("ACTION_VIDEO_QUALITY_CHANGED");
        intent.putExtra("EXTRA_BITRATE", bitRate * 1024)
                .putExtra("EXTRA_FRAMERATE", bframeRate);
    }

    /**
     * Asks receivers for a key frame through a broadcast with no extras; idx is not forwarded.
     */
    private void onRequestKeyFrameFromNative(int idx) {
        Log.i(TAG, "requestKeyFrameFromNative");
        Intent intent = new Intent("ACTION_REQUEST_KEYFRAME");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onStartGPSFromNative() {
        final Intent intent = new Intent("ACTION_START_GPS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Both talk-disconnect callbacks report EXTRA_STATE false, each on its own action.
     */
    private void onTalkDisconnectFromNative() {
        final Intent intent = new Intent("ACTION_TALK_STATE_CHANGED");
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onTeamTalkDisconnectFromNative() {
        final Intent intent = new Intent("ACTION_TEAM_TALK_STATE_CHANGED");
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Returns the stored string for key, or defaultValue when none is stored, and logs all three
     * values.
     */
    private String onReadFromNative(String key, String defaultValue) {
        String value = mPreference.getString(key, defaultValue);
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(defaultValue)->%s(value)", key, defaultValue, value));
        return value;
    }

    /**
     * commit writes synchronously on the calling thread, so the value is stored before the call
     * returns.
     */
    private void onWriteFromNative(String key, String value) {
        mPreference.edit().putString(key, value).commit();
    }

}
