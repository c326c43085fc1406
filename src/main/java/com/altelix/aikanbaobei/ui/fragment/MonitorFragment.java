/*
 * Shows a live video view for a school. It fetches a channel list through an async MonitorService
 * command, logs in to the video server with the returned address and credentials, then plays
 * whichever channel row the user taps through MyEyeManager onto a GL surface. Channels with
 * opening windows are only started after the current time is fetched on a worker thread and
 * checked against those windows on the main thread. A once-a-minute time tick re-runs that check
 * while such a channel plays. Orientation toggling switches between a portrait list layout and a
 * fullscreen landscape player with its own quality and brightness controls.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.video.opengl.GLSurfaceView20;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.MyEyeManager;
import com.altelix.aikanbaobei.models.ChannelPlayTime;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.models.VideoInfo;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.MonitorService;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.RectangleLinearLayout;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Acts as its own listener for clicks, list rows, radio groups and MyEyeManager login and playback
 * callbacks, so the playback state fields below are shared across all of those entry points.
 */
public class MonitorFragment extends BackHandledFragment implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, MyEyeManager.VideoCallback {

    /**
     * Set in onAttach and used for toasts raised from login, playback and row-click paths.
     */
    private Context mContext;
    private static final String ARG_SCHOOL_CODE = "schoolCode",
            ARG_ROLE_CODE = "roleCode",
            ARG_CHILD_ID = "childId",
            ARG_ACTION = "action";

    /**
     * Filled from the arguments bundle in onCreate; an empty roleCode switches the title to the
     * trial view, and all four are sent with the data request.
     */
    private String schoolCode, roleCode, action, childId;
    private GLSurfaceView20 surfaceView;
    SurfaceHolder holder;
    private CommonAdapter<VideoChannel> adapter;
    private View btnFullscreen;
    private ListView videoList;
    private RelativeLayout layoutControl;
    private Spinner spinnerRate, spinnerRate2;
    private int ratePos = 1;//0的时候是高清，1的时候是标清
    private LinearLayout layout;
    /**
     * Index of the row the user picked, or -1 when none is active; onItemClick ignores taps on
     * this same index, so resetting it to -1 is what lets a tap on the same row retry.
     */
    private int currentItemPosition = -1;
    /**
     * Index of the channel that was last actually started; compareTimes compares its ids against
     * videoChannelPlay to avoid restarting a channel that is already playing.
     */
    private int preventItemPosition = -1;
    /**
     * Tracks the orientation this fragment last requested, not the device's physical orientation;
     * back press, control toggling and changeOrientation all branch on it.
     */
    boolean landscape = false;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private List<VideoChannel> channelList = new ArrayList<>();
    int width = 0;
    int height = 0;
    int videoHeight = 0;
    private long startTime = 0;
    private String endTime = null;
    private View loginProgress;
    TextView progressText;

    /**
     * Set only by a non-negative loginCallBack result; until then row taps only show the
     * login-in-progress toast.
     */
    private boolean isLogin = false;
    /**
     * True once a channel has been started; compareTimes uses it to decide between checking the
     * running channel and starting a new one, and the tick receiver only re-checks time while it
     * is true.
     */
    private boolean isPlaying = false;
    private ProgressBar progressBar;
    /**
     * The channel most recently tapped; compareTimes reads its playtimeList once the fetched time
     * arrives.
     */
    private VideoChannel videoChannelPlay;
    private MyEyeManager manager;

    private RadioGroup zzc_redio_group;
    private RadioGroup zzc_redio_group2;

    // 清晰度选择
    RadioGroup rgTabs;
    RadioGroup rgTabs2;

    public MonitorFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with its four string arguments in a bundle, so they are restored through
     * getArguments in onCreate rather than through constructor parameters.
     */
    public static MonitorFragment start(String schoolCode, String roleCode, final String childId, final String action) {
        MonitorFragment fragment = new MonitorFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SCHOOL_CODE, schoolCode);
        bundle.putString(ARG_ROLE_CODE, roleCode);
        bundle.putString(ARG_ACTION, action);
        bundle.putString(ARG_CHILD_ID, childId);
        fragment.setArguments(bundle);
        return fragment;
    }

    // 亮度调节按钮
    private RadioButton radioButton, radioButton2, radioButton3, radioButton4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            schoolCode = getArguments().getString(ARG_SCHOOL_CODE);
            roleCode = getArguments().getString(ARG_ROLE_CODE);
            childId = getArguments().getString(ARG_CHILD_ID);
            action = getArguments().getString(ARG_ACTION);
        }
        // Keeps this instance, with its manager and channel list, across activity recreation.
        setRetainInstance(true);
    }

    /**
     * Wires the views, sizes the video surface to the screen width, creates and initialises the
     * player, then starts the data request; login is triggered later from onExcutedCommand once
     * the server details arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);

        Log.e("嗯，", "这很宝贝在线");
        initToolbar("");
        if (TextUtils.isEmpty(roleCode)) {
            setTitleText("试看视频");
        } else {
            setTitleText("宝贝在线");
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        loginProgress = view.findViewById(R.id.login_progress);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        layout = (LinearLayout) view.findViewById(R.id.linear_layout_out);
        layoutControl = (RelativeLayout) view.findViewById(R.id.layout_control);
        view.findViewById(R.id.btn_fullscreen2).setOnClickListener(this);
        btnFullscreen = view.findViewById(R.id.btn_fullscreen);
        btnFullscreen.setOnClickListener(this);
        videoList = (ListView) view.findViewById(R.id.list);
        adapter = new CommonAdapter<VideoChannel>(getActivity(), channelList, R.layout.item_list_monitor_channel) {

            @Override
            public void convert(AdapterViewHolder holder, VideoChannel item) {
                holder.setText(R.id.text_channel_name, item.vname);
                // Each window is appended as start-end followed by a tab, e.g. 08:00-11:00 and
                // 14:00-17:00 give "08:00-11:00\t14:00-17:00\t"; a null or empty list leaves the
                // buffer empty and the open-all-day text is shown instead.
                StringBuffer opentime = new StringBuffer();
                if (item.playtimeList != null && item.playtimeList.size() > 0) {
                    for (ChannelPlayTime playTime : item.playtimeList) {
                        opentime.append(playTime.startTime);
                        opentime.append("-");
                        opentime.append(playTime.endTime);
                        opentime.append("\t");
                    }
                }
                if (TextUtils.isEmpty(opentime.toString())) {
                    opentime.append("全天开放");
                }
                holder.setText(R.id.text_open_time, opentime.toString());
            }
        };
        videoList.setAdapter(adapter);
        videoList.setOnItemClickListener(this);

        RectangleLinearLayout linearLayout = (RectangleLinearLayout) view.findViewById(R.id.video_ll);
        surfaceView = new GLSurfaceView20(getActivity());

        Log.e("linearLayout", "width:" + linearLayout.getWidth() + ", height:" + linearLayout.getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        // Keeps the portrait player at 16:9 of the screen width; with integer division a 1080 px
        // width gives 1080*9/16 = 607 px. onConfigurationChanged restores these same sizes on
        // return to portrait.
        videoHeight = width * 9 / 16;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, videoHeight);
        linearLayout.addView(surfaceView, lp);
        linearLayout.setOnClickListener(this);
        // The manager draws into surfaceView and reports back through this fragment's videoStarted
        // and loginCallBack; init must run before login or startPlay are called.
        manager = new MyEyeManager(surfaceView, this);
        manager.init();
        // The login progress view shown next stays visible until onExcutedCommand reports a
        // failure or loginCallBack fires.
        requestDate();
        showLoginProgress(true);
        progressText.setText(R.string.get_data_progress);
        rgTabs = (RadioGroup) view.findViewById(R.id.rate_group);
        rgTabs.setOnCheckedChangeListener(this);
        rgTabs2 = (RadioGroup) view.findViewById(R.id.rate_group2);
        rgTabs2.setOnCheckedChangeListener(this);

        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                "My Lock");
        // With reference counting off, a single release cancels any number of acquires, which is
        // what lets onStop and onDestroyView each release.
        wakeLock.setReferenceCounted(false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        zzc_redio_group = (RadioGroup) view.findViewById(R.id.zzc_redio_group);
        zzc_redio_group.setOnCheckedChangeListener(this);

        zzc_redio_group2 = (RadioGroup) view.findViewById(R.id.zzc_redio_group2);
        zzc_redio_group2.setOnCheckedChangeListener(this);
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                "My Lock");
        wakeLock.setReferenceCounted(false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 得到控件
        radioButton = (RadioButton) view.findViewById(R.id.radioButton);
        radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);

        radioButton3 = (RadioButton) view.findViewById(R.id.radioButton3);
        radioButton4 = (RadioButton) view.findViewById(R.id.radioButton4);

        // The two brightness pairs behave alike: the plus button calls addLight, the minus button
        // calls subLight, and each click swaps the highlight colours between the two buttons of
        // its pair.
        radioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setBackgroundColor(getResources().getColor(R.color.white));

                radioButton2.setTextColor(getResources().getColor(R.color.white));
                radioButton2.setBackgroundColor(getResources().getColor(R.color.black));
                Log.e("亮度+按钮", "----");
                manager.addLight();

            }
        });
        radioButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radioButton2.setTextColor(getResources().getColor(R.color.monitor_sp_bg));
                radioButton2.setBackgroundColor(getResources().getColor(R.color.white));

                radioButton.setTextColor(getResources().getColor(R.color.white));
                radioButton.setBackgroundColor(getResources().getColor(R.color.monitor_sp_bg));
                Log.e("亮度-按钮", "----");
                manager.subLight();
            }
        });

        radioButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radioButton3.setTextColor(getResources().getColor(R.color.black));
                radioButton3.setBackgroundColor(getResources().getColor(R.color.white));

                radioButton4.setTextColor(getResources().getColor(R.color.white));
                radioButton4.setBackgroundColor(getResources().getColor(R.color.black));
                Log.e("第一任写的傻逼代码 +按钮", "----");
                manager.addLight();

            }
        });
        radioButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radioButton4.setTextColor(getResources().getColor(R.color.monitor_sp_bg));
                radioButton4.setBackgroundColor(getResources().getColor(R.color.white));

                radioButton3.setTextColor(getResources().getColor(R.color.white));
                radioButton3.setBackgroundColor(getResources().getColor(R.color.monitor_sp_bg));
                Log.e("第一任写的傻逼代码 -按钮", "----");
                manager.subLight();
            }
        });
        return view;
    }

    /**
     * Sends the school, role and child ids to MonitorService under the command named by action;
     * the result comes back through onExcutedCommand.
     */
    private void requestDate() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("schoolcode", schoolCode);
        param.put("rolecode", roleCode);
        param.put("childId", childId);
        Log.e("action", action);
        doAsyncCommnad(MonitorService.class, action, param);
    }

    /**
     * Flips the landscape flag and requests the matching orientation; the layout change itself
     * happens in onConfigurationChanged when the new configuration is delivered.
     */
    private void changeOrientation() {
        if (landscape) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            landscape = false;
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            landscape = true;
        }
    }

    /**
     * The video container and both fullscreen buttons land here; the two fullscreen buttons both
     * toggle orientation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_ll:
                showLayoutControl();
                break;
            case R.id.btn_fullscreen:
                changeOrientation();
                break;
            case R.id.btn_fullscreen2:
                changeOrientation();
                break;
        }
    }

    /**
     * Controls are only toggled in landscape; in portrait onConfigurationChanged keeps them
     * hidden.
     */
    private void showLayoutControl() {
        if (landscape) {
            layoutControl.setVisibility(layoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Switches to the tapped channel. A channel without opening windows starts at once; one with
     * windows is only started after getTime delivers the current time to compareTimes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentItemPosition != position) {
            if (!isLogin) {
                Toast.makeText(mContext, R.string.video_login_progress, Toast.LENGTH_SHORT).show();
            } else {
                currentItemPosition = position;
                manager.stopPlay();
                videoChannelPlay = channelList.get(position);
                // An empty or null playtimeList means the channel is open all day, so no time
                // check is needed.
                if (videoChannelPlay.playtimeList == null || videoChannelPlay.playtimeList.size() == 0) {
                    start(channelList.get(position));
                    isPlaying = true;
                    preventItemPosition = currentItemPosition;
                    Log.e("-----点击", "切换通道--------");
                    manager.counterZero();
                } else {
                    // isPlaying still reflects the previous channel here, so compareTimes takes
                    // its already-playing branch and compares against preventItemPosition.
                    getTime();//获取网络时间后再判断是否在开放时间内
                }
            }
        }
    }

    /**
     * Hides the spinner and plays the channel's id and video index at the current quality, where
     * ratePos is 0 for high and 1 for standard.
     */
    private void start(VideoChannel channel) {
        showProgress(false);
        manager.startPlay(channel.chennelId, channel.videoIdx, ratePos);
    }

    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showLoginProgress(boolean show) {
        if (loginProgress != null) {
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pairs with onStop: registering the tick receiver also acquires the wake lock.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerTimeReceiver();
    }

    /**
     * Resets selection and playing state so a tap on the same row after returning starts playback
     * again, then drops the tick receiver, releases the wake lock and stops the stream.
     */
    @Override
    public void onStop() {
        currentItemPosition = -1;
        isPlaying = false;
        unregisterTimeReceiver();
        Log.e("MonitorFragment", "onStop");
        manager.stopPlay();
        super.onStop();

    }

    /**
     * Tears down the player with the view; the wake lock is released again, which is harmless with
     * reference counting off.
     */
    @Override
    public void onDestroyView() {
        surfaceView = null;
        manager.destroy();
        Log.e("MonitorFragment", "onDestroyView");
        wakeLock.release();
        Log.e("看看", "停止了！！！");
        super.onDestroyView();
    }

    /**
     * Handles both video query commands. On success with at least one channel it replaces the
     * list, refreshes the adapter and logs in with the returned server details; the login progress
     * stays visible until loginCallBack. An empty result or a failure flag hides the progress and
     * shows a toast, using the server message "m" on failure.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("qryVideoInfo".equals(commandId) || "qryOpenVideoInfo".equals(commandId)) {
            Log.e("rtnExtra", rtnExtra.toString());
            boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                String t = rtnExtra.get("t").toString();
                VideoInfo videoInfo = (VideoInfo) rtnExtra.get("d");
                if (videoInfo != null && videoInfo.chennelList != null && videoInfo.chennelList.size() > 0) {
                    channelList.clear();
                    channelList.addAll(videoInfo.chennelList);
                    adapter.notifyDataSetChanged();
                    // The port arrives as a string and is parsed here, so a non-numeric value
                    // throws before login is attempted.
                    manager.login(videoInfo.videoAddress, Integer.valueOf(videoInfo.videoPort), videoInfo.videoUserName, videoInfo.videoPassword);
                    progressText.setText(R.string.video_login_progress);
                } else {
                    showLoginProgress(false);
                    Toast.makeText(getActivity(), "没有查到相应的数据", Toast.LENGTH_SHORT).show();
                }
            } else {
                showLoginProgress(false);
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies the layout for the delivered orientation: landscape goes fullscreen, hides toolbar
     * and channel list, stretches the surface and shows the controls; portrait reverses each step
     * and restores the width by 16:9 size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("onConfigurationChanged", "" + newConfig.orientation);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getActivity().getWindow().setAttributes(layoutParams);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                toolbar.setVisibility(View.GONE);
                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setVisibility(View.GONE);
                layoutControl.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                WindowManager.LayoutParams layoutParams1 = getActivity().getWindow().getAttributes();
                layoutParams1.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getActivity().getWindow().setAttributes(layoutParams1);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                toolbar.setVisibility(View.VISIBLE);
                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(width, videoHeight));
                layout.setVisibility(View.VISIBLE);
                layoutControl.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returning true consumes the back press while in landscape so it only rotates back to
     * portrait; in portrait the press is passed on.
     */
    @Override
    public boolean onBackPressed() {
        // 如果点击回退按钮是横屏的话就竖屏显示
        if (landscape) {
            changeOrientation();
            return true;
        }
        return false;
    }

    /**
     * Runs compareTimes on the thread that created this handler with the time posted by getTime
     * under what 11; the isAdded check keeps it from using getActivity after the fragment has
     * left.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    long now = msg.getData().getLong("now");
                    // 用获取到的时间与当前通道的开放时间进行比较（界面已离开时不再处理）
                    if (isAdded()) {
                        compareTimes(now);
                    }
                    break;
            }
        }
    };

    /**
     * Reads the server's HTTP Date header on a background thread with a 5 s connect timeout and
     * falls back to the device clock on any exception, then posts the millisecond value to the
     * handler.
     */
    private void getTime() {
        new Thread(new Runnable() {
            public void run() {
                long now;
                Looper.prepare();
                try {
                    URL url = new URL(NetRequest.baseUrl);
                    URLConnection uc = url.openConnection();
                    uc.setConnectTimeout(5000);
                    uc.connect();
                    now = uc.getDate();
                    Log.e("date", new Date(now).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // 获取失败时使用本地时间
                    now = System.currentTimeMillis();
                }
                //发送消息
                Message m = new Message();
                m.what = 11;
                Bundle bundle = new Bundle();
                bundle.putLong("now", now);
                m.setData(bundle);
                handler.sendMessage(m);
            }
        }).start();
    }

    /*
     * 根据当前时间判断所选通道是否在开放时间内：
     * 在开放时间内且与正在播放的通道不同时开始播放，
     * 不在任何开放时间内时停止播放并提示。
     */

    private void compareTimes(long now) {
        // Already-playing branch: the first window containing now decides; if the previously
        // started channel has the same channel id and video index no restart happens, otherwise
        // the selected channel starts.
        if (isPlaying) {
            Boolean b = false;
            for (ChannelPlayTime time : videoChannelPlay.playtimeList) {
                // 比较时间
                boolean isBefore = compareTime(now, time);
                if (isBefore) {
                    b = true;
                    // preventItemPosition is -1 before any channel has started, in which case
                    // there is nothing to compare and the channel is started.
                    if (preventItemPosition != -1) {
                        String playChennelId = channelList.get(preventItemPosition).chennelId;
                        String videoIdx = channelList.get(preventItemPosition).videoIdx;
                        if (playChennelId.equals(videoChannelPlay.chennelId) && videoIdx.equals(videoChannelPlay.videoIdx)) {
                            // 已在播放该通道
                        } else {
                            start(videoChannelPlay);
                        }
                    } else {
                        start(videoChannelPlay);
                    }
                    break;
                }
            }
            // No window matched, so the running stream is stopped and the selection cleared; the
            // toast below then tells the user.
            if (!b) {
                manager.stopPlay();
                isPlaying = false;
                currentItemPosition = -1;
            }
        } else {
            // Not-playing branch: the selected channel starts as soon as one of its windows
            // contains now.
            for (ChannelPlayTime time : videoChannelPlay.playtimeList) {
                boolean isBefore = compareTime(now, time);
                if (isBefore) {
                    start(videoChannelPlay);
                    isPlaying = true;
                    break;
                }
            }
        }
        if (!isPlaying) {
            currentItemPosition = -1;
            Toast.makeText(getActivity(), "不在开放时间内", Toast.LENGTH_SHORT).show();
        }
        // Records the channel now considered started, or -1, for the next comparison.
        preventItemPosition = currentItemPosition;
    }

    /**
     * Tests whether now, at minute precision in the device's time zone, falls in the half-open
     * window from start to end. For 08:30-11:00, 08:29 fails, 08:30 and 10:59 pass, and 11:00
     * fails. Malformed times throw inside the try, show a format-error toast and count as outside.
     */
    private boolean compareTime(long now, ChannelPlayTime time) {
        boolean isBefore = false;
        try {
            Date date = new Date(now);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String[] s = time.startTime.split(":");
            // Hours after the start hour pass outright; in the start hour the minute must be at
            // least the start minute.
            if (hour >= Integer.valueOf(s[0]) && (hour != Integer.valueOf(s[0]) || minute >= Integer.valueOf(s[1]))) {
                String[] ends = time.endTime.split(":");
                // Hours before the end hour pass; in the end hour the minute must be strictly
                // below the end minute, which makes the end exclusive.
                if (hour <= Integer.valueOf(ends[0]) && (hour != Integer.valueOf(ends[0]) || minute < Integer.valueOf(ends[1]))) {
                    isBefore = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "时间格式出错", Toast.LENGTH_SHORT).show();
        }
        return isBefore;
    }

    /**
     * Replaced on every onStart and unregistered in onStop, so the register and unregister calls
     * must stay paired across those two callbacks.
     */
    TimeChangeReceiver receiver;

    /**
     * Keeps the screen awake and listens for the system's once-a-minute time tick while the
     * fragment is started.
     */
    private void registerTimeReceiver() {
        wakeLock.acquire();
        Log.e("看看", "开始常亮！！！");
        receiver = new TimeChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        getActivity().registerReceiver(receiver, filter);
    }

    private void unregisterTimeReceiver() {
        getActivity().unregisterReceiver(receiver);
        wakeLock.release();
    }

    /**
     * On each minute tick, re-fetches the time only when the selected channel has opening windows
     * and is playing, so a channel past its window is stopped by compareTimes; open-all-day
     * channels never trigger it.
     */
    private class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                if (videoChannelPlay != null && videoChannelPlay.playtimeList != null && videoChannelPlay.playtimeList.size() != 0 && isPlaying) {
                    getTime();
                }
            }
        }
    }

    private int radioValue = 1;
    private TimerTask task = new TimerTask() {
        public void run() {
            layoutControl.setVisibility(View.GONE);
            // 发送消息
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Maps the four quality buttons to ratePos, 0 for high and 1 for standard; changes from the
     * brightness groups match no case and leave ratePos unchanged. On a change the selected
     * channel restarts at the new quality and both quality groups are restyled, relying on child
     * index 0 being high and 1 standard.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        //默认情况下ratePos是1，把他赋值给ratePosOld   在为其确定值
        int ratePosOld = ratePos;
        switch (checkedId) {
            case R.id.btn_height_mv:
                ratePos = 0;
                break;
            case R.id.btn_standard_mv:
                ratePos = 1;
                break;
            case R.id.btn_height_mv2:
                ratePos = 0;
                break;
            case R.id.btn_standard_mv2:
                ratePos = 1;
                break;
        }
        //与之前的值不一致的话
        if (ratePosOld != ratePos) {
            // Only restarts when a row is selected; otherwise the new quality applies to the next
            // start.
            if (currentItemPosition != -1) {
                manager.stopPlay();
                start(channelList.get(currentItemPosition));
            }
            // Moving from standard to high, child 1 of each group gets the unselected colours here
            // and child 0 is checked and highlighted below.
            RadioButton child = (RadioButton) rgTabs.getChildAt(ratePosOld);
            child.setTextColor(getResources().getColor(R.color.white));
            child.setBackgroundColor(getResources().getColor(R.color.monitor_sp_bg));

            // 第二组清晰度选择
            RadioButton child2 = (RadioButton) rgTabs2.getChildAt(ratePosOld);
            child2.setTextColor(getResources().getColor(R.color.white));
            child2.setBackgroundColor(getResources().getColor(R.color.monitor_sp_bg));

            //选中新的清晰度
            RadioButton checkChild = (RadioButton) rgTabs.getChildAt(ratePos);
            // Checking the matching button in the other group calls this method again, but ratePos
            // already holds the new value, so the equality test above stops any further restart.
            checkChild.setChecked(true);
            checkChild.setTextColor(getResources().getColor(R.color.black));
            checkChild.setBackgroundColor(getResources().getColor(R.color.white));

            // 第二组清晰度选择
            RadioButton checkChild2 = (RadioButton) rgTabs2.getChildAt(ratePos);
            checkChild2.setChecked(true);
            checkChild2.setTextColor(getResources().getColor(R.color.black));
            checkChild2.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Stores the context for toasts in later callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * A non-zero code reports failure and clears the selection so the same row can be tapped
     * again; the spinner is hidden either way.
     */
    @Override
    public void videoStarted(int errorCode) {
        if (errorCode != 0) {
            currentItemPosition = -1;
            Toast.makeText(mContext, "播放失败，错误码:" + errorCode, Toast.LENGTH_SHORT).show();
        }
        showProgress(false);
    }

    /**
     * Negative codes mean failure and leave isLogin false; zero or above enables channel taps. The
     * login progress hides in both cases.
     */
    @Override
    public void loginCallBack(int errorCode) {
        if (errorCode < 0) {
            Toast.makeText(mContext, "登陆失败，错误码:" + errorCode, Toast.LENGTH_SHORT).show();
        } else {
            isLogin = true;
        }
        showLoginProgress(false);
    }
}
