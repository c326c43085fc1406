/*
 * Tests the detail screen of a school found by search: what it shows, the apply dialog's parent
 * and teacher choices, and the video, introduction and call buttons. It also checks the notices
 * screen, where the applicant sees how each application ended. Each test seeds users, families,
 * children and schools straight into the test server's store, logs in through AppDriver, and
 * builds by hand the School model that FindDetailActivity receives. When one user applies, the
 * test logs in as another to act on the other side.
 */
package com.altelix.aikanbaobei;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.activity.FindDetailActivity;
import com.altelix.aikanbaobei.ui.activity.FindYuanNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.MonitorActivity;
import com.altelix.aikanbaobei.ui.activity.NoticeManageActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolIntroduceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A found school: its detail screen, applying to it, and the notices of the applications sent. */
public class FindDetailTest extends AppTest {

    Store.User parent;
    Store.School sunshine;

    /** A parent with two children in a family, logged in, and a school with stars found near by. */
    private void parentAndSchool() {
        // The parent logs in last, so the screens opened next run as the parent.
        parent = AppDriver.newUser("13800000020", "secret1", "王芳");
        Store.Family family = server.store.addFamily("王家", parent.id);
        family.members.put(parent.id, "妈妈");
        server.store.addChild(family.id, "小明");
        server.store.addChild(family.id, "Tom Lee, Jr"); // spaces and a comma in the name
        sunshine = FindSchoolTest.school(server.store, "向日葵幼儿园", 0.0027, "0", "3");
        sunshine.info.put("SCHOOLTEL", "02412345678");
        AppDriver.login("13800000020", "secret1");
    }

    /** The detail screen as the list opens it (School keys as the search answers them). */
    private FindDetailActivity openDetail(Store.School s, String stateF) {
        // Fills only the fields the detail screen reads, from the same info keys. stateF becomes
        // the school's state, and that state decides whether video is offered.
        School school = new School();
        school.name = s.name();
        school.schoolCode = s.code;
        school.schoolPhone = s.info.get("SCHOOLTEL");
        school.star = s.info.get("STARLEVEL");
        school.state = stateF;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindDetailActivity.class);
        intent.putExtra("school", school);
        return AppDriver.open(FindDetailActivity.class, intent);
    }

    /** Taps apply, then the parent's or the teacher's side of the dialog. */
    private void apply(FindDetailActivity detail, int side) {
        AppDriver.click(detail, R.id.btn_apply);
        // side is the id of the parent row or the teacher row inside the apply dialog.
        AppDriver.dialog().findViewById(side).performClick();
    }

    private FindYuanNoticeActivity notices(int rows) {
        FindYuanNoticeActivity screen = AppDriver.open(FindYuanNoticeActivity.class);
        // Waits on the adapter count rather than on laid-out rows, so the screen must have loaded
        // exactly rows notices.
        AppDriver.waitUntil(rows + " notices", () -> ((ListView) screen.findViewById(R.id.list)).getCount() == rows);
        AppDriver.settle();
        return screen;
    }

    private static int drawableOf(ImageView view) {
        // Returns the resource id the image's drawable was built from, so the result icon can be
        // compared with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void parentEnrolsAChildAndSeesTheHeadAgreeInTheNotices() {
        parentAndSchool();
        FindDetailActivity detail = openDetail(sunshine, "0");
        assertTrue(AppDriver.texts(detail).contains("向日葵幼儿园"));
        apply(detail, R.id.layout_popup_baby);
        AppDriver.waitUntil("the children to choose from", () -> AppDriver.dialog() instanceof AlertDialog
                && ((AlertDialog) AppDriver.dialog()).getListView() != null);
        AlertDialog choose = (AlertDialog) AppDriver.dialog();
        // The children are listed in the order they were added, and the name with a comma stays a
        // single item.
        assertEquals("小明", choose.getListView().getItemAtPosition(0));
        assertEquals("Tom Lee, Jr", choose.getListView().getItemAtPosition(1));
        shadowOf(choose).clickOnItem(0);
        AppDriver.waitUntil("the answer", () -> "申请已提交，请等待园长审核".equals(AppDriver.latestToast()));

        // the school's head agrees on the join-requests screen (its classes screen's notice menu opens it)
        Store.User head = AppDriver.newUser("13800000029", "secret1", "赵园长");
        // The head is made a member of the school before logging in, so the requests screen for
        // its code lists the child's application.
        server.store.addMember(head.id, sunshine.code, "YZ");
        AppDriver.login("13800000029", "secret1");
        Intent requests = new Intent(RuntimeEnvironment.getApplication(), NoticeManageActivity.class).putExtra("sCode", sunshine.code);
        NoticeManageActivity headScreen = AppDriver.open(NoticeManageActivity.class, requests);
        ListView rows = (ListView) headScreen.findViewById(R.id.list);
        AppDriver.waitUntil("the request", () -> rows.getChildCount() == 1);
        assertTrue(AppDriver.texts(rows).contains("小明申请加入幼儿园"));
        rows.getChildAt(0).findViewById(R.id.tv_agree).performClick();
        // Agreeing shows the result icon in the row.
        AppDriver.waitUntil("agreed", () -> rows.getChildAt(0).findViewById(R.id.iv_result).getVisibility() == android.view.View.VISIBLE);

        AppDriver.login("13800000020", "secret1");
        // Back as the parent, the single notice shows the approval icon.
        FindYuanNoticeActivity screen = notices(1);
        assertTrue(AppDriver.texts(screen).contains("小明申请加入  向日葵幼儿园"));
        assertEquals(R.drawable.search_tip_ok, drawableOf((ImageView) screen.findViewById(R.id.iv_result)));
    }

    @Test
    public void aTeacherAppliesOnceAndAParentWithoutChildrenIsToldWhy() {
        AppDriver.newUser("13800000021", "secret1", "李老师");
        Store.School s = FindSchoolTest.school(server.store, "彩虹培训班", 0.0135, "1", "0");
        AppDriver.login("13800000021", "secret1");
        FindDetailActivity detail = openDetail(s, "0");
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.star).getVisibility()); // no stars

        apply(detail, R.id.layout_popup_teacher);
        AppDriver.waitUntil("the answer", () -> "申请已提交，请等待园长审核".equals(AppDriver.latestToast()));
        // A second teacher application to the same school is refused.
        apply(detail, R.id.layout_popup_teacher);
        AppDriver.waitUntil("the refusal", () -> "已提交过申请，请等待园长审核".equals(AppDriver.latestToast()));
        // With no children, the baby side only shows a toast and opens no dialog.
        apply(detail, R.id.layout_popup_baby);
        AppDriver.waitUntil("no child", () -> AppDriver.latestToast().startsWith("没有可以入园的宝宝"));
        assertNull(AppDriver.dialog());

        FindYuanNoticeActivity screen = notices(1);
        assertTrue(AppDriver.texts(screen).contains("李老师申请加入  彩虹培训班"));
        // The teacher's application is still waiting, so its notice shows the review icon.
        assertEquals(R.drawable.search_tip_shenhe, drawableOf((ImageView) screen.findViewById(R.id.iv_result)));
    }

    @Test
    public void videoOnlyForAnOpenSchoolAndTheOtherButtons() {
        parentAndSchool();
        FindDetailActivity closed = openDetail(sunshine, "0");
        RatingBar stars = closed.findViewById(R.id.star); // level 3, as the create form's 五星级 sends it
        assertEquals(5, stars.getNumStars());
        assertEquals(5f, stars.getRating(), 0f);
        AppDriver.click(closed, R.id.btn_video);
        // With state 0, the video button only shows a toast and starts no screen.
        assertEquals("尚未绑定视频设备", AppDriver.latestToast());
        assertNull(AppDriver.nextStartedActivity());

        FindDetailActivity open = openDetail(sunshine, "1");
        AppDriver.click(open, R.id.btn_video);
        Intent video = AppDriver.nextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), video.getComponent().getClassName());
        // With state 1, the video button starts the monitor screen with this action and the
        // school's code.
        assertEquals("qryOpenVideoInfo", video.getAction());
        assertEquals(sunshine.code, video.getStringExtra("schoolCode"));

        AppDriver.click(open, R.id.btn_description);
        Intent intro = AppDriver.nextStartedActivity();
        assertEquals(SchoolIntroduceActivity.class.getName(), intro.getComponent().getClassName());
        AppDriver.click(open, R.id.btn_contact);
        // The contact button dials the school's phone as a tel URI.
        assertEquals("tel:02412345678", AppDriver.nextStartedActivity().getDataString());
    }
}
