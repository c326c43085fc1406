package com.altelix.aikanbaobei.video;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.altelix.aikanbaobei.AppDriver;
import com.altelix.aikanbaobei.AppTest;
import com.altelix.aikanbaobei.R;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.va.app.ReplayActivity;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The replay screen of the video module, opened by its intent for one camera. */
public class ReplayScreenTest extends AppTest {

    @Test
    public void opensOnTheDayTimeLineAtNoonAndShowsItsHour() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class);
        intent.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo("201115201829765514", "IV", 0));
        intent.putExtra(ReplayActivity.EXTRA_SOURCE_NAME, "大厅");
        ReplayActivity replay = AppDriver.open(ReplayActivity.class, intent);
        // the base screen's query hook finds no recording for the day
        AppDriver.waitUntil("the day's query", () -> "在这个时间段没有录像".equals(AppDriver.latestToast()));

        assertEquals("大厅", replay.getTitle().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) replay.findViewById(R.id.history_video_render_time_day)).getText().toString());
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
        replay.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_set_query_date));
        assertNotNull(menu.findItem(R.id.action_rotate_screen));
    }

    @Test
    public void explainsAResultCodeWithTheWholeMessageOfTheErrorFile() {
        // in the form of res/raw/error_explain.xml: the zh-CN text of each code
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ErrorExplain>"
                + "<ErrorCode Number=\"3017\"><zh-CN>用户名或密码错误</zh-CN><en>Wrong user or password</en></ErrorCode>"
                + "<ErrorCode Number=\"-4011\"><zh-CN>音频&amp;视频通道已关闭</zh-CN><en>Channel closed</en></ErrorCode>"
                + "</ErrorExplain>";
        DisplayFilter.init(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "未知错误");
        assertEquals("用户名或密码错误 (3017)", DisplayFilter.translate(3017));
        assertEquals("音频&视频通道已关闭 (-4011)", DisplayFilter.translate(-4011));
        assertEquals("未知错误 (5)", DisplayFilter.translate(5));
    }
}
