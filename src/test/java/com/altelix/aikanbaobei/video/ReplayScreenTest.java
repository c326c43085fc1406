/*
 * Robolectric tests of the video module's replay screen, its error-text table DisplayFilter, and a
 * subclass Replay that completes the screen's background hooks. Replay's query hook lists
 * recordings built from its fields and records each day it was asked for, and its render hook
 * records each file it started. openReplay registers Replay under ReplayActivity's manifest entry,
 * lets a test set Replay's fields before onCreate, and returns the running screen. Tests control a
 * query's timing with held and its result with answer; playback tests hand in an MC that logIn
 * obtained on a worker thread, and log it out in finally. day() computes the local midnights that
 * the days list is compared against.
 */
package com.altelix.aikanbaobei.video;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.altelix.aikanbaobei.AppDriver;
import com.altelix.aikanbaobei.AppTest;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.activity.MCUActivity;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.ReplayActivity;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The replay screen of the video module, opened by its intent for one camera. */
public class ReplayScreenTest extends AppTest {

    @Test
    public void opensOnTheDayTimeLineAtNoonAndShowsItsHour() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class);
        // The camera is given as its id, resource type and index.
        intent.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo("201115201829765514", "IV", 0));
        intent.putExtra(ReplayActivity.EXTRA_SOURCE_NAME, "大厅");
        ReplayActivity replay = AppDriver.open(ReplayActivity.class, intent);
        // the base screen's query hook finds no recording for the day
        AppDriver.waitUntil("the day's query", () -> "在这个时间段没有录像".equals(AppDriver.latestToast()));

        assertEquals("大厅", replay.getTitle().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) replay.findViewById(R.id.history_video_render_time_day)).getText().toString());
        // The day line spans 86400 seconds and starts scrolled by half its drawable length,
        // putting 12:00:00 under the play head. For example, a length of 2000 gives a scrollX of
        // 1000.
        assertEquals("12:00:00", ((TextView) replay.findViewById(R.id.time_displayer)).getText().toString());
        TimeLineView line = (TimeLineView) replay.findViewById(R.id.time_line);
        assertEquals(86400, line.getEndSecond());
        int length = line.getWidth() - line.getLeftOffset() - line.getRightOffset();
        assertTrue(length > 0);
        TimeLineScrollView scroller = (TimeLineScrollView) replay.findViewById(R.id.time_line_scroller);
        assertEquals(length / 2, scroller.getScrollX()); // noon sits under the play head

        // the hour line shows the hour of the chosen time
        View day = replay.findViewById(R.id.time_line_show_day);
        ((RadioGroup) day.getParent()).getChildAt(1).performClick();
        AppDriver.settle();
        assertEquals(12 * 3600, line.getOffsetSecond());
        assertEquals(13 * 3600, line.getEndSecond());

        RoboMenu menu = new RoboMenu(replay); // the action bar's menu
        // The menu is built directly to check that both actions are present.
        replay.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_set_query_date));
        assertNotNull(menu.findItem(R.id.action_rotate_screen));
    }

    @Test
    public void explainsAResultCodeWithTheWholeMessageOfTheErrorFile() throws Exception {
        Field table = DisplayFilter.class.getDeclaredField("sMap"); // loaded once: a replay screen may have loaded it
        table.setAccessible(true);
        // The table is cleared so that init loads the XML given here instead of keeping a
        // previously loaded table.
        table.set(null, null);
        // in the form of res/raw/error_explain.xml: the zh-CN text of each code
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ErrorExplain>"
                + "<ErrorCode Number=\"3017\"><zh-CN>用户名或密码错误</zh-CN><en>Wrong user or password</en></ErrorCode>"
                + "<ErrorCode Number=\"-4011\"><zh-CN>音频&amp;视频通道已关闭</zh-CN><en>Channel closed</en></ErrorCode>"
                + "</ErrorExplain>";
        // The last argument is the text used for codes the table does not have.
        DisplayFilter.init(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "未知错误");
        // translate returns the zh-CN text followed by the code in parentheses; the &amp; entity
        // is decoded, and code 5, absent from the table, gets the default text.
        assertEquals("用户名或密码错误 (3017)", DisplayFilter.translate(3017));
        assertEquals("音频&视频通道已关闭 (-4011)", DisplayFilter.translate(-4011));
        assertEquals("未知错误 (5)", DisplayFilter.translate(5));
        // Cleared again so that later tests load the app's own table.
        table.set(null, null);
    }

    @Test
    public void anotherDayOrADragWhileTheDayIsQueriedQueriesAgain() {
        // A latch of count 1 holds the first query inside the hook after it has listed its files.
        Replay replay = openReplay(r -> r.held = new CountDownLatch(1));
        AppDriver.waitUntil("today's query", () -> replay.days.size() == 1);
        AppDriver.click(replay, R.id.time_line_next); // while today's query runs
        replay.held.countDown();
        // Tomorrow's query, listed second, runs after today's query is released, and the screen
        // must then finish showing the result.
        AppDriver.waitUntil("tomorrow's query", () -> replay.days.equals(Arrays.asList(day(0), day(1))) && answered(replay));

        replay.held = new CountDownLatch(1);
        AppDriver.click(replay, R.id.time_line_previous);
        // The third query, for today again, is held as well; the drag arrives during it, and
        // releasing it must lead to a fourth query for today.
        AppDriver.waitUntil("today's query", () -> replay.days.size() == 3);
        drag(replay); // while the day's query has listed a part
        replay.held.countDown();
        AppDriver.waitUntil("today queried again", () -> replay.days.equals(Arrays.asList(day(0), day(1), day(0), day(0))));
    }

    @Test
    public void anHourPastMidnightOrAPickedDateShowsThatDay() {
        Replay replay = openReplay(r -> { });
        AppDriver.waitUntil("today's query", () -> replay.days.size() == 1 && answered(replay));
        View day = replay.findViewById(R.id.time_line_show_day);
        ((RadioGroup) day.getParent()).getChildAt(1).performClick();
        AppDriver.settle();
        // Each click on next moves the hour view forward by one hour, so twelve clicks from 12:00
        // reach midnight of the next day and trigger tomorrow's query.
        for (int hour = 12; hour < 24; hour++) { // 12:00 to 00:00
            AppDriver.click(replay, R.id.time_line_next);
        }
        AppDriver.waitUntil("tomorrow's query", () -> replay.days.equals(Arrays.asList(day(0), day(1))) && answered(replay));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(day(1) * 1000)),
                ((TextView) replay.findViewById(R.id.history_video_render_time_day)).getText().toString());

        AppDriver.clickMenu(replay, R.id.action_set_query_date);
        DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(day(-3) * 1000);
        // The picker is set to three days before today, and confirming it triggers a query for
        // that day.
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the picked day's query", () -> replay.days.equals(Arrays.asList(day(0), day(1), day(-3))));
    }

    @Test
    public void aFailedQueryIsShownAndTheDayQueriedAgain() {
        // A nonzero answer makes the query fail and show the failure toast; the answer is then
        // reset to 0 so the query that the drag triggers succeeds.
        Replay replay = openReplay(r -> r.answer = 20001); // the platform's "not supported"
        AppDriver.waitUntil("the failure shown", () -> "查询录像不成功".equals(AppDriver.latestToast()));
        replay.answer = 0;
        drag(replay);
        AppDriver.waitUntil("the day queried again", () -> replay.days.size() == 2
                && "在这个时间段没有录像".equals(AppDriver.latestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox that loads the platform's library
    public void aFileThatCannotPlayIsExplained() {
        MC platform = logIn();
        try {
            openReplay(r -> {
                r.platform = platform;
                // A single file from 11:59:59 to 12:00:01.
                r.recordings = new long[] {12 * 3600 - 1, 12 * 3600 + 1};
                r.resIdx = 1; // the camera has one video resource, 0: the platform refuses the file
            });
            AppDriver.waitUntil("the failure explained", () -> "播放视频不成功，系统信息:设备或资源不存在 (20002)".equals(AppDriver.latestToast()));
        } finally {
            MCHelper.logout(platform);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the software decoder draws RGB565 pictures
    public void aFileThatEndsIsFollowedByTheNextStillPlaying() {
        MC platform = logIn();
        // A video/avc decoder is registered whose configuration throws; process is empty.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("the device's decoder refuses the stream"); // decoded in software then
            }
        }));
        try {
            Replay replay = openReplay(r -> {
                r.platform = platform;
                // Two back-to-back files, 11:59:59–12:00:01 and 12:00:01–12:00:03. The second is
                // started only once the first has ended, and the play box must stay checked until
                // both have played.
                r.recordings = new long[] {12 * 3600 - 1, 12 * 3600 + 1, 12 * 3600 + 1, 12 * 3600 + 3}; // around noon
            });
            AppDriver.waitUntil("the second file", () -> replay.played.size() == 2);
            CheckBox playing = (CheckBox) replay.findViewById(R.id.history_video_play_or_pause);
            assertTrue(playing.isChecked());
            AppDriver.waitUntil("the end of the files", () -> "文件播放结束".equals(AppDriver.latestToast()));
            assertFalse(playing.isChecked());
        } finally {
            // Codecs are cleared so that later tests do not get the throwing decoder.
            ShadowMediaCodec.clearCodecs();
            MCHelper.logout(platform);
        }
    }

    /**
     * The screen as a product completes it: each day has the recordings (from, to: seconds of the day), by
     * default one from 01:00 to 02:00, listed once held opens; they play from the platform when it is given.
     */
    public static class Replay extends ReplayActivity {
        /**
         * The begin argument of each query, which the tests compare against day().
         */
        final List<Long> days = new CopyOnWriteArrayList<Long>(); // the start of each day queried
        final List<StoredFileInfo> played = new CopyOnWriteArrayList<StoredFileInfo>();
        /**
         * Count 0 by default, so await returns at once unless a test installs a fresh latch.
         */
        volatile CountDownLatch held = new CountDownLatch(0);
        volatile int answer;
        /**
         * Pairs of second offsets from the day's begin, read two at a time; an odd length would
         * overrun in the hook.
         */
        volatile long[] recordings = {3600, 7200};
        /**
         * Null unless a test passes a logged-in MC, in which case the render hook starts playback
         * with no platform.
         */
        volatile MC platform;
        volatile int resIdx;

        @Override
        protected int onBackgroundQuery(MCHelper.ResInfo resInfo, long begin, long end, boolean queryRecord,
                List<StoredFileInfo> dst) throws InterruptedException {
            days.add(begin);
            for (int i = 0; i < recordings.length; i += 2) {
                StoredFileInfo file = new StoredFileInfo();
                file.mSrcPuid = resInfo.mPuid;
                file.mSrcResType = resInfo.mResType;
                file.mSrcResIdx = resIdx;
                file.mBeginUTCSecond = begin + recordings[i];
                file.mEndUTCSecond = begin + recordings[i + 1];
                dst.add(file);
            }
            held.await();
            return answer;
        }

        @Override
        protected VAHelper.VABundle onBackgrondStartRend(android.content.Context context, TSRenderView render, StoredFileInfo sfi) {
            played.add(sfi);
            return VAHelper.start(context, render, sfi, platform, null);
        }
    }

    private static MC logIn() {
        final MC[] out = new MC[1];
        // Login blocks, so it runs on a new thread while the test thread polls for the handle.
        new Thread(() -> {
            try {
                MCHelper.login(RuntimeEnvironment.getApplication(), MCUActivity.ADDRESS, MCUActivity.PORT, MCUActivity.USER,
                        MCUActivity.PASSWORD, MCUActivity.EPID, false, out);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        AppDriver.waitUntil("the platform's login", () -> out[0] != null);
        return out[0];
    }

    private static Replay openReplay(Consumer<Replay> before) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try { // declared as the screen it completes
            // ReplayActivity's manifest entry is copied under Replay's name, so the subclass can
            // be started with the same settings.
            ActivityInfo info = new ActivityInfo(pm.getActivityInfo(
                    new ComponentName(RuntimeEnvironment.getApplication(), ReplayActivity.class), 0));
            info.name = Replay.class.getName();
            shadowOf(pm).addOrUpdateActivity(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Replay.class);
        intent.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo("201115201829765514", "IV", 0));
        ActivityController<Replay> controller = Robolectric.buildActivity(Replay.class, intent);
        // The hook runs on the constructed but not yet created activity, so its fields are set
        // before onCreate starts the first query.
        before.accept(controller.get());
        return controller.setup().get();
    }

    /** The query has answered: its progress bar is gone. */
    private static boolean answered(Replay replay) {
        return replay.findViewById(android.R.id.progress).getVisibility() == View.GONE;
    }

    /** Drags the time line a little to the left and lets it go; the screen sees the end of the scroll 0.8 s later. */
    private static void drag(Replay replay) {
        View line = replay.findViewById(R.id.time_line_scroller);
        long t = SystemClock.uptimeMillis();
        float y = line.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The touch moves from x = 400 to 200 within 100 ms, then stays still until the up event
        // at 600 ms. Advancing the main looper by one second then covers the 0.8 s the screen
        // waits before reacting.
        float[] xs = {400, 300, 200, 200};
        long[] times = {0, 50, 100, 600}; // held still before letting go: no fling
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + times[i], actions[i], xs[i], y, 0);
            line.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The start of a day, as the screen queries it: local midnight, days after today, in epoch seconds. */
    private static long day(int offset) {
        // Local time zone: clear the time of day to midnight today, then add offset days. For
        // example, an offset of −3 gives midnight three days ago, returned in epoch seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis() / 1000;
    }
}
