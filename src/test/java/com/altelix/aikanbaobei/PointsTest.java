/*
 * Checks the points screen and the score-record command against records seeded on the in-process
 * server. The first test logs in, opens the points tile from the More grid, and checks the total
 * and the name. It then pages through the record list with the footer and reloads page one through
 * the fragment's refresh callback. The second test sends the contact service's score-record
 * command straight to the service and reads the list from the reply carried under the same stamp.
 */
package com.altelix.aikanbaobei;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.altelix.aikanbaobei.models.response.IntegralRecord;
import com.altelix.aikanbaobei.service.BaseService;
import com.altelix.aikanbaobei.service.ContactTeacherService;
import com.altelix.aikanbaobei.ui.activity.IntegralActivity;
import com.altelix.aikanbaobei.ui.activity.IntegralRecordsLoadActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.views.widgets.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import schoolserver.ScoreApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;

/** The points screen: the user's total and the pages of the record of points. */
public class PointsTest extends AppTest {

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has that id.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void totalAndPagedRecordComeFromTheServersRecordOfPoints() throws Exception {
        Store.User u = AppDriver.newUser("13800000001", "secret1", "张三");
        // Eleven earning records of 2 each, then one spending record of 3. With the login's 5 the
        // total is 22 - 3 + 5 = 24, spread over 13 records.
        for (int i = 0; i < 11; i++) ScoreApi.record(server.store, u.id, "发布精彩瞬间", true, 2);
        ScoreApi.record(server.store, u.id, "兑换礼品", false, 3);
        MainActivity main = AppDriver.login("13800000001", "secret1"); // the day's first login earns 5
        ((android.view.ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(3).performClick();
        AppDriver.waitUntil("the More grid", () -> main.findViewById(R.id.more_gridview) != null);
        // Waits until the stored total key is non-null before the points tile is tapped.
        AppDriver.waitUntil("the total", () -> SPUtils.getString(main, "zzcTotalScore") != null);

        IntegralActivity points = MoreTabTest.tapTile(main, "积分");
        View screen = points.getWindow().getDecorView();
        // On this screen the view with id tv_birthday is the one that shows the total.
        AppDriver.waitUntil("name and total", () -> "24".equals(text(screen, R.id.tv_birthday)));
        assertEquals("张三", text(screen, R.id.et_name));

        AppDriver.clickMenu(points, R.id.main_toolbar_record);
        IntegralRecordsLoadActivity records = AppDriver.openNext();
        XListView list = (XListView) records.findViewById(R.id.myList);
        // The ListView wraps its rows in a HeaderViewListAdapter, so the inner adapter is
        // unwrapped to count only record rows, not the header and footer.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("page 1", () -> rows.getCount() == 10);
        View first = rows.getView(0, null, list);
        // Newest first: the login made today heads the list, ahead of all seeded records.
        assertEquals("每日登录", text(first, R.id.text_name));
        assertEquals("+5", text(first, R.id.text_score));
        assertEquals("-3", text(rows.getView(1, null, list), R.id.text_score));

        // The footer is the last item of the outer adapter, so clicking it asks for the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // the footer: more
        // Thirteen records give page one 10 rows and page two the last 3. The inner count falls to
        // 3, so the adapter holds one page at a time.
        AppDriver.waitUntil("page 2", () -> rows.getCount() == 3);
        // The oldest record is the last of the eleven 2-point records.
        assertEquals("发布精彩瞬间", ((IntegralRecord) rows.getItem(2)).getName());
        ((XListView.IXListViewListener) records.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        AppDriver.waitUntil("page 1 again", () -> rows.getCount() == 10);
    }

    @Test
    public void theScoreRecordCommandOfTheContactServiceReadsTheLoggedInUsersRecord() {
        Store.User u = AppDriver.newUser("13800000001", "secret1", "张三");
        ScoreApi.record(server.store, u.id, "兑换礼品", false, 3);
        AppDriver.login("13800000001", "secret1");
        // The stamp pairs this command with the receiver below, so only the reply to this command
        // reaches the test.
        long stamp = BaseService.newStamp();
        List<HashMap> answers = new ArrayList<HashMap>();
        // The receiver is registered before the command is sent, so an early reply is not missed.
        BaseService.registerReturn(RuntimeEnvironment.getApplication(), new BaseService.ReturnReceiver(stamp) {
            @Override
            protected void onReturn(String cmdId, HashMap rtnExtra) {
                answers.add(rtnExtra);
            }
        });
        BaseService.sendCommand(RuntimeEnvironment.getApplication(), ContactTeacherService.class,
                ContactTeacherService.SCORE_RECORD, new HashMap(), stamp);
        AppDriver.waitUntil("the record", () -> !answers.isEmpty());
        // The reply puts the record list under "allScoreRecord". The login's record comes before
        // the seeded spending record.
        List<IntegralRecord> record = (List<IntegralRecord>) answers.get(0).get("allScoreRecord");
        assertEquals(Arrays.asList("每日登录", "兑换礼品"), Arrays.asList(record.get(0).getName(), record.get(1).getName()));
    }
}
