/*
 * Covers the video screen for parents, staff and visitors. The @Before method builds one
 * video-enabled school with a head (YZ), a class holding two of its three channels, and a parent
 * (JZ) whose child is in that class. Tests then add open hours or trial flags, log in, and start
 * MonitorActivity through an ActivityController, so pause, stop, resume and rotation can be
 * driven. The camera's actions are read back from the log under one tag, and the channel numbers
 * in those lines are the channels' idx values: door 0, yard 1, room 2.
 */
package com.altelix.aikanbaobei;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.activity.FindDetailActivity;
import com.altelix.aikanbaobei.ui.activity.MonitorActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolBusActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live class video (the grid's "实时视频"/"视频监控" entries) and trial video (a found school's "视频"):
 * the channel list from the server, the open hours checked against the server's time, play, HD/SD, brightness.
 */
public class MonitorTest extends AppTest {

    Store store;
    Store.School school;
    Store.SchoolClass big;
    Store.Channel room, yard, door;
    Store.User head, parent;
    Store.Child kid;
    /**
     * Kept so tests can drive the screen's lifecycle after watch() has set it up.
     */
    ActivityController<MonitorActivity> controller;

    @Before
    public void school() {
        store = server.store;
        head = AppDriver.newUser("13900000011", "head01", "王园长");
        parent = AppDriver.newUser("13900000013", "parent03", "张爸爸");
        school = store.addSchool("阳光幼儿园");
        // The test that clears this flag expects a refusal toast instead of a channel list.
        school.video = true;
        school.videoAccount.put("VIDEOADDRESS", "127.0.0.1");
        school.videoAccount.put("VIDEOPORT", "9000");
        school.videoAccount.put("VIDEOUSERNAME", "yangguang");
        school.videoAccount.put("VIDEOPASSWORD", "123456");
        school.videoAccount.put("VIDEOEPID", "system");
        school.videoAccount.put("VIDEOFLAG", "1");
        // The head is added with code YZ and the parent below with JZ; grid() passes the same
        // codes to the screen as the role.
        store.addMember(head.id, school.code, "YZ");
        big = store.addClass(school.code, "大一班");
        door = channel("大门", "0");
        yard = channel("操场", "1");
        room = channel("教室", "2");
        // Only yard and room belong to the class, so a parent sees two channels, while the head,
        // with an empty child id, sees all three.
        big.channelIds.add(yard.id);
        big.channelIds.add(room.id);
        Store.Family family = store.addFamily("张家", parent.id);
        family.members.put(parent.id, "爸爸");
        kid = store.addChild(family.id, "张小明");
        kid.schoolCode = school.code;
        kid.classId = big.id;
        // The parent's membership in the school is linked to the child, whose classId points at
        // big.
        store.addMember(parent.id, school.code, "JZ").childId = kid.id;
    }

    private Store.Channel channel(String name, String idx) {
        Store.Channel ch = store.addChannel(school.code, name);
        // All three channels share one device id and differ only by idx, which the device log
        // prints as the channel number.
        ch.puid = "151000000001";
        ch.idx = idx;
        return ch;
    }

    /** "HH:mm" of the minute of the day (24:00 ends the day). */
    private static String hhmm(int minutes) {
        // Covers 0 to 1440: 90 gives 01:30 and 1440 gives 24:00.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** An hour either side of the time now, within the day. */
    private static String[] around() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight. At 23:30 (m=1410) the end is clamped, giving 22:30 to 24:00; at
        // 00:20 the start is clamped, giving 00:00 to 01:20. Either way the window contains the
        // current minute.
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return new String[]{hhmm(Math.max(0, m - 60)), hhmm(Math.min(24 * 60, m + 60))};
    }

    /** An hour of the day that is two hours or more away from the time now. */
    private static String[] away() {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Starts two hours ahead when a one-hour window still fits before midnight, otherwise
        // three hours back. At 10:00 that gives 12:00-13:00. At 22:00, 1320+180 exceeds 1440, so
        // it gives 19:00-20:00. The second branch runs only when m is over 1260, so start stays
        // above 1080.
        int start = m + 120 + 60 <= 24 * 60 ? m + 120 : m - 180;
        return new String[]{hhmm(start), hhmm(start + 60)};
    }

    /** The intent the school home's grid entry sends (MyYuanIndexFragment). */
    private Intent grid(String role, String childId) {
        // Role and menuRole carry the same code; childId is the child for a parent and empty for
        // staff.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class);
        i.putExtra("schoolCode", school.code);
        i.putExtra("role", role);
        i.putExtra("menuRole", role);
        i.putExtra("childId", childId);
        return i;
    }

    /** Opens the screen and waits for its channels and the device login. */
    private MonitorActivity watch(Intent intent, int channels) {
        // setup() runs create, start and resume. The wait needs both the expected channel count
        // and the login progress hidden. populateItems then lays out the rows, so tap() can pass a
        // real child view.
        controller = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
        MonitorActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.list);
        AppDriver.waitUntil(channels + " channels and the device login", () -> list.getAdapter().getCount() == channels
                && screen.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        shadowOf(list).populateItems();
        return screen;
    }

    private static void tap(MonitorActivity screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        // Clicks the row with its laid-out view, its position, and an id equal to the position.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** What the camera device did (the stand-in SDK's log, without the player handles). */
    private static List<String> device() {
        List<String> out = new ArrayList<String>();
        // Strips the leading player number so lines compare across runs; lines keep the order in
        // which they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FunSDK")) out.add(item.msg.replaceFirst("^player \\d+ ", ""));
        return out;
    }

    private static void waitForDevice(String line) {
        AppDriver.waitUntil("the device: " + line, () -> device().contains(line));
    }

    @Test
    public void parentPlaysAnOpenChannelOfTheClassAndIsToldAClosedOneIsClosed() {
        // The room is open around now and the yard only at a time at least two hours away, so
        // tapping the yard is refused and tapping the room plays.
        room.openHours.add(around());
        String[] closed = away();
        yard.openHours.add(closed);
        AppDriver.login("13900000013", "parent03");
        MonitorActivity screen = watch(grid("JZ", kid.id), 2);
        // The rows flatten to texts: the yard's name, then its hours starting closed[0]-closed[1],
        // then the room's name.
        List<String> texts = AppDriver.texts(screen.findViewById(R.id.list));
        assertEquals("操场", texts.get(0));
        assertTrue(texts.get(1).startsWith(closed[0] + "-" + closed[1]));
        assertEquals("教室", texts.get(2));

        tap(screen, 0);
        AppDriver.waitUntil("closed", () -> "不在开放时间内".equals(AppDriver.latestToast()));
        tap(screen, 1);
        waitForDevice("plays 151000000001 channel 2 SD");
        // After settling, the latest toast is still the closed notice, so playing the room added
        // none.
        AppDriver.settle();
        assertEquals("不在开放时间内", AppDriver.latestToast());

        // away and back: no wake lock while away, and the same channel plays again
        controller.pause().stop();
        // The wake lock is released on stop and taken again on resume, while the screen stays the
        // same instance.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap(screen, 1);
        // Counting exact lines shows the room was played a second time after the return.
        AppDriver.waitUntil("played again", () -> device().stream().filter("plays 151000000001 channel 2 SD"::equals).count() == 2);

        // the closed channel tapped, and the screen left before the server's time comes
        long asked = server.log().stream().filter("GET /"::equals).count();
        // The tap on the closed yard sends a request for the server's time. The screen is
        // destroyed right after, and the test waits for that request and settles, so its answer
        // arrives with no screen left.
        tap(screen, 0);
        controller.pause().stop().destroy();
        AppDriver.waitUntil("the time asked", () -> server.log().stream().filter("GET /"::equals).count() > asked);
        AppDriver.settle();
    }

    @Test
    public void staffSwitchHdSdAndBrightnessOfAnyChannelOfTheSchool() {
        AppDriver.login("13900000011", "head01");
        // The head passes an empty child id and sees all three channels; with no hours set on any
        // channel, a row reads 全天开放.
        MonitorActivity screen = watch(grid("YZ", ""), 3);
        assertTrue(AppDriver.texts(screen.findViewById(R.id.list)).contains("全天开放"));
        // Row 0 is the door, idx 0, which plays in SD first.
        tap(screen, 0);
        waitForDevice("plays 151000000001 channel 0 SD");

        AppDriver.click(screen, R.id.btn_height_mv);
        waitForDevice("plays 151000000001 channel 0 HD");
        AppDriver.click(screen, R.id.radioButton);
        AppDriver.click(screen, R.id.radioButton);
        AppDriver.click(screen, R.id.radioButton2);
        AppDriver.click(screen, R.id.btn_standard_mv);
        // The whole log in order. Each quality switch stops the player and starts it again, and
        // each brightness radio click logs one level.
        assertEquals(java.util.Arrays.asList("plays 151000000001 channel 0 SD", "stopped", "plays 151000000001 channel 0 HD",
                "brightness 51", "brightness 52", "brightness 51", "stopped", "plays 151000000001 channel 0 SD"), device());

        AppDriver.click(screen, R.id.btn_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        Configuration land = new Configuration(screen.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Requesting landscape does not change the configuration here, so the landscape
        // configuration is applied by hand. In landscape the toolbar and outer layout hide and the
        // control bar shows.
        controller.configurationChange(land);
        assertEquals(View.GONE, screen.findViewById(R.id.include_toolbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linear_layout_out).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_control).getVisibility());
        // Back while in full screen requests portrait again.
        screen.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        controller.pause().stop();
        // Stopping the screen also stops the player, so the last device line is stopped.
        assertEquals("stopped", device().get(device().size() - 1));
    }

    @Test
    public void aVisitorPlaysTheChannelsTheHeadOpenedForTrial() {
        // Only the yard is open for trial, with hours around now, so the visitor's list holds one
        // channel.
        yard.trialOpen = true;
        yard.openHours.add(around());
        AppDriver.newUser("13900000014", "visit04", "刘女士");
        AppDriver.login("13900000014", "visit04");
        // Built like the School the find list hands to the detail screen. The video button there
        // starts the monitor screen, and watch() opens the intent it started.
        School found = new School();
        found.name = school.name();
        found.schoolCode = school.code;
        found.star = "3";
        found.state = "1";
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), FindDetailActivity.class);
        detail.putExtra("school", found);
        AppDriver.click(AppDriver.open(FindDetailActivity.class, detail), R.id.btn_video);
        MonitorActivity screen = watch(AppDriver.nextStartedActivity(), 1);
        assertTrue(AppDriver.texts(screen).contains("试看视频"));
        assertEquals("操场", AppDriver.texts(screen.findViewById(R.id.list)).get(0));
        tap(screen, 0);
        waitForDevice("plays 151000000001 channel 1 SD");
    }

    @Test
    public void aParentWithoutThePlanAndASchoolWithNoTrialChannelAreToldSo() {
        // With video off, the parent's grid entry is refused by a toast and the login progress
        // ends hidden.
        school.video = false;
        AppDriver.login("13900000013", "parent03");
        MonitorActivity screen = AppDriver.open(MonitorActivity.class, grid("JZ", kid.id));
        AppDriver.waitUntil("the refusal", () -> "您还没有订购此项业务".equals(AppDriver.latestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.login_progress).getVisibility());

        // The qryOpenVideoInfo action asks for trial channels; no channel is flagged trialOpen in
        // this test, so the screen reports that there is no data.
        Intent trial = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class).setAction("qryOpenVideoInfo");
        AppDriver.open(MonitorActivity.class, trial.putExtra("schoolCode", school.code));
        AppDriver.waitUntil("no channels", () -> "没有查到相应的数据".equals(AppDriver.latestToast()));
    }

    @Test
    public void theSchoolBusScreenShowsItsLayout() {
        // Reuses the grid entry's extras with the class changed to the school bus screen; only the
        // layout text is checked.
        Intent bus = grid("JZ", kid.id).setClass(RuntimeEnvironment.getApplication(), SchoolBusActivity.class);
        assertTrue(AppDriver.texts(AppDriver.open(SchoolBusActivity.class, bus)).contains("校车位置"));
    }
}
