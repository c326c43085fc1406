/*
 * Drives the More tab as a logged-in user. Helpers open the tab, tap a tile by its title and open
 * whatever activity that starts, and read toggle state and the server's push settings. The
 * settings tests go from a tile to the settings hub, then on to log out, About, or the alarm
 * screen. The alarm screen's toggles load from the server's set of disabled push kinds and are
 * written back each time that screen stops.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.ui.activity.IntegralActivity;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.SettingAboutUsActivity;
import com.altelix.aikanbaobei.ui.activity.SettingActivity;
import com.altelix.aikanbaobei.ui.activity.SettingAlarmActivity;
import com.altelix.aikanbaobei.util.SharePreferenceUtil;
import com.altelix.aikanbaobei.views.widgets.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TreeSet;

import schoolserver.SettingApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The More tab (tab 3 of the main screen): its tiles, and the settings hub's log out, About and push switches. */
public class MoreTabTest extends AppTest {

    /** Logs in as a new user and opens the More tab. */
    static MainActivity openMore(String mobile, String password, String name) {
        // Child 3 of the bottom menu is More; the wait covers the grid appearing after the click.
        AppDriver.newUser(mobile, password, name);
        MainActivity main = AppDriver.login(mobile, password);
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(3).performClick();
        AppDriver.waitUntil("the More grid", () -> main.findViewById(R.id.more_gridview) != null);
        return main;
    }

    /** Taps the tile with this title; the activity it starts, opened, or null when it starts none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tapTile(MainActivity main, String title) throws Exception {
        // Tiles are built through the adapter with no recycled view rather than read from the
        // screen, so each tile is checked whether or not the grid has laid it out; the first tile
        // whose title matches is used.
        GridView grid = (GridView) main.findViewById(R.id.more_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) tile.findViewById(R.id.text_title)).getText().toString())) {
                // The click goes to the tile's image. A tile that starts nothing gives a null
                // intent, which the method returns as null.
                tile.findViewById(R.id.image).performClick();
                Intent next = AppDriver.nextStartedActivity();
                // The started class is loaded by name and cast unchecked to the caller's T; a
                // wrong T fails with ClassCastException where the result is assigned.
                return next == null ? null : AppDriver.open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
            }
        }
        // Reached only when no tile carries the title.
        throw new AssertionError("no tile " + title);
    }

    static SettingActivity openSettings(String mobile, String password, String name) throws Exception {
        // The 个人设置 tile opens SettingActivity, as the first test asserts.
        return tapTile(openMore(mobile, password, name), "个人设置");
    }

    static boolean isOn(ToggleButton button) throws Exception {
        // Reads the widget's private toggleOn field by reflection; if that field is renamed, this
        // helper throws NoSuchFieldException.
        Field f = ToggleButton.class.getDeclaredField("toggleOn");
        f.setAccessible(true);
        return f.getBoolean(button);
    }

    static String disabledOnServer(Store.User u) {
        // Returns null when the server has no entry for the user, and an empty string when it
        // holds an empty set; the TreeSet keeps kinds sorted, so {2,1} reads 1,2.
        TreeSet<String> kinds = AppDriver.server().store.area(SettingApi.Data.class).doNotPush.get(u.id);
        return kinds == null ? null : String.join(",", kinds);
    }

    @Test
    public void tilesOpenSettingsAndPointsAndGreyTilesDoNothing() throws Exception {
        MainActivity main = openMore("13800000001", "secret1", "张三");
        GridView grid = (GridView) main.findViewById(R.id.more_gridview);
        // Eight tiles in all; 舞蹈 starts nothing, so tapTile returns null for it.
        assertEquals(8, grid.getAdapter().getCount());
        assertTrue(tapTile(main, "个人设置") instanceof SettingActivity);
        assertTrue(tapTile(main, "积分") instanceof IntegralActivity);
        assertNull(tapTile(main, "舞蹈"));
    }

    @Test
    public void logOutClearsTheUserClosesAllAndTheServerRecordsIt() throws Exception {
        SettingActivity settings = openSettings("13800000001", "secret1", "张三");
        // Logging out starts the login screen and finishes settings. The server then logs a line
        // starting with the mobile, and the stored user id reads as an empty string.
        AppDriver.click(settings, R.id.ll_setting_logout);
        assertTrue(AppDriver.openNext() instanceof LoginActivity);
        assertTrue(settings.isFinishing());
        AppDriver.waitUntil("the log-out log", () -> server.log().stream().anyMatch(l -> l.startsWith("logout 13800000001 ")));
        assertEquals("", UserManager.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        SettingActivity settings = openSettings("13800000001", "secret1", "张三");
        AppDriver.click(settings, R.id.ll_about_us);
        SettingAboutUsActivity about = AppDriver.openNext();
        // 1.0 is the version name the app reports; the label's exact text is matched.
        assertEquals("当前版本：1.0", ((TextView) about.findViewById(R.id.v_now)).getText().toString());
    }

    @Test
    public void pushSwitchesLoadFromTheServerAndSaveBackEachTimeTheScreenIsLeft() throws Exception {
        Store.User u = AppDriver.newUser("13800000002", "secret1", "李四");
        // Kind 2 is disabled on the server before login, so the settings hub has to fetch it; the
        // wait checks that the preference stored under key 2 turns false.
        server.store.area(SettingApi.Data.class).doNotPush.put(u.id, new TreeSet<String>(Arrays.asList("2")));
        MainActivity main = AppDriver.login("13800000002", "secret1");
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(3).performClick();
        AppDriver.waitUntil("the More grid", () -> main.findViewById(R.id.more_gridview) != null);
        SettingActivity settings = tapTile(main, "个人设置");
        SharePreferenceUtil sp = new SharePreferenceUtil(RuntimeEnvironment.getApplication());
        AppDriver.waitUntil("the disabled kinds", () -> !sp.loadBooleanSharedPreference("2"));

        AppDriver.click(settings, R.id.ll_setting_alarm);
        ActivityController<SettingAlarmActivity> alarm =
                Robolectric.buildActivity(SettingAlarmActivity.class, AppDriver.nextStartedActivity()).setup();
        ToggleButton jcsj = (ToggleButton) alarm.get().findViewById(R.id.tglBtn_jcsj);
        ToggleButton xytz = (ToggleButton) alarm.get().findViewById(R.id.tglBtn_xytz);
        // Loaded state: jcsj on, xytz off (kind 2), xyfc on.
        assertTrue(isOn(jcsj));
        assertFalse(isOn(xytz));
        assertTrue(isOn((ToggleButton) alarm.get().findViewById(R.id.tglBtn_xyfc)));

        jcsj.performClick();
        xytz.performClick();
        alarm.pause().stop();
        // Turning jcsj off and xytz on leaves only kind 1 disabled, so the server's set goes from
        // {2} to {1}, sent when the screen stops.
        AppDriver.waitUntil("kinds 1 off", () -> "1".equals(disabledOnServer(u)));

        // back on the same screen: turning 精彩时间 on again must reach the server too
        alarm.restart().resume();
        // On the same restarted instance, switching jcsj back on and stopping again saves an empty
        // set, which disabledOnServer reads as an empty string rather than null.
        jcsj.performClick();
        alarm.pause().stop();
        AppDriver.waitUntil("no kind off", () -> "".equals(disabledOnServer(u)));
    }
}
