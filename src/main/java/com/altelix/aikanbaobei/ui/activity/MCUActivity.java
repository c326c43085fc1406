/*
 * Logs in to a media server on a background thread, loads a domain resource tree once into the
 * static sRoot, then plays one camera's stream into a SurfaceView on a render thread, with pan,
 * tilt, zoom, recording and snapshot actions wired to buttons. The field mThread is shared by the
 * login and render threads: while it is non-null it blocks a second login and keeps the render
 * loop running, and stopRend clears it, interrupts the thread and joins it. Server actions do
 * nothing until a login has set mMC. A local broadcast about a broken channel stops playback and
 * hides the controls.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.MCUResListFragment;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.xml.sax.SAXException;

public class MCUActivity extends AppCompatActivity implements MCUResListFragment.OnFragmentInteractionListener{

    private SurfaceView mSurfaceView;
    /**
     * Stream handle, set by the render thread after VAHelper.start and cleared in its finally
     * block; onRecord and onSnapshot do nothing while it is null.
     */
    private VAHelper.VABundle mBundle;
    /**
     * Holds the login thread or the render thread; the render loop keeps running only while this
     * is non-null, and login clears it in its finally block.
     */
    private Thread mThread;
    /**
     * Set while the resource-list task runs and cleared in onPostExecute.
     */
    private AsyncTask mTask;
    private ProgressDialog mProgressDlg;
    private BroadcastReceiver mReceiver;

    public static final String ADDRESS = "203.0.113.10";
    public static final int PORT = 9988;
    public static final String USER = "admin";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String EPID = "system";
    public static final boolean FIXADDRESS = false;

    /**
     * Session filled in by MCHelper.login only when it returns 0; every button handler checks it
     * before touching the server.
     */
    private MC mMC;

    /**
     * Static, so the tree outlives this activity; initResList queries only while it is null and
     * assigns it only when every query returned 0.
     */
    public static DomainNode sRoot;

    private static final int REND_IDX = 0;
    private static final String REND_PUID = "201115201829765514";
    // the camera being played, which the PTZ buttons drive
    private String mRendPuid = REND_PUID;
    /**
     * Pairs with mRendPuid; startRend updates both before the thread starts.
     */
    private int mRendIdx = REND_IDX;

    protected static final String TAG = "MC";
    /**
     * True from a startRecord that returned 0 until stopRecord or the end of the render thread.
     */
    private boolean mRecording;

    /**
     * Registers the receiver through LocalBroadcastManager, so only broadcasts sent inside this
     * app process reach it; onDestroy unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcu);
        setTitle("2.0.15.0122");
        MCHelper.startUp();

        mSurfaceView = (SurfaceView) findViewById(R.id.render);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("action_channel_broken".equals(intent.getAction())){
                    Toast.makeText(MCUActivity.this, "通道异常断开", Toast.LENGTH_SHORT).show();
                    // stopRend joins the render thread, so the controls are hidden only after the
                    // playback loop has ended.
                    stopRend();
                    findViewById(R.id.operation_container).setVisibility(View.GONE);
                } else if("action_receive_event".equals(intent.getAction())) {
                    Log.i(TAG, intent.getStringExtra("extra_event_body"));
                }
            }
        };
        IntentFilter inf =  new IntentFilter("action_channel_broken");
        inf.addAction("action_receive_event");
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mReceiver, inf);

        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setMessage("请稍等...");

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Rendering draws into this surface, so the render thread is stopped and joined
                // when the surface goes away.
                stopRend();
            }
        });
    }

    /**
     * Runs only with no active thread and no session, so taps during or after a login are ignored.
     * MCHelper.login fills mc[0] as an out-parameter, and the session is kept only on result 0.
     * initResList is posted to the UI thread because an AsyncTask is started there, and mThread is
     * cleared in finally even if the login is interrupted.
     */
    public void onLogin(View view) {
        if(mThread == null && mMC == null){
            mProgressDlg.show();

            mThread = new Thread("LOGIN"){
                @Override
                public void run() {
                    MC[] mc = new MC[1];
                    try {
                        int result = MCHelper.login(MCUActivity.this, ADDRESS, PORT, USER, PASSWORD, EPID, FIXADDRESS, mc);
                        if(result == 0) {
                            mMC = mc[0];
                        }

                        mProgressDlg.dismiss();
                        final int fResult = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MCUActivity.this, fResult == 0? "登录成功" : "登录未成功：" + fResult, Toast.LENGTH_LONG).show();
                                initResList();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        mThread = null;
                    }
                }
            };
            mThread.start();
        }
    }

    /**
     * If sRoot is already loaded, doInBackground returns 0 at once and the controls appear without
     * a query. Otherwise domain roads are fetched and formatted into a new DomainNode, up to 1000
     * peer units are queried, and then their resources are fetched page by page. A nonzero result
     * or any exception (returned as -1) leaves sRoot null, so the next call tries again.
     */
    private void initResList() {
        mTask = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                try {
                    int result = 0;
                    if(sRoot == null){
                        //加载资源列表数据
                        publishProgress(0);
                        DomainNode root = new DomainNode();
                        DomainRoadSets drs = new DomainRoadSets();
                        result = MCHelper.getDomainRoad(mMC, drs);
                        if(result == 0) {
                            drs.format(root);
                            //查询
                            PeerUnit[] peerUnits = new PeerUnit[1000];
                            // One-element array passing the capacity of peerUnits (1000) to the
                            // call, which can read and write it.
                            int[] insr = new int[]{1000};
                            result = root.queryPUIDSets(mMC, 0, insr, peerUnits);
                            //查询资源
                            if(result == 0) {
                                result = queryPuidRes(root, mMC);
                            }
                        }

                        // The tree is published only when every step succeeded, so a partial tree
                        // is never kept.
                        if(result == 0)
                            sRoot = root;

                        publishProgress(1);

                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            // Pages through resources 400 at a time. insr[0] is reset to the page size before each
            // call, and afterwards its value advances pageStart. A full page means more may
            // follow; a short page or a nonzero result ends the loop. For example, 950 resources
            // come in pages of 400, 400 and 150, from pageStart 0, 400 and 800.
            private int queryPuidRes(DomainNode group, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
                int[] insr = new int[]{400};
                int pageStart = 0;
                int result = 0;
                do {
                    insr[0] = 400;
                    result = group.queryPUIDRes(mc, pageStart, insr);
                    pageStart += insr[0];
                }while (result == 0 && insr[0] == 400);

                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDlg.setMessage("正在获取资源列表，请稍候...");
                mProgressDlg.show();
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                mProgressDlg.dismiss();
                // Cleared before the result check, so a failed load still lets a later login start
                // a new task.
                mTask = null;
                if(integer == 0)
                    findViewById(R.id.operation_container).setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Lays the list fragment over the whole content view and adds it to the back stack, so Back or
     * onFragmentInteraction's pop removes it.
     */
    public void onShowResList(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment newFrag = Fragment.instantiate(this, MCUResListFragment.class.getName());

        ft.add(android.R.id.content, newFrag)
                .addToBackStack(null);
        ft.commit();

    }

    /**
     * Acts as a toggle: a running thread is stopped; otherwise the default camera REND_PUID at
     * index REND_IDX is played.
     */
    public void onRend(View view) {
        if(mMC != null) {
            if(mThread != null){
                stopRend();
            } else {

                mProgressDlg.setMessage("正在准备播放，请稍候...");
                mProgressDlg.show();
                mThread = startRend(REND_PUID, REND_IDX);
            }
        }
    }

    /**
     * Up and left send -1 and -2 and down and right send 1 and 2 as pan or tilt moves; in and out
     * send -1 and 1 as zoom. Each move goes to the camera being played, and one second later the
     * same kind of command with direction 0 is posted on the view, so each tap moves the camera
     * for about a second. An unmatched view leaves dir at 0 and sends nothing.
     */
    public void onTurn(final View view) {
        if(mMC != null) {
            int dir = 0;
            boolean turn = false;
            switch (view.getId()){
                case R.id.up:
                    dir = -1;
                    turn = true;
                    break;
                case R.id.left:
                    dir = -2;
                    turn = true;
                    break;
                case R.id.right:
                    dir = 2;
                    turn = true;
                    break;
                case R.id.down:
                    dir = 1;
                    turn = true;
                    break;
                case R.id.in:
                    dir = -1;
                    turn = false;
                    break;
                case R.id.out:
                    dir = 1;
                    turn = false;
                    break;
            }

            if(dir != 0) {
                // Copied to a final local so the delayed runnable can send the matching stop
                // command.
                final boolean isTurn = turn;
                if(turn)
                    MCHelper.turnPTZ(mMC, mRendPuid, mRendIdx, dir);
                else
                    MCHelper.zoomPTZ(mMC, mRendPuid, mRendIdx, dir);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isTurn)
                            MCHelper.turnPTZ(mMC, mRendPuid, mRendIdx, 0);
                        else
                            MCHelper.zoomPTZ(mMC, mRendPuid, mRendIdx, 0);
                    }
                }, 1000l);
            }


        }
    }

    /**
     * Clears mThread before the interrupt so the loop condition fails even if the interrupt is
     * missed. The join then waits until the finally block has stopped the stream. It blocks the
     * calling thread, which is the main thread for UI callbacks.
     */
    private void stopRend(){
        if(mThread != null) {
            // Local copy, because the field is cleared before the thread is interrupted and
            // joined.
            Thread t = mThread;
            mThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a thread that starts the stream and then drives it one nextStep at a time until
     * mThread is cleared, nextStep returns an error, or an exception is thrown.
     */
    private Thread startRend(final String puid, final int idx) {
        Thread th = new Thread("REND"){
            @Override
            public void run() {
                StreamParam sp = new StreamParam();
                sp.setInteger("stream-id", 0);
                sp.setInteger("video-delay", 300000);
                sp.setString("fixed-address", null);
                mBundle = VAHelper.start(MCUActivity.this,
                        mSurfaceView, puid,
                        "IV", idx, mMC,
                        sp);
                int result = 0;
                try {
                    while(mThread != null){
                        result = VAHelper.nextStep(mBundle);
                        // 返回 4001 时稍等后继续
                        if(result == DTC.E_WOULDBLOCK){

                            // A stopRend interrupt usually arrives during this sleep and throws
                            // InterruptedException out of the loop.
                            Thread.sleep(10l);
                            result = 0;
                        }

                        if(result != 0) {
                            Log.w(TAG, "nextStep return : " + result);
                            break;
                        }

                        // 状态为 4 时关闭等待框
                        int state = VAHelper.getState(mBundle);
                        if(state == VAHelper.STEP_KEY_REND_BEGIN)
                        {
                            mProgressDlg.dismiss();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The finally block stops the stream however the loop ended, including
                        // after a parse or I/O exception.
                        VAHelper.stop(mBundle);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // the handle is stopped, and its recording with it
                    mBundle = null;
                    mRecording = false;
                    mProgressDlg.dismiss();

                    // mThread is still set only when the loop ended by itself, not through
                    // stopRend, so the failure toast appears only for an unrequested stop.
                    if(mThread != null) {
                        final int fResult = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MCUActivity.this, "播放未成功：" + fResult, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            }
        };

        // Stored before the start so PTZ commands go to the new camera.
        mRendPuid = puid;
        mRendIdx = idx;
        // the loop runs while mThread is set: set it before the thread starts
        mThread = th;
        th.start();
        return th;
    }

    /**
     * Logs out only when a session exists; cleanUp pairs with the startUp call in onCreate.
     */
    @Override
    protected void onDestroy() {
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if(mMC != null) {
            MCHelper.logout(mMC);
            mMC = null;
        }
        MCHelper.cleanUp();
        super.onDestroy();
    }


    /**
     * The resource list passes the chosen node, asserted to be an InputVideo. The list is popped
     * and any playback is stopped and joined before the chosen camera starts.
     */
    @Override
    public void onFragmentInteraction(TSNode node) {
        Assert.assertTrue(node instanceof InputVideo);
        getFragmentManager().popBackStackImmediate();
        stopRend();

        Log.e("puid", ((InputVideo) node).getPuid());
        Log.e("idx", ((InputVideo) node).getResIdx() + "");
        mThread = startRend(((InputVideo) node).getPuid(), ((InputVideo) node).getResIdx());
        mProgressDlg.setMessage("正在准备播放，请稍候...");
        mProgressDlg.show();
    }

    /**
     * Toggles recording of the current stream, always to the same fixed file under external
     * storage.
     */
    public void onRecord(View view) {
        if(mBundle != null){
            if(!mRecording) {
                int result = VAHelper.startRecord(mBundle, Environment.getExternalStorageDirectory().getPath() + "/111.mp4");
                if(result == 0)
                    mRecording = true;
            } else {
                VAHelper.stopRecord(mBundle);
                mRecording = false;
            }
        }
    }

    /**
     * Writes the snapshot to one fixed path under external storage.
     */
    public void onSnapshot(View view) {
        if(mBundle != null){
            VAHelper.postSnap(mBundle, Environment.getExternalStorageDirectory().getPath() + "/111.jpg");
        }
    }
}
