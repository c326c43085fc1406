/*
 * Runs live video, audio, call, talk and stored-file playback sessions, each held in a VABundle
 * that a start method creates and registers in a shared static list. The caller then calls
 * nextStep repeatedly. Each call moves the bundle through token request, data-channel creation and
 * connection, and after that reads or writes one frame per call. Received video goes either to
 * MediaCodec input buffers or to a queue drained by a software-decoding consumer thread. Received
 * audio goes to an AudioTrack consumer thread, and talk sessions add a microphone producer thread
 * whose encoded frames doWrite sends. Byte buffers circulate through the bundle's frame cache so
 * threads can reuse them, and stop interrupts and joins every thread before resetting the bundle.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.C;
import com.melraro.log.Log;
import com.melraro.va.libs.H264Decoder;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * All members are static and act on a VABundle passed in, so one helper serves any number of
 * concurrent sessions.
 */
@SuppressWarnings("deprecation")
public class VAHelper {
    private static final String TAG = "VAHelper";
    private static final boolean VERBOSE = true;

    /**
     * Session states kept in VABundle.mState, in the order nextStep advances them; each step
     * increments the state by one.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_TOKEN_GOTTEN = 1;
    public static final int STEP_DTC_CREATED = 2;
    public static final int STEP_DTC_ESTABLISHED = 3;
    /**
     * These three names share the value 4, so the running switch case in nextStep handles all of
     * them and the state never goes past 4.
     */
    public static final int STEP_KEY_FRAME_GOTTEN = 4;
    public static final int STEP_KEY_REND_BEGIN = 4;
    public static final int STEP_EOS = 4;

    /**
     * Microseconds in one frame at 30 frames per second; used as the dequeueOutputBuffer timeout
     * of the hardware video consumer.
     */
    public static final long LEAST_FRAME_INTERVAL = 33333L;

    /**
     * Resource type strings: RES_IV selects video handling (1 MB receive buffers, MediaCodec) and
     * RES_IA makes start treat the render as an AudioTrack.
     */
    public static final String RES_IV = "IV";
    public static final String RES_IA = "IA";
    public static final String RES_OA = "OA";

    private static final String MIME_TYPE = "video/avc";

    /**
     * Scale modes handed to TSRenderView.setScallMode; start defaults to FIT_RATIO and skips the
     * call for 0.
     */
    public static final byte SCALE_MODE_FIT_RATIO = 1;
    public static final byte SCALE_MODE_FILL_WINDOW = 2;

    /**
     * Result codes sent through the bundle's ResultReceiver by the audio producer and audio
     * consumer threads.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;

    /**
     * Encoding selector held in mAudioEncFlag; AMR makes the producer read 1440-sample frames and
     * anything else reads 480.
     */
    private static final int AUDIO_FRAMEALG_ADPCM = 1;
    private static final int AUDIO_FRAMEALG_AMR = 5;
    private static final int ENC_DATA_LEN = 1024;

    /**
     * Keys into the bundle's SparseArray of threads; each type has at most one thread, so a null
     * lookup means that thread is not created yet.
     */
    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;

    private static final int DEFAULT_DELAY_VALUE = 1000 * 100; // 100ms
    /**
     * Size of the header in front of every audio payload: two ints, two bytes and a short,
     * 4+4+1+1+2 = 12, as the producer writes it.
     */
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;

    /**
     * Shared-preference flag; when set, every start method turns hardware decoding off for the new
     * bundle.
     */
    final static String KEY_DECODER_CRASHED = "key_decoder_crashed";

    /**
     * Every bundle between its start call and stop; guarded by its own monitor, and scanned to
     * share an Mp4Recorder among bundles with the same puid and resource index.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<VABundle>();

    /**
     * State of one session: identity of the resource, channel endpoint, render targets, queues and
     * threads, decoder state and playback timing.
     */
    public static class VABundle {

        private String mPuid;
        private String mResType;
        private int mResIdx;

        private String mIP;
        private int mPort;
        private String mToken;

        private Context mContext;
        /**
         * Video target (TSRenderView or SurfaceView); getSurface casts it to TSRenderView.
         */
        private Object mRender1;
        /**
         * AudioTrack for received audio; if null, the audio consumer creates, owns and releases
         * its own track.
         */
        private Object mRender2;

        private DTC mDTC;
        /**
         * Pool of reusable receive and send buffers, capacity 20; offer drops a buffer when the
         * pool is full, so it is left to the garbage collector.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache;
        private DTC.FrameInfo mFrameInfo;
        /**
         * Held as Object so the class loads below API 16; non-null means frames go to MediaCodec
         * instead of the software decoder.
         */
        private Object mMediaCodec;
        /**
         * Video frames waiting for the software decoder thread; only filled when mMediaCodec is
         * null.
         */
        private ArrayBlockingQueue<Frame> mFrameQueue;
        // audio frames, for the audio consumer only (mFrameQueue feeds the video consumer)
        private ArrayBlockingQueue<Frame> mAudioFrameQueue;
        /**
         * Encoded microphone frames for doWrite, capacity 10; the producer's offer drops frames
         * when it is full.
         */
        private ArrayBlockingQueue<ByteBuffer> mSendQueue;
        private DTC.FrameInfo mSendFrameInfo;

        private H264DecoderLite mDecoder;

        private Bitmap mBitmap;

        private SparseArray<Thread> mThreads;

        /**
         * One of the STEP_ values; only nextStep and doRead advance it, and stop resets it.
         */
        private byte mState;
        private TSChannel mChannel;

        private StoredFileInfo mSfi;

        private Mp4Recorder mMp4;

        /**
         * Timeout in microseconds for each dequeueOutputBuffer call of the hardware consumer.
         */
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        /**
         * Timestamp of the newest frame queued into MediaCodec, compared with the rendered
         * timestamp to measure how much video is buffered.
         */
        private volatile long mLastQueuedTimeUs = 0;
        /**
         * Set by doRead when the channel reports the end; both video consumer loops stop on it.
         */
        private volatile boolean mEndFlagReceived;

        /**
         * Frame number of the last received frame, -1 before the first, used only to warn about
         * gaps.
         */
        private int mCurrentFrameNO = -1;
        /**
         * 0 plays a stream, 1 is a call (send only) and 2 is a talk (send and receive); it picks
         * both the MCHelper request and the per-step I/O.
         */
        private byte mTalk;
        private SurfaceHolder.Callback mSurfaceCallback;

        private Matrix mMatrix;
        private int mVideoWidth;
        private int mVideoHeight;

        private byte mScaleMode = SCALE_MODE_FIT_RATIO;
        private boolean mHWDecode = true;
        private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        /**
         * 2 lets the audio consumer decode and play received audio; 1 lets the producer encode and
         * doWrite send microphone audio.
         */
        private volatile int mAudioEnableFlag = 2;
        /**
         * For live video the consumer sleeps for the frame interval minus this value, in
         * microseconds.
         */
        private volatile long mRTFixTimeUs = 0;
        /**
         * Both -1 until doCallback first runs; it then stores the first displayed second and the
         * stream-to-progress time offset.
         */
        private long mLastProgressChange = -1;
        private long mTimeStampOffset = -1;

        private String mSnapPath;

        private ResultReceiver mRR;
        private int mStreamId = 0;
        private String mFixedIP;
        private OnProgressChangedListener mProgressChangedListener;
        /**
         * Target amount of buffered live video in microseconds, the expected value fed to
         * fixSleepTime.
         */
        private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;
        protected boolean mPaused = false;
        protected float mSpeed = 1.0f;


        /**
         * Fills size with width then height and returns 0 once the first key frame has set the
         * state to 4; before that it returns 1 and leaves size untouched.
         */
        public int getVideoSize(int[] size) {
            if (mState < STEP_KEY_REND_BEGIN) {
                return 1;
            }
            size[0] = mVideoWidth;
            size[1] = mVideoHeight;
            return 0;
        }
    }

    /**
     * Casts without checking, so callers may use it only on bundles whose render is a
     * TSRenderView.
     */
    private static TSRenderView getSurface(VABundle lBundle) {
        return (TSRenderView) lBundle.mRender1;
    }

    private static AudioTrack getAudioTrack(VABundle lBundle) {
        return (AudioTrack) lBundle.mRender2;
    }

    /**
     * Builds a live stream bundle; nothing touches the network until nextStep. An RES_IV render is
     * kept as the video target, an RES_IA render as the AudioTrack, and other types keep neither.
     */
    public static VABundle start(Context aContext, Object aRender, String aPuid, String aResType,
                                 int aResIdx, TSChannel aMC, StreamParam aParam) {
        VABundle lBundle = new VABundle();
        lBundle.mContext = aContext.getApplicationContext();

        if (aResType.equals(RES_IV)) {
            lBundle.mRender1 = aRender;
        } else if (aResType.equals(RES_IA)) {
            lBundle.mRender2 = aRender;
        }

        lBundle.mChannel = aMC;

        lBundle.mPuid = aPuid;
        lBundle.mResType = aResType;
        lBundle.mResIdx = aResIdx;
        lBundle.mHWDecode = true;
        // Missing StreamParam keys fall back to defaults, e.g. no "video-delay" keeps 100000 us of
        // target buffering.
        if (aParam != null) {
            lBundle.mRTFixTimeUs = aParam.getInteger(
                    "video-fixed-time", 0);
            lBundle.mScaleMode = (byte) aParam.getInteger("scall-mode",
                    SCALE_MODE_FIT_RATIO);
            lBundle.mStreamId = (byte) aParam.getInteger("stream-id",
                    0);
            lBundle.mFixedIP = aParam.getString("fixed-address");
            lBundle.mVideoDelayTimeUS = aParam.getInteger("video-delay",
                    DEFAULT_DELAY_VALUE);
        }
        // A crash recorded earlier forces the software decoder for this bundle.
        if (PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(KEY_DECODER_CRASHED, false)) {
            lBundle.mHWDecode = false;
        }
        // rebuild the scale matrix when the surface size changes
        if (aRender instanceof SurfaceView) {
            final VABundle bundle = lBundle;
            SurfaceView lSurfaceView = (SurfaceView) aRender;
            SurfaceHolder.Callback lSurfaceCallBack = new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceholder, int aFormat,
                                           int width, int height) {
                    // Locks the bundle because the software decoder draws with mMatrix under the
                    // same lock; with MediaCodec the codec scales to the surface itself. Example:
                    // a 1080-pixel-wide surface and 1920-wide video give scale 0.5625.
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float scale = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(scale, scale);
                            bundle.mMatrix = matrix;
                        }
                    }
                }
            };

            lSurfaceView.getHolder().addCallback(lSurfaceCallBack);
            lBundle.mSurfaceCallback = lSurfaceCallBack;
        }

        // A second view of a resource that is already recording, same puid and index, writes into
        // the same recorder.
        synchronized (sRendingBundles) {
            for (VABundle lCheckBundle : sRendingBundles) {
                if (aPuid.equals(lCheckBundle.mPuid) && aResIdx == lCheckBundle.mResIdx) {
                    if (lCheckBundle.mMp4 != null) {
                        lBundle.mMp4 = lCheckBundle.mMp4;
                    }
                }
            }

            sRendingBundles.add(lBundle);
        }

        return lBundle;
    }

    /**
     * @param aRender can be a surface view or render view
     * @param aSfi    the stored file to play back
     * @return bundle
     */
    public static VABundle start(Context context, Object aRender, StoredFileInfo aSfi, TSChannel aMC, StreamParam aParam) {
        // Playback bundle for a stored file; mPuid stays null, so it neither shares nor receives
        // another bundle's recorder.
        VABundle lBundle = new VABundle();
        lBundle.mContext = context.getApplicationContext();

        lBundle.mRender1 = aRender;
        lBundle.mChannel = aMC;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false)) {
            lBundle.mHWDecode = false;
        }
        lBundle.mSfi = aSfi;
        if (aParam != null) {
            lBundle.mScaleMode = (byte) aParam.getInteger("scall-mode",
                    SCALE_MODE_FIT_RATIO);
            lBundle.mFixedIP = aParam.getString("fixed-address");
            lBundle.mVideoDelayTimeUS = aParam.getInteger("video-delay",
                    DEFAULT_DELAY_VALUE);
        }

        // rebuild the scale matrix when the surface size changes
        if (aRender instanceof SurfaceView) {
            final VABundle bundle = lBundle;

            SurfaceView lSurfaceView = (SurfaceView) aRender;
            SurfaceHolder.Callback lSurfaceCallBack = new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceholder, int aFormat,
                                           int width, int height) {
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float scale = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(scale, scale);
                            bundle.mMatrix = matrix;
                        }
                    }
                }
            };

            lSurfaceView.getHolder().addCallback(lSurfaceCallBack);
            lBundle.mSurfaceCallback = lSurfaceCallBack;
        }

        // The render view gets the scale mode right away; a mode of 0 leaves the view's own
        // setting.
        if (lBundle.mScaleMode != 0 && aRender instanceof TSRenderView) {
            TSRenderView render = (TSRenderView) aRender;
            render.setScallMode(lBundle.mScaleMode);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(lBundle);
        }

        return lBundle;
    }

    /**
     * Note:
     * To start a talk with device ,
     * you should request a permission:
     * "android.permission.RECORD_AUDIO"
     *
     * @return bundle
     */
    public static VABundle startTalk(Context aContext, String aPuid, String aResType,
                                     int aResIdx, ResultReceiver rr, TSChannel aMC) {
        // Talk bundle: no render is set, and received audio plays through an AudioTrack that the
        // audio consumer creates.
        VABundle lBundle = new VABundle();
        lBundle.mContext = aContext.getApplicationContext();

        lBundle.mChannel = aMC;

        lBundle.mPuid = aPuid;
        lBundle.mResType = aResType;
        lBundle.mResIdx = aResIdx;

        lBundle.mTalk = 2; //means talk
        lBundle.mRR = rr;

        synchronized (sRendingBundles) {
            sRendingBundles.add(lBundle);
        }

        return lBundle;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static VABundle startCall(Context aContext, String aPuid, String aResType,
                                     int aResIdx, TSChannel aMC) {
        // Call bundle: in the running state only doWrite is used, so audio is sent and none is
        // read.
        VABundle lBundle = new VABundle();
        lBundle.mContext = aContext.getApplicationContext();

        lBundle.mChannel = aMC;

        lBundle.mPuid = aPuid;
        lBundle.mResType = aResType;
        lBundle.mResIdx = aResIdx;
        lBundle.mTalk = 1;

        synchronized (sRendingBundles) {
            sRendingBundles.add(lBundle);
        }

        return lBundle;
    }

    //This function oughtta be called after VAHelper.start() done
    public static int startRecord(VABundle aBundle, String aPath) {
        // Opening the file first means a failed open returns its code with the bundle unchanged.
        Mp4Recorder lMp4 = new Mp4Recorder();
        int lRet = lMp4.open(aPath);

        if (lRet == ERROR_SUCCESS) {
            aBundle.mMp4 = lMp4;

            // The opening bundle owns the recorder; only the owner's stopRecord closes it.
            lMp4.setOwner(aBundle);

            synchronized (sRendingBundles) {
                for (VABundle lCheckBundle : sRendingBundles) {
                    if (lCheckBundle == aBundle) {
                        continue;
                    }

                    // A bundle with no puid, such as file playback, is never matched against
                    // others.
                    if (aBundle.mPuid == null) {
                        continue;
                    }

                    // Other bundles for the same puid and index record into this file too, unless
                    // they already have their own recorder.
                    if (aBundle.mPuid.equals(lCheckBundle.mPuid) && aBundle.mResIdx == lCheckBundle.mResIdx) {
                        if (lCheckBundle.mMp4 == null) {
                            lCheckBundle.mMp4 = lMp4;
                        }
                    }
                }
            }

        }

        return lRet;
    }

    public static void setOnProgressChangedListener(VABundle aBundle, OnProgressChangedListener aProgressChangedListener) {
        aBundle.mProgressChangedListener = aProgressChangedListener;
    }

    /**
     * True on API 16 and later unless a decoder crash has been recorded in the preferences.
     */
    public static boolean checkHWEnable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false);
    }

    /**
     * The bundle lock is the one doRead holds while pumping frames, so frames stop reaching this
     * bundle's recorder before it is detached.
     */
    public static void stopRecord(VABundle aBundle) {
        synchronized (aBundle) {
            if (aBundle.mMp4 != null) {
                Mp4Recorder lMp4 = aBundle.mMp4;
                aBundle.mMp4 = null;

                synchronized (sRendingBundles) {
                    for (VABundle lCheckBundle : sRendingBundles) {
                        // a bundle that only shares the recorder leaves it to its owner
                        if (lCheckBundle.mMp4 == lMp4 && lMp4.getOwner() == aBundle) {
                            lCheckBundle.mMp4 = null;
                        }
                    }
                }

                if (lMp4.getOwner() == aBundle) {
                    lMp4.close();
                    lMp4.setOwner(null);
                }
            }
        }

    }

    // requests a key frame; the snapshot is written to aPath once a frame is decoded
    public static void postSnap(VABundle aVideoBundle, String aPath) {

        // A pending snapshot is replaced, so only the newest path is written.
        if (aVideoBundle.mSnapPath != null) {
            Log.w(TAG, String.format("old snapshot path is not null:%s", aVideoBundle.mSnapPath));
        }

        aVideoBundle.mSnapPath = aPath;

        // The snapshot waits for a key frame: hwSnapshot or the software decoder writes the file
        // and clears mSnapPath.
        TSChannel channel = aVideoBundle.mChannel;
        if (channel != null) {
            try {
                requestIFrame(channel);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 2 plays received audio and 1 sends microphone audio; see mAudioEnableFlag.
     */
    public static void enableAudio(VABundle aAudioBundle, int aFlag) {
        aAudioBundle.mAudioEnableFlag = aFlag;
    }

    /**
     * Must not be called from the bundle's own consumer or producer threads, because it joins
     * them.
     */
    public static void stop(VABundle aBundle) throws InterruptedException {
        if (VERBOSE)
            Log.i(TAG, String.format("stop stream : %s", aBundle.mResType));

        SparseArray<Thread> threads = aBundle.mThreads;

        if (threads != null) {
            // Cleared before the interrupts, since every consumer and producer loop exits when it
            // sees mThreads null.
            aBundle.mThreads = null;
            int size = threads.size();
            for (int i = 0; i < size; i++) {
                Thread thread = threads.valueAt(i);

                if (thread != null) {
                    thread.interrupt();
                    boolean retry = true;
                    // join is retried if the calling thread is interrupted, so stop returns only
                    // after each thread has ended.
                    while (retry) {
                        try {
                            thread.join();
                            retry = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            threads.clear();
        }

        // Only the reference is dropped; the hardware consumer stops and releases the codec itself
        // on its way out, which the joins above have already waited for.
        if (aBundle.mMediaCodec != null) {
            aBundle.mMediaCodec = null;
        }

        // Closing the channel after the threads end keeps them from using a closed DTC.
        if (aBundle.mDTC != null) {
            aBundle.mDTC.close();
            aBundle.mDTC = null;
        }

        if (aBundle.mFrameCache != null) {
            aBundle.mFrameCache.clear();
            aBundle.mFrameCache = null;
        }

        if (aBundle.mFrameQueue != null) {
            aBundle.mFrameQueue.clear();
            aBundle.mFrameQueue = null;
        }

        if (aBundle.mAudioFrameQueue != null) {
            aBundle.mAudioFrameQueue.clear();
            aBundle.mAudioFrameQueue = null;
        }

        aBundle.mPuid = null;
        aBundle.mResType = null;
        aBundle.mFrameInfo = null;

        aBundle.mContext = null;

        if (aBundle.mRender1 instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) aBundle.mRender1;
            sv.getHolder().removeCallback(aBundle.mSurfaceCallback);
            aBundle.mSurfaceCallback = null;
        }
        aBundle.mRender1 = null;
        aBundle.mRender2 = null;

        // Fields go back to their construction defaults so the bundle could run through nextStep
        // again.
        aBundle.mState = STEP_BEGIN;

        aBundle.mIP = null;
        aBundle.mToken = null;
        aBundle.mCurrentFrameNO = -1;

        aBundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        aBundle.mEndFlagReceived = false;

        aBundle.mTalk = 0;

        aBundle.mAudioEnableFlag = 2;
        aBundle.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;

        aBundle.mVideoWidth = aBundle.mVideoHeight = 0;
        aBundle.mMatrix = null;

        aBundle.mDecoder = null;
        aBundle.mLastQueuedTimeUs = 0;


        aBundle.mRTFixTimeUs = 0;
        aBundle.mLastProgressChange = -1;
        aBundle.mTimeStampOffset = -1;
        aBundle.mProgressChangedListener = null;
        aBundle.mVideoDelayTimeUS = 0;

        // remove returns false if the bundle was stopped before or never registered; that is only
        // logged.
        synchronized (sRendingBundles) {
            boolean success = sRendingBundles.remove(aBundle);
            if (!success) {
                Log.println(String.format("bundle not successfully removed!"));
            }
        }

        // Detaches the recorder last, closing it when this bundle owns it.
        stopRecord(aBundle);
    }


    /**
     * Performs one step and returns 0 or an error code from MCHelper or DTC. A non-zero result
     * leaves the state as it was, so the caller simply calls again; once connected, each call
     * moves one frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStep(final VABundle lBundle) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int lRet = 0;

        switch (lBundle.mState) {
            case STEP_BEGIN:
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();

                // Stored file: the first token of the pair is used for the VOD request and the
                // second for the data channel.
                if (lBundle.mSfi != null) {
                    // 重放文件所调用的函数。
                    Bundle bd = new Bundle();
                    lRet = MCHelper.requestTokenPair(lBundle.mChannel, bd);
                    if (lRet == 0) {
                        si.mIP = bd.getString("IP");
                        si.mPort = bd.getInt("Port");
                        si.mToken = bd.getString("Token1");
                        lRet = MCHelper.vodFile(lBundle.mChannel, lBundle.mSfi, si);
                        if (lRet == 0) {
                            si.mToken = bd.getString("Token2");
                        }
                    }
                } else {
                    // mTalk picks the server request: 0 starts a stream, 1 a call, anything else a
                    // talk.
                    if (lBundle.mTalk == 0) {
                        int streamId = lBundle.mStreamId;
                        // 播放实时视频所调用的函数
                        lRet = MCHelper.startStream(lBundle.mChannel, new MCHelper.ResInfo(lBundle.mPuid,
                                lBundle.mResType, lBundle.mResIdx), si, streamId);
                    } else if (lBundle.mTalk == 1) {
                        lRet = MCHelper.startCall(lBundle.mChannel, new MCHelper.ResInfo(lBundle.mPuid,
                                lBundle.mResType, lBundle.mResIdx), si);
                    } else {
                        lRet = MCHelper.startTalk(lBundle.mChannel, new MCHelper.ResInfo(lBundle.mPuid,
                                lBundle.mResType, lBundle.mResIdx), si);
                    }
                }
                if (lRet == 0) {
                    // A "fixed-address" parameter overrides the IP returned by the server, while
                    // the port and token come from the server.
                    lBundle.mIP = lBundle.mFixedIP == null ? si.mIP : lBundle.mFixedIP;
                    lBundle.mPort = si.mPort;
                    lBundle.mToken = si.mToken;

                    lBundle.mState++;

                    if (VERBOSE) {
                        Log.i(TAG, "state changed, TOKEN_GOTTEN");
                    }
                }
                break;
            case STEP_TOKEN_GOTTEN:
                DTC lDTC = new DTC();
                // create fails with a non-zero code and then leaves the state at TOKEN_GOTTEN, so
                // the next call builds a fresh DTC.
                lRet = lDTC.create(lBundle.mIP, lBundle.mPort, lBundle.mToken, "", "", "");
                if (lRet == 0) {
                    lBundle.mState++;
                    lBundle.mDTC = lDTC;

                    if (VERBOSE) {
                        Log.i(TAG, "state changed, DTC CREATE");
                    }
                }
                break;
            case STEP_DTC_CREATED:
                lDTC = lBundle.mDTC;

                // Non-zero while the connection is still being set up; the state only moves on
                // once it returns 0.
                lRet = lDTC.getConnectStatus();

                if (lRet == 0) {
                    lBundle.mState++;

                    if (VERBOSE) {
                        Log.i(TAG, "state changed, DTC ESTABLISHED");
                    }

                    lBundle.mDTC = lDTC;
                    // Receive buffers, frame queues and the thread map are made only here, so
                    // doRead and doWrite need this step first.
                    lBundle.mFrameCache = new ArrayBlockingQueue<ByteBuffer>(20);
                    lBundle.mFrameInfo = new DTC.FrameInfo();

                    // Video streams and file playback get a hardware decoder when the API level
                    // allows it and no crash was recorded; the codec is created now and configured
                    // on the first key frame.
                    if ((lBundle.mSfi != null || RES_IV.equals(lBundle.mResType)) && isMediaCodecAvailable(lBundle)) {

                        if (lBundle.mMediaCodec == null) {
                            lBundle.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                        }
                    }

                    lBundle.mFrameQueue = new ArrayBlockingQueue<Frame>(20);
                    lBundle.mAudioFrameQueue = new ArrayBlockingQueue<Frame>(20);

                    // Only call and talk bundles send, so only they get a send queue; its frame
                    // info is marked audio for doWrite.
                    if (lBundle.mTalk != 0) {
                        lBundle.mSendQueue = new ArrayBlockingQueue<ByteBuffer>(10);
                        lBundle.mSendFrameInfo = new DTC.FrameInfo();
                        lBundle.mSendFrameInfo.mFrameType = Frame.FRAME_TYPE_AUDIO;
                    }

                    lBundle.mThreads = new SparseArray<Thread>();
                }
                break;
            case STEP_DTC_ESTABLISHED:
            case STEP_EOS:
                // In the running state the microphone producer starts once per talk or call
                // bundle, on the first call that finds it missing.
                if (lBundle.mState == STEP_DTC_ESTABLISHED && lBundle.mTalk != 0) {
                    Thread thread = lBundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);

                    if (thread == null) {
                        createProducer(lBundle, THREAD_TYPE_PRODUCER_AUDIO);

                        thread = lBundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                        thread.start();
                    }
                }

                // While paused the channel keeps running but no frames are read or written.
                if (lBundle.mPaused) {
                    DTC dtc = lBundle.mDTC;
                    lRet = dtc.run();
                } else if (lBundle.mTalk == 0) {
                    lRet = doRead(lBundle);
                } else if (lBundle.mTalk == 1) {
                    lRet = doWrite(lBundle);
                } else {
                    lRet = doReadWrite(lBundle);
                }
                break;
            default:
                break;
        }

        return lRet;
    }

    public static void pause(VABundle aBundle) {
        aBundle.mPaused = true;
    }

    public static void resume(VABundle aBundle) {
        aBundle.mPaused = false;
    }

    public static void setSpeed(VABundle aBundle, float speed) {
        aBundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle aBundle) {
        return aBundle.mSpeed;
    }


    /**
     * Sends first; reading is skipped only when the send failed with something other than 0 or
     * E_WOULDBLOCK.
     */
    private static int doReadWrite(VABundle lBundle) throws InterruptedException {
        int lRet = doWrite(lBundle);

        if (lRet == 0 || lRet == DTC.E_WOULDBLOCK) {
            lRet = doRead(lBundle);
        }

        return lRet;
    }

    /**
     * Receives one frame and hands it on: video to MediaCodec or the software queue, audio to the
     * audio queue. The finally block then records the frame and returns the buffer to the cache,
     * unless a consumer now holds its array.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doRead(VABundle lBundle) throws InterruptedException {
        int lRet = 0;

        DTC lDTC = lBundle.mDTC;

        // Reuses a pooled buffer when one exists; a new one is 1 MB for video or file bundles and
        // 2048 bytes for audio-only bundles.
        ByteBuffer lFrame = lBundle.mFrameCache.poll();

        if (lFrame == null) {
            if (lBundle.mSfi != null || RES_IV.equals(lBundle.mResType)) {
                lFrame = ByteBuffer.allocate(1024 * 1024);
            } else {
                lFrame = ByteBuffer.allocate(2048);
            }

            lFrame.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            lFrame.clear();
        }

        // Retries with a larger buffer until the frame fits; the interrupt check lets stop end a
        // loop that would otherwise keep receiving.
        do {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            lRet = lDTC.recvFrame(lFrame, lBundle.mFrameInfo);
            if (lRet == DTC.E_BUFFER_TOO_SMALL) {
                Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", lFrame.capacity(), lBundle.mFrameInfo.mFrameLen));
                // Doubles the needed size to absorb later growth, e.g. a 1.5 MB frame gets a 3 MB
                // buffer; the too-small buffer is dropped rather than pooled.
                lFrame = ByteBuffer.allocate(lBundle.mFrameInfo.mFrameLen * 2);
                lFrame.order(ByteOrder.LITTLE_ENDIAN);
            }
        } while (lRet == DTC.E_BUFFER_TOO_SMALL);

        try {
            if (lRet == 0) {
                switch (lBundle.mFrameInfo.mFrameType) {
                    case Frame.FRAME_TYPE_VIDEO:
                        boolean firstKeyFrame = false;

                        // The first video frames fix the video size; after the first key frame a
                        // size change is only logged.
                        if (lBundle.mState == STEP_DTC_ESTABLISHED) {
                            lBundle.mVideoWidth = lBundle.mFrameInfo.mVideoWidth;
                            lBundle.mVideoHeight = lBundle.mFrameInfo.mVideoHeight;
                        } else {
                            if (lBundle.mVideoWidth != lBundle.mFrameInfo.mVideoWidth && lBundle.mVideoHeight != lBundle.mFrameInfo.mVideoHeight) {
                                Log.wtf(TAG, "video size changed!!!");
                            }
                        }

                        // No video consumer yet means this is the first accepted video frame,
                        // which creates the thread and configures the decoder.
                        if (lBundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO) == null) {
                            firstKeyFrame = true;
                        }

                        // Frames before the first key frame cannot be decoded, so they are
                        // skipped; the finally block still records them and returns the buffer to
                        // the pool.
                        if (lBundle.mFrameInfo.mKeyFrame != 1 && lBundle.mState != STEP_KEY_FRAME_GOTTEN) {
                            Log.w(TAG, "video key frame has not gotten yet!!");

                            break;
                        }

                        if (lBundle.mState == STEP_DTC_ESTABLISHED) {
                            lBundle.mState++;
                        }

                        TSRenderView surface = getSurface(lBundle);

                        Thread thread;
                        // The consumer thread is created here but started by the codec setup code
                        // below; the relayout must be posted to the main looper because views are
                        // laid out on the main thread.
                        if (firstKeyFrame) {
                            createConsumer(lBundle, THREAD_TYPE_CONSUMER_VIDEO);

                            surface.setVideoSize(lBundle.mVideoWidth, lBundle.mVideoHeight);
                            final TSRenderView view = surface;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.requestLayout();
                                }
                            });
                        }

                        // Sets position 0 and the limit to the received length, so remaining() is
                        // the whole frame with its 40-byte lead-in.
                        lFrame.flip();

                        if (lBundle.mMediaCodec != null) {
                            // MediaCodec gets only the bytes after the first 40.
                            lFrame.position(40);
                            MediaCodec lMediaCodec;

                            // The first key frame carries the SPS and PPS that configCodec reads;
                            // if configuration throws, the bundle falls back to software decoding
                            // for good.
                            if (firstKeyFrame) {
                                lMediaCodec = getMediaCodec(lBundle);
                                try {
                                    configCodec(lBundle.mContext, lFrame, lBundle.mVideoWidth, lBundle.mVideoHeight, lMediaCodec,
                                            getSurface(lBundle).getSurface());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    lBundle.mMediaCodec = null;
                                    initCodec(lBundle, lFrame);
                                    // this frame goes to the software decoder
                                    lFrame.position(0);
                                    return lRet;
                                }

                                thread = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                                thread.start();

                                if (VERBOSE) {
                                    Log.i(TAG, "video consumer started!");
                                }
                            }

                            lMediaCodec = getMediaCodec(lBundle);

                            while (true) {
                                // Waits up to 20 ms for an input buffer and keeps retrying until
                                // one is free or the thread is interrupted.
                                int index = lMediaCodec.dequeueInputBuffer(20000);

                                Log.w(TAG, "consumer too slow!!!!");

                                if (index < 0 && !Thread.currentThread().isInterrupted()) {
                                    continue;
                                }

                                // Interrupted without a buffer: the frame is dropped, and because
                                // the result is not 0 the finally block returns it to the pool.
                                if (index < 0) {
                                    lFrame.position(0);
                                    return DTC.E_WOULDBLOCK;
                                }

                                // Feeds the consumer's estimate of how much video is buffered
                                // ahead of the frame being rendered.
                                lBundle.mLastQueuedTimeUs = (long) lBundle.mFrameInfo.mTimestampMillis * 1000;
                                ByteBuffer lInputBuffer = lMediaCodec.getInputBuffers()[index];
                                lInputBuffer.clear();
                                // A frame that does not fit is replaced by an empty input buffer
                                // carrying only its timestamp, so the codec still gets an input
                                // for it.
                                if (lFrame.remaining() > lInputBuffer.remaining()) {
                                    Log.w(TAG, String.format("frame is larger than buffer! %d>%d", lFrame.remaining(), lInputBuffer.remaining()));
                                    lMediaCodec.queueInputBuffer(
                                            index,
                                            0,
                                            0,
                                            lBundle.mFrameInfo.mTimestampMillis * 1000L, 0);
                                } else {
                                    lInputBuffer.put(lFrame);
                                    lMediaCodec.queueInputBuffer(
                                            index,
                                            0,
                                            lInputBuffer.position(),
                                            lBundle.mFrameInfo.mTimestampMillis * 1000L, 0);
                                }

                                // Resets the position so remaining() is the full frame again for
                                // hwSnapshot and the recorder in the finally block.
                                lFrame.position(0);

                                break;
                            }
                        } else {
                            if (firstKeyFrame) {
                                initCodec(lBundle, lFrame);
                            }
                        }
                        break;
                    case Frame.FRAME_TYPE_AUDIO:
                        // The audio consumer is created and started on the first audio frame;
                        // later frames only go through the queue in the finally block.
                        boolean firstAudioFrame = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) == null;

                        // With no video target, the first audio frame alone moves the state to 4.
                        if (lBundle.mState == STEP_DTC_ESTABLISHED && lBundle.mRender1 == null) {
                            lBundle.mState++;
                        }

                        lFrame.flip();

                        if (firstAudioFrame) {
                            createConsumer(lBundle, THREAD_TYPE_CONSUMER_AUDIO);

                            thread = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);

                            thread.start();
                            if (VERBOSE) {
                                Log.i(TAG, "audio consumer started!");
                            }
                        }

                        break;
                    default:
                        break;
                }
            } else if (lRet == DTC.E_END) {
                Log.w(TAG, "DTC recvd end, block util video thread play done.");

                //ensure the video thread is done,  then returns
                lBundle.mEndFlagReceived = true;

                // Interrupting wakes a consumer blocked in take(); the end flag then makes its
                // loop exit.
                if (lBundle.mThreads != null) {
                    Thread thread = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);

                    if (thread == null) {
                        Log.w(TAG, "the video thread is null !!!");
                    } else {
                        // the software consumer may wait in take() for a frame that no longer comes
                        thread.interrupt();
                        thread.join();
                    }
                }
            } else if (lRet != DTC.E_WOULDBLOCK) {
                Log.w(TAG, String.format("DTC recv result : %d", lRet));
            }
        } finally {
            if (lRet == 0) {
                // Warns on gaps, except on the first frame or when the number restarts at 0; e.g.
                // last 41 and new 43 logs a possible loss. The counter is shared by audio and
                // video frames.
                if (lBundle.mCurrentFrameNO != -1 && lBundle.mFrameInfo.mFrameNO != lBundle.mCurrentFrameNO + 1 && lBundle.mFrameInfo.mFrameNO != 0) {
                    Log.w(TAG, String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                            lBundle.mFrameInfo.mFrameType, lBundle.mCurrentFrameNO, lBundle.mFrameInfo.mFrameNO, lBundle.mFrameInfo.mKeyFrame));
                }

                lBundle.mCurrentFrameNO = lBundle.mFrameInfo.mFrameNO;

                switch (lBundle.mFrameInfo.mFrameType) {
                    case Frame.FRAME_TYPE_VIDEO:
                        // The recorder gets every received video frame, including ones skipped
                        // before the first key frame, read under the same lock stopRecord uses.
                        synchronized (lBundle) {
                            Mp4Recorder lMp4 = lBundle.mMp4;
                            if (lMp4 != null) {
                                lMp4.pumpVideoFrame(lFrame.array(), 0, lBundle.mFrameInfo.mFrameLen);
                            }
                        }

                        // Software path: the Frame points into this buffer's array, so the buffer
                        // is not pooled here; the video consumer wraps the array and pools it
                        // after decoding.
                        if (lBundle.mMediaCodec == null && (lBundle.mFrameInfo.mKeyFrame == 1 || lBundle.mState == STEP_KEY_FRAME_GOTTEN)) {
                            int ox = 40;
                            Frame aFrame = new Frame(Frame.FRAME_TYPE_VIDEO, lFrame.array(), ox, lFrame.remaining() - ox, (byte) lBundle.mFrameInfo.mKeyFrame, lBundle.mFrameInfo.mTimestampMillis);

                            aFrame.width = lBundle.mVideoWidth;
                            aFrame.height = lBundle.mVideoHeight;

                            lBundle.mFrameQueue.put(aFrame);
                        } else {
                            // Hardware path: the data was already copied into the codec, so a
                            // pending snapshot decodes this key frame in software before the
                            // buffer goes back to the pool.
                            if (lBundle.mSnapPath != null && lBundle.mMediaCodec != null && lBundle.mFrameInfo.mKeyFrame == 1) {
                                hwSnapshot(lFrame, lBundle);
                            }

                            lBundle.mFrameCache.offer(lFrame);
                        }
                        break;
                    case Frame.FRAME_TYPE_AUDIO:
                        synchronized (lBundle) {
                            Mp4Recorder lMp4 = lBundle.mMp4;
                            if (lMp4 != null) {
                                lMp4.pumpAudioFrame(lFrame.array(), 0, lBundle.mFrameInfo.mFrameLen);
                            }
                        }

                        // The Frame skips the 12-byte header; put blocks while all 20 queue slots
                        // are taken, which slows receiving to the audio consumer's pace.
                        Frame aFrame = new Frame(Frame.FRAME_TYPE_AUDIO, lFrame.array(), FRAME_STORAGE_HEAD_LENGTH, lFrame.remaining() - FRAME_STORAGE_HEAD_LENGTH, (byte) lBundle.mFrameInfo.mKeyFrame, lBundle.mFrameInfo.mTimestampMillis);

                        lBundle.mAudioFrameQueue.put(aFrame);

                        break;
                    default:
                        break;
                }
            } else {
                // Failed receives return the buffer to the pool, except a too-small buffer already
                // replaced in the receive loop.
                lBundle.mFrameCache.offer(lFrame);
            }
        }

        return lRet;
    }


    /**
     * Starts the video consumer after configuring MediaCodec; if configuration throws, the codec
     * is dropped and the second pass takes the software branch.
     */
    private static void initCodec(VABundle lBundle, ByteBuffer lFrame) {
        Thread thread;
        MediaCodec lMediaCodec = getMediaCodec(lBundle);

        if (lMediaCodec != null) {
            try {
                configCodec(lBundle.mContext, lFrame, lBundle.mVideoWidth, lBundle.mVideoHeight, lMediaCodec,
                        getSurface(lBundle).getSurface());
            } catch (Exception e) {
                e.printStackTrace();
                lBundle.mMediaCodec = null;
                initCodec(lBundle, lFrame);
                return;
            }

            thread = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
            thread.start();

            if (VERBOSE) {
                Log.i(TAG, "video consumer started!");
            }
        } else {
            // Software path: scales so the video fills the view's width, e.g. a 720-wide view and
            // 1280-wide video give 0.5625; surfaceChanged replaces this matrix when the view size
            // changes.
            Matrix matrix = new Matrix();
            float scale = getSurface(lBundle).getWidth() * 1.0f / lBundle.mVideoWidth;
            matrix.preScale(scale, scale);
            lBundle.mMatrix = matrix;

            thread = lBundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
            thread.start();

            if (VERBOSE) {
                Log.i(TAG, "video consumer started!");
            }
        }
    }

    /**
     * Sends at most one queued frame per call, and only lets the channel run when nothing is
     * queued.
     */
    private static int doWrite(VABundle lBundle) throws InterruptedException {
        int lRet = 0;

        DTC lDTC = lBundle.mDTC;

        // peek, not poll: a frame whose send fails stays queued and is sent again on the next
        // call.
        ByteBuffer lFrame = lBundle.mSendQueue.peek();

        if (lFrame != null) {
            lBundle.mSendFrameInfo.mFrameNO++;

            // While audio sending is off, lRet stays 0, so queued audio frames are removed and
            // pooled without being sent.
            if (lBundle.mSendFrameInfo.mFrameType == Frame.FRAME_TYPE_AUDIO) {
                if (lBundle.mAudioEnableFlag == 1) {
                    lRet = lDTC.sendFrame(lFrame, lBundle.mSendFrameInfo);
                }
            } else {
                lRet = lDTC.sendFrame(lFrame, lBundle.mSendFrameInfo);
            }

            if (lRet == 0) {
                lBundle.mSendQueue.poll();

                // release
                lBundle.mFrameCache.offer(lFrame);
            }
        } else {
            lRet = lDTC.run();
        }

        return lRet;
    }

    /**
     * Decodes a key frame with the consumer's software decoder only to write a snapshot; it
     * returns quietly while no snapshot is pending or the consumer has not made its decoder yet.
     */
    private static void hwSnapshot(ByteBuffer aRawFrame, VABundle aBundle) {
        String lPath = aBundle.mSnapPath;

        if (lPath == null) {
            return;
        }

        H264DecoderLite lDecoder = aBundle.mDecoder;

        // A failed decode leaves mSnapPath set, so the next key frame tries again.
        if (lDecoder == null) {
            return;
        }

        Frame lFrame = new Frame(Frame.FRAME_TYPE_VIDEO, aRawFrame.array(), 40, aRawFrame.remaining() - 40, (byte) aBundle.mFrameInfo.mKeyFrame, aBundle.mFrameInfo.mTimestampMillis);

        lFrame.width = aBundle.mVideoWidth;
        lFrame.height = aBundle.mVideoHeight;

        // Two bytes per pixel for RGB_565, e.g. 1280 x 720 needs 1843200 bytes.
        byte[] lRgbBuffer = new byte[lFrame.width * lFrame.height * 2];
        int[] lSize = new int[2];
        lSize[0] = lSize[1] = 0;

        int lRet = lDecoder.decodeFrame(lFrame, lRgbBuffer, lSize);

        if (lRet != 0) {
            Log.w(TAG, String.format("decode frame result %d !", lRet));
            return;
        }

        Bitmap lBitmap = null;
        FileOutputStream aSnapOutputStream = null;

        try {
            lBitmap = Bitmap.createBitmap(lSize[0], lSize[1], Bitmap.Config.RGB_565);
            ByteBuffer bfPixels = ByteBuffer.wrap(lRgbBuffer, 0,
                    lSize[0] * lSize[1] * 2);
            lBitmap.copyPixelsFromBuffer(bfPixels);

            aSnapOutputStream = new FileOutputStream(lPath);
            lBitmap.compress(Bitmap.CompressFormat.JPEG, 90, aSnapOutputStream);
            aSnapOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (aSnapOutputStream != null) {
                try {
                    aSnapOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (lBitmap != null) {
                lBitmap.recycle();
            }
        }

        // Cleared even when writing the file failed, so a failed write is not retried.
        aBundle.mSnapPath = null;
    }

    /**
     * Applies a new scale mode and asks for a relayout on the main thread only when the view's
     * mode actually changes.
     */
    public static void postNewScallMode(VABundle aBundle, byte aScallMode) {
        aBundle.mScaleMode = aScallMode;
        TSRenderView surface = getSurface(aBundle);

        if (surface.getScallMode() != aScallMode) {
            surface.setScallMode(aBundle.mScaleMode);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TSRenderView surface = getSurface(aBundle);
                    surface.requestLayout();
                }
            });
        }
    }

    public static byte getState(VABundle lBundle) {
        return lBundle.mState;
    }

    /**
     * Builds, but does not start, the consumer thread of the given type and stores it in mThreads;
     * the callers in doRead and initCodec start it.
     */
    private static void createConsumer(final VABundle aBundle, int aType) {
        Thread consumer = null;

        if (aType == THREAD_TYPE_CONSUMER_VIDEO) {
            consumer = new Thread("VIDEO_CONSUMER") {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

                    // Both the bitmap and the software decoder are made even on the hardware path,
                    // because hwSnapshot decodes snapshots with mDecoder.
                    aBundle.mBitmap = Bitmap.createBitmap(aBundle.mVideoWidth, aBundle.mVideoHeight, Bitmap.Config.RGB_565);

                    aBundle.mDecoder = new H264DecoderLite();
                    aBundle.mDecoder.create(aBundle.mVideoWidth, aBundle.mVideoHeight);

                    // The do/while runs once; break leaves it after either decoding path has
                    // ended.
                    do {
                        if (aBundle.mMediaCodec != null) {
                            MediaCodec.BufferInfo lBufferInfo = new MediaCodec.BufferInfo();
                            MediaCodec lMediaCodec = getMediaCodec(aBundle);

                            lMediaCodec.getOutputBuffers();

                            int index;

                            long lSleepTimeUs;
                            long lLastFrameStampUs;
                            long lLastRendStampUs;
                            long lNewSleepTimeUs;

                            lLastFrameStampUs = 0;
                            lLastRendStampUs = 0;

                            // Runs until stop clears mThreads or the end flag is set, and then
                            // releases the codec.
                            while (aBundle.mThreads != null && !aBundle.mEndFlagReceived) {
                                index = lMediaCodec.dequeueOutputBuffer(
                                        lBufferInfo,
                                        aBundle.mLeastFrameIntervalUs);

                                switch (index) {
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                        break;
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        Log.d(TAG, "dequeueOutputBuffer return INFO_TRY_AGAIN_LATER");
                                        break;
                                    default:

                                        // The first output frame is rendered at once; it only
                                        // gives later frames a timestamp to measure intervals
                                        // from.
                                        if (lLastFrameStampUs == 0) {
                                            lLastFrameStampUs = lBufferInfo.presentationTimeUs;
                                            // Simply ignore first frame.
                                        } else {
                                            long now = SystemClock.currentThreadTimeMillis();
                                            long lLastRendIntervalUs = (now - lLastRendStampUs) * 1000;
                                            // Stream time between this frame and the previous one,
                                            // e.g. presentation times 1000000 and 1040000 give
                                            // 40000 us.
                                            long lCurrentFrameInvervalUs = lBufferInfo.presentationTimeUs - lLastFrameStampUs;

                                            // How far the newest queued frame is ahead of this
                                            // one, the amount of video waiting in the codec;
                                            // negative values are treated as 0.
                                            long lTotalTimestampDifferInByteUs = aBundle.mLastQueuedTimeUs - lBufferInfo.presentationTimeUs;

                                            if (lTotalTimestampDifferInByteUs < 0) {
                                                Log.wtf(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                                                lTotalTimestampDifferInByteUs = 0;
                                            }

                                            lLastFrameStampUs = lBufferInfo.presentationTimeUs;

                                            // File playback sleeps for the stream interval minus
                                            // the time since the last render; live video instead
                                            // uses the interval minus mRTFixTimeUs.
                                            lSleepTimeUs = lCurrentFrameInvervalUs - lLastRendIntervalUs;

                                            if (aBundle.mSfi == null) {
                                                lSleepTimeUs = lCurrentFrameInvervalUs - aBundle.mRTFixTimeUs;
                                            }

                                            // No sleep when behind schedule; longer waits are
                                            // capped at 100 ms.
                                            if (lSleepTimeUs > 0) {
                                                if (lSleepTimeUs > 100000) {
                                                    lSleepTimeUs = 100000;
                                                    Log.w(TAG, String.format("frame interval is too large : %d", lCurrentFrameInvervalUs));
                                                }

                                                // live streams adjust the sleep time to the amount of buffered video
                                                if (aBundle.mSfi != null) {
                                                    lNewSleepTimeUs = lSleepTimeUs;
                                                } else {
                                                    // Example: 40000 us interval, 300000 us buffered and
                                                    // a 100000 us target gives e^-0.2, so a 32749 us
                                                    // sleep drains the surplus.
                                                    lNewSleepTimeUs = fixSleepTime(lSleepTimeUs, lTotalTimestampDifferInByteUs, aBundle.mVideoDelayTimeUS);
                                                }

                                                if (VERBOSE)
                                                    Log.i(TAG, String.format("index : %d,newSleepTime is %d,sleepTime is %d, timeIntervalInCache is %d",
                                                            index, lNewSleepTimeUs, lSleepTimeUs, lTotalTimestampDifferInByteUs));

                                                long sleepMs = lNewSleepTimeUs / 1000;

                                                try {
                                                    // Playback speed divides the sleep with rounding: 40
                                                    // ms at speed 2 becomes 20 ms and at 0.5 becomes 80
                                                    // ms; speed 0 leaves it unchanged.
                                                    if (aBundle.mSpeed != 1 && aBundle.mSpeed != 0) {
                                                        sleepMs = (long) (sleepMs / aBundle.mSpeed + 0.5f);
                                                    }

                                                    Thread.sleep(sleepMs);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Reports progress in whole seconds of presentation time;
                                        // doCallback calls the listener only when the second
                                        // changes.
                                        OnProgressChangedListener progressChangedListener = aBundle.mProgressChangedListener;
                                        if (progressChangedListener != null) {
                                            long time = lBufferInfo.presentationTimeUs / 1000000;

                                            doCallback(progressChangedListener, time, aBundle);
                                        }

                                        // Calculate end rend time
                                        lLastRendStampUs = SystemClock.currentThreadTimeMillis();

                                        // render to the surface
                                        lMediaCodec.releaseOutputBuffer(index, true);
                                        break;
                                }
                            }

                            releaseCodec(lMediaCodec);
                        } else {
                            // Software path: take() blocks until doRead queues a frame; an
                            // interrupt only repeats the loop test, which ends it once stop or the
                            // end flag applies.
                            while (aBundle.mThreads != null && !aBundle.mEndFlagReceived) {
                                try {
                                    Frame frame = aBundle.mFrameQueue.take();

                                    long before = SystemClock.uptimeMillis();
                                    H264DecoderLite decoder = aBundle.mDecoder;
                                    // Decodes, draws and, if asked, saves the frame; a decode
                                    // failure is logged and the frame skipped.
                                    decoder.decodeAndSnapAndDisplay(frame, aBundle);

                                    // Hands the frame's array back to the pool; doRead will clear
                                    // it before reuse.
                                    ByteBuffer buffer = ByteBuffer.wrap(frame.data);
                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    aBundle.mFrameCache.offer(buffer);

                                    OnProgressChangedListener progressChangedListener = aBundle.mProgressChangedListener;
                                    if (progressChangedListener != null) {
                                        long time = frame.timeStamp / 1000;

                                        doCallback(progressChangedListener, time, aBundle);
                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (aBundle.mEndFlagReceived) {
                            Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently", getName()));
                        }
                        break;

                    } while (true);

                    // Frees the bitmap and the software decoder this thread made at start.
                    aBundle.mBitmap.recycle();
                    aBundle.mBitmap = null;

                    aBundle.mDecoder.close();

                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            // Plays received audio until stop clears mThreads or an AudioTrack write fails; the
            // finally block releases what this thread created.
            consumer = new Thread("AUDIO_CONSUMER") {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void run() {
                    int lRet = 0;
                    int lMinBufferSize = 0;
                    AudioTrack at = null;
                    TSAudioDecoder lAudioDecoder = null;

                    short[] lDestBuffer = new short[2048];
                    int[] lDestBufSize = new int[1];

                    try {
                        AudioTrack audioTrack;
                        try {
                            // Without a given track, plays 8000 Hz mono 16-bit PCM through a
                            // streaming track made here.
                            if (aBundle.mRender2 == null) {
                                int lSampleRate = 8000;
                                int lChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                                int lAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

                                lMinBufferSize = AudioTrack.getMinBufferSize(
                                        lSampleRate,
                                        lChannelConfig,
                                        lAudioFormat);

                                // An unsupported size is only logged; the AudioTrack constructor
                                // then throws IllegalArgumentException, which is reported below.
                                if ((lMinBufferSize == AudioTrack.ERROR_BAD_VALUE)
                                        || (lMinBufferSize == AudioTrack.ERROR)) {
                                    Log.e(TAG, "bufSize unsuport:" + lMinBufferSize);
                                }

                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                        lSampleRate,
                                        lChannelConfig,
                                        lAudioFormat,
                                        lMinBufferSize,
                                        AudioTrack.MODE_STREAM);

                                aBundle.mRender2 = audioTrack;
                                at = audioTrack;
                            } else {
                                audioTrack = getAudioTrack(aBundle);
                            }

                            audioTrack.play();
                        } catch (IllegalArgumentException e) {
                            // Reports ERROR_START_AUDIO_TRACK to the caller's receiver, if any,
                            // and ends the thread.
                            ResultReceiver rr = aBundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_AUDIO_TRACK, null);
                            }

                            return;
                        }

                        lAudioDecoder = new TSAudioDecoder();
                        lAudioDecoder.create();

                        while (aBundle.mThreads != null) {
                            Frame aFrame = aBundle.mAudioFrameQueue.take();

                            // frames are consumed even while audio is disabled
                            if (aBundle.mSpeed == 1.0f && aBundle.mAudioEnableFlag == 2) {
                                // Decoding runs only at normal speed with playback enabled; the
                                // in/out size starts as the capacity of 2048 samples.
                                lDestBufSize[0] = lDestBuffer.length;

                                lRet = lAudioDecoder.decode(aFrame.data, aFrame.offset, aFrame.length,
                                        lDestBuffer, 0, lDestBufSize);

                                if (lRet == 0 && aBundle.mAudioEnableFlag == 2) {
                                    lRet = audioTrack.write(lDestBuffer, 0, lDestBufSize[0]);

                                    // A write error ends playback; the finally block then releases
                                    // the track.
                                    if (lRet == AudioTrack.ERROR_BAD_VALUE
                                            || lRet == AudioTrack.ERROR_INVALID_OPERATION) {
                                        break;
                                    }
                                } else {
                                    Log.e(TAG, "decoder decode error! code:" + lRet);
                                }
                            }

                            // Every frame's array goes back to the pool, played or not.
                            ByteBuffer buffer = ByteBuffer.wrap(aFrame.data);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            aBundle.mFrameCache.offer(buffer);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (lAudioDecoder != null) {
                            lAudioDecoder.close();
                        }

                        // Only a track this thread created is released; mRender2 is cleared in
                        // both cases.
                        if (at != null) {
                            at.release();
                        }
                        aBundle.mRender2 = null;

                        Log.i(TAG, String.format("thread : %s quit.", getName()));
                    }
                }
            };
        }

        aBundle.mThreads.put(aType, consumer);
    }

    /**
     * Turns a stream time in seconds into a progress position. For files it starts at the file's
     * begin time plus its offset and the duration is end minus begin; for live streams the start
     * is 0 and the duration -1.
     */
    private static void doCallback(OnProgressChangedListener aProgressChangedListener, long time, VABundle aBundle) {
        long duration = -1;
        long offset = 0;
        StoredFileInfo sfi = aBundle.mSfi;

        if (sfi != null) {
            long startTime = sfi.mBeginUTCSecond;

            offset = startTime + sfi.mOffset;
            duration = sfi.mEndUTCSecond - startTime;
        }

        // Example: begin 1000, offset 60, first frame time 5 gives mTimeStampOffset -1055, so time
        // 5 reports 1060 and time 7 reports 1062.
        if (aBundle.mLastProgressChange == -1) {
            SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            Log.println(String.format("offset is :%s", mSdf.format(new Date(offset * 1000))));
            aBundle.mTimeStampOffset = time - offset;
        }

        long pts = time - aBundle.mTimeStampOffset;

        // The first call only stores the position, so the listener first fires when the next
        // second begins.
        if (aBundle.mLastProgressChange == -1) {
            aBundle.mLastProgressChange = pts;
        }

        if (pts != aBundle.mLastProgressChange) {
            aBundle.mLastProgressChange = pts;

            SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            Log.println(String.format("current frame time:%s", mSdf.format(new Date(pts * 1000))));

            aProgressChangedListener.onProgressChanged(offset, pts, duration, false);
        }
    }

    /**
     * Builds the microphone thread for talk and call bundles and registers it in mThreads;
     * nextStep starts it.
     */
    private static void createProducer(final VABundle lBundle, int aType) {
        Thread lProducer = null;

        if (aType == THREAD_TYPE_PRODUCER_AUDIO) {
            lProducer = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {
                    int lFrequency = 8000;
                    int lChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    int lEncodeType = AudioFormat.ENCODING_PCM_16BIT;
                    int lBufSize = AudioRecord.getMinBufferSize(lFrequency,
                            lChannelConfiguration,
                            lEncodeType);

                    // PCM samples needed for one encoded frame
                    int lPcmLen;
                    // At 8000 Hz, 480 samples are 60 ms and 1440 samples are 180 ms.
                    if (lBundle.mAudioEncFlag == AUDIO_FRAMEALG_AMR) {
                        lPcmLen = 1440;
                    } else {
                        lPcmLen = 480;
                    }

                    int lAudioSource;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        lAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    } else {
                        lAudioSource = MediaRecorder.AudioSource.DEFAULT;
                    }

                    // Twice the platform minimum, and at least one frame of 16-bit samples, e.g.
                    // 960 bytes for 480 samples.
                    lBufSize *= 2;

                    if (lBufSize < lPcmLen * 2) {
                        lBufSize = lPcmLen * 2;
                    }

                    AudioRecord ar = null;

                    try {
                        try {
                            // Any failure to create or start the recorder is reported as
                            // ERROR_START_RECORDING and ends the thread.
                            ar = new AudioRecord(lAudioSource, lFrequency, lChannelConfiguration, lEncodeType, lBufSize);
                            ar.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ResultReceiver rr = lBundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_RECORDING, null);
                            }
                            return;
                        }

                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.create();

                        short[] pcm = new short[lPcmLen];
                        int[] lengthOut = {0};

                        // Tells the caller that recording started, ERROR_SUCCESS.
                        ResultReceiver rr = lBundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_SUCCESS, null);
                        }

                        recording:
                        while (lBundle.mThreads != null) {
                            int readed = 0;
                            // Reads until a full frame of samples is collected; a negative read
                            // leaves both loops.
                            while (readed != lPcmLen && lBundle.mThreads != null) {
                                int len = ar.read(pcm, readed, lPcmLen - readed);

                                if (len < 0) {
                                    break recording;
                                }

                                readed += len;
                            }

                            // With sending disabled, captured samples are read and dropped.
                            if (lBundle.mAudioEnableFlag == 1) {
                                long before = SystemClock.elapsedRealtime();

                                ByteBuffer frame = lBundle.mFrameCache.poll();

                                if (frame == null) {
                                    frame = ByteBuffer.allocate(2048);
                                    frame.order(ByteOrder.LITTLE_ENDIAN);
                                } else {
                                    frame.clear();
                                }

                                // The encoder writes after the 12-byte header; its size limit is
                                // the space left, 2036 bytes in a fresh 2048-byte buffer.
                                frame.position(FRAME_STORAGE_HEAD_LENGTH);

                                lengthOut[0] = frame.remaining();
                                int lRet = encoder.encode(pcm, 0, lPcmLen, frame.array(), FRAME_STORAGE_HEAD_LENGTH, lengthOut);

                                if (lRet != 0) {
                                    Log.e(TAG, "encoder error ,error code = " + lRet);
                                } else {
                                    // After encoding, the limit marks the end of the payload and
                                    // the header is written at the front.
                                    frame.limit(frame.position() + lengthOut[0]);
                                    frame.position(0);
                                    // Header: wall-clock seconds, elapsed-realtime milliseconds
                                    // truncated to int, a byte 1, a reserved byte and a zero
                                    // short.
                                    frame.putInt((int) (System.currentTimeMillis() / 1000));
                                    frame.putInt((int) before);
                                    frame.put((byte) 1);
                                    frame.put((byte) 0); //reserved
                                    frame.putShort((short) 0);

                                    frame.position(0);

                                    //upload to DTC queue
                                    if (lBundle.mAudioEnableFlag == 1) {
                                        // offer drops the frame when ten frames are already
                                        // waiting for doWrite.
                                        lBundle.mSendQueue.offer(frame);
                                    }
                                }
                            }
                        }

                        encoder.close();
                    } finally {
                        // Stops and releases the recorder on every exit path after it was created,
                        // including an early return.
                        if (ar != null) {
                            ar.stop();
                            ar.release();
                        }
                    }

                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            lProducer = new Thread("VIDEO_PRODUCER") {
                @Override
                public void run() {

                }
            };
        }

        // Creates the thread map when missing; consumers rely on nextStep having made it.
        if (lBundle.mThreads == null) {
            lBundle.mThreads = new SparseArray<Thread>();
        }

        lBundle.mThreads.put(aType, lProducer);
    }

    // whether the bundle decodes video with MediaCodec
    public static boolean isMediaCodecAvailable(VABundle aBundle) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && aBundle.mHWDecode;
    }

    /**
     * Cast without checking; returns null when the bundle decodes in software.
     */
    public static MediaCodec getMediaCodec(VABundle lBundle) {
        return (MediaCodec) lBundle.mMediaCodec;
    }

    /**
     * Asks the device through the channel for a new key frame, without waiting for a reply.
     */
    private static void requestIFrame(TSChannel channel) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        MCHelper.requestNoResp(MCHelper.generateCustomRoot("C", "C_IV_StartKeyFrame"), C.ROUT_CAS, null, channel);
    }

    /**
     * Software H.264 decoder that decodes into an RGB_565 buffer allocated once and reused for
     * every frame.
     */
    static class H264DecoderLite extends H264Decoder {
        private byte[] mImageBufferReuse;
        private int[] mSize;

        private void create(int width, int height) {
            decoder_create(new CreateParam());

            // Two bytes per pixel for RGB_565 output at the size given here.
            mImageBufferReuse = new byte[width * height * 2];
            mSize = new int[2];
        }

        private void close() {
            decoder_close();
        }

        protected int decodeFrame(Frame aFrame, byte[] rgbBuffer, int[] size) {
            int result;
            // Frames larger than the decoder's maximum make it re-create itself; if that fails, -1
            // is returned.
            if (aFrame.width > mCreateParam.mMaxWidth || aFrame.height > mCreateParam.mMaxHeight) {
                result = reCreate(aFrame.width, aFrame.height);
                if (result != 0) {
                    return -1;
                }
            }

            DecodeParam dp = createReusableParam();
            dp.buffer = aFrame.data;
            dp.offset = aFrame.offset;
            dp.length = aFrame.length;
            dp.imgRGB = rgbBuffer;
            dp.out_offset = 0;
            dp.out_length = rgbBuffer.length;
            dp.width = aFrame.width;
            dp.height = aFrame.height;

            // On success, size gets the decoded width and height, which the callers use to copy
            // pixels into the bitmap.
            result = decoder_decode(dp);

            if (result == 0) {
                size[0] = dp.width;
                size[1] = dp.height;
            }

            return result;
        }

        /**
         * Decodes one frame, draws it through mMatrix and writes a pending snapshot from the same
         * bitmap; the do/while runs once.
         */
        protected void decodeAndSnapAndDisplay(Frame aFrame, VABundle aBundle) {
            int result;

            do {
                result = decodeFrame(aFrame, mImageBufferReuse, mSize);

                if (result != 0) {
                    Log.w(TAG, String.format("decode frame result %d !", result));
                    return;
                }

                Bitmap bitmap = aBundle.mBitmap;
                ByteBuffer bfPixels = ByteBuffer.wrap(mImageBufferReuse, 0,
                        mSize[0] * mSize[1] * 2);
                bitmap.copyPixelsFromBuffer(bfPixels);

                // Drawing holds the bundle lock so surfaceChanged cannot swap mMatrix during a
                // draw; a null canvas, with no surface ready, skips the frame.
                synchronized (aBundle) {
                    SurfaceHolder holder = getSurface(aBundle).getHolder();

                    Matrix matrix = aBundle.mMatrix;
                    Canvas canvas = holder.lockCanvas();

                    if (canvas != null) {
                        canvas.drawBitmap(aBundle.mBitmap, matrix, null);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                String lPath = aBundle.mSnapPath;

                if (lPath != null) {
                    // Cleared before writing, so each request yields at most one file even if
                    // writing fails.
                    aBundle.mSnapPath = null;

                    FileOutputStream aSnapOutputStream = null;
                    try {
                        aSnapOutputStream = new FileOutputStream(lPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, aSnapOutputStream);
                        aSnapOutputStream.close();

                        aSnapOutputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (aSnapOutputStream != null) {
                            try {
                                aSnapOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;

            } while (true);
        }
    }

    /**
     * Configures and starts the decoder for the given surface, using the SPS as csd-0 and the PPS
     * as csd-1 found in the buffer's remaining bytes; a missing one is simply not set.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void configCodec(Context aContext, ByteBuffer aBuffer, int aWidth, int aHeight, MediaCodec aMediaCodec, Surface aSurface) {
        MediaFormat mf = new MediaFormat();
        mf.setInteger(MediaFormat.KEY_WIDTH, aWidth);
        mf.setInteger(MediaFormat.KEY_HEIGHT, aHeight);

        mf.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);

        String lMIME = "video/avc";

        //SPS
        byte[] sps = new byte[128];
        int[] len = {128};
        int type = 7;  //SPS

        // getXPS returns 0 and sets len to the copied length on success.
        int ret = getXPS(aBuffer.array(), aBuffer.position(), aBuffer.remaining(), sps, len, type);

        if (ret == 0) {
            ByteBuffer lSPS = ByteBuffer.allocate(len[0]);
            lSPS.put(sps, 0, len[0]);
            // clear resets the position to 0 so the codec reads the NAL unit from its start.
            lSPS.clear();
            mf.setByteBuffer("csd-0", lSPS);
        }

        //PPS
        len[0] = 128;
        // The same scratch array is reused; len was reset first because getXPS replaced it with
        // the SPS length.
        type = 8; //PPS
        ret = getXPS(aBuffer.array(), aBuffer.position(), aBuffer.remaining(), sps, len, type);

        if (ret == 0) {
            ByteBuffer lPPS = ByteBuffer.allocate(len[0]);
            lPPS.put(sps, 0, len[0]);
            lPPS.clear();
            mf.setByteBuffer("csd-1", lPPS);
        }

        mf.setString(MediaFormat.KEY_MIME, lMIME);

        if (VERBOSE)
            Log.w(TAG, String.format("config mediacodec:%s", mf.toString()));

        // Throws if the codec rejects the format; doRead and initCodec catch that and fall back to
        // software decoding.
        aMediaCodec.configure(mf, aSurface, null, 0);
        aMediaCodec.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void releaseCodec(MediaCodec aMediaCodec) {
        aMediaCodec.stop();
        aMediaCodec.release();
    }

    // scales the sleep time by e^((expected delay - buffered time) in seconds)
    private final static long fixSleepTime(long intervalUs, final long differUs, final long expactedUs) {
        // At the target the factor is 1; 100 ms more buffered than expected gives e^-0.1, about
        // 0.905, and 100 ms less gives about 1.105.
        double dValue = (expactedUs - differUs) / 1e6;
        double f = Math.exp(dValue);
        return (long) (intervalUs * f + 0.5);
    }

    /**
     * Finds the first NAL unit of the given type (compared on its low 4 bits) and copies it.
     * Returns 0 on success, -1 if no start code matches, -2 if no end is found and -3 if it does
     * not fit in len.
     */
    private final static int getXPS(byte[] rdk, int offset, int length, byte[] sps, int[] len, int type) {
        // the NAL unit starts with "00 00 01 (type)" and ends before "00 00 00";
        // it is copied behind a leading zero byte
        int lLocationStart = -1;

        // The search stops 4 bytes short of length so the look-ahead reads stay inside the array.
        for (int i = offset; i < length - 4; i++) {
            if (0 == rdk[i] && 0 == rdk[i + 1] && 1 == rdk[i + 2]
                    && type == (rdk[i + 3] & 0x0F)) {
                lLocationStart = i;
                break;
            }
        }

        if (-1 != lLocationStart) {
            int lLocationStop = -1;
            for (int i = lLocationStart + 4; i < length - 4; i++) {
                if (0 == rdk[i] && 0 == rdk[i + 1] && 0 == rdk[i + 2]) {
                    lLocationStop = i;
                    break;
                }
            }

            if (-1 == lLocationStop) {
                return -2;
            } else {
                // Example: start at 10 and end at 30 copy 20 bytes plus the leading zero, so len
                // becomes 21, which must not exceed the 128 passed in.
                if (lLocationStop - lLocationStart + 1 > len[0]) {
                    return -3;
                } else {
                    sps[0] = 0;
                    System.arraycopy(rdk, lLocationStart, sps, 1, lLocationStop - lLocationStart);
                    len[0] = lLocationStop - lLocationStart + 1;

                    return 0;
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * Gets the start position, current position and duration in seconds from doCallback; fromUser
     * is always false there.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(long startTime, long currentTime, long duration, boolean fromUser);
    }
}
