/*
 * Covers the school notice and campus moment screens for heads, teachers and parents. A fixture
 * builds one school with two classes, a head and a parent in each class. Helpers open list screens
 * with the same extras the school grid uses, and answer the gallery with a real PNG file. They
 * also seed posts straight into the server store and pull a list down with synthetic touch events.
 * Tests switch users by logging in again and reopening a list, which checks who sees, likes and
 * deletes which post.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.ui.activity.SchoolMomentActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolMomentAddActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolMomentDetailActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolNoticeAddChoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import schoolserver.NoticeApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** School notices and campus moments (issue 6), from the screens the My school grid opens. */
public class SchoolNoticeMomentTest extends AppTest {

    Store.School school;
    /**
     * Two classes, so a post aimed at one class can be checked as hidden from the other class's
     * parent.
     */
    Store.SchoolClass classA, classB;
    Store.User head;

    /** A school with two classes, its head, and a parent in each class. */
    @Before
    public void fixture() {
        school = server.store.addSchool("阳光幼儿园");
        classA = server.store.addClass(school.code, "大一班");
        classB = server.store.addClass(school.code, "大二班");
        head = AppDriver.newUser("13606000001", "secret1", "园长");
        server.store.addMember(head.id, school.code, "YZ");
        // Each parent member has its class id set on the returned membership record.
        server.store.addMember(AppDriver.newUser("13606000002", "secret2", "甲家长").id, school.code, "JZ").classId = classA.id;
        server.store.addMember(AppDriver.newUser("13606000003", "secret3", "乙家长").id, school.code, "JZ").classId = classB.id;
    }

    /** The extras MyYuanIndexFragment gives a grid entry's screen (a head has no class). */
    Intent entry(Class<? extends Activity> screen, String role, String classId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("schoolCode", school.code);
        i.putExtra("role", role);
        i.putExtra("menuRole", role);
        // A null classId is passed for the head, who belongs to no class.
        i.putExtra("sName", school.name());
        i.putExtra("classId", classId);
        return i;
    }

    /** Opens a list screen and waits for its first page. */
    <T extends Activity> T openList(Class<T> screen, String role, String classId) {
        final T list = AppDriver.open(screen, entry(screen, role, classId));
        // The pull header's time text is filled when a page has loaded. An empty text means the
        // first page has not arrived yet.
        AppDriver.waitUntil("the first page", () -> ((TextView) list.findViewById(R.id.xlistview_header_time)).length() > 0);
        return list;
    }

    static Intent next() {
        // A one-element array, because the lambda cannot assign a local variable. It keeps the
        // first non-null Intent the poll finds.
        final Intent[] next = new Intent[1];
        AppDriver.waitUntil("an activity to be started", () -> (next[0] = AppDriver.nextStartedActivity()) != null);
        return next[0];
    }

    /** Taps "add picture" and answers the gallery as the system would, with a picture file. */
    static void pick(Activity form, int color) throws IOException {
        AppDriver.click(form, R.id.btn_add_picture);
        Intent gallery = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A 64 by 48 bitmap filled with one color and written as a PNG. The color is in the file
        // name, so each pick in one test has its own file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the ACTION_PICK request the way a gallery does, with the picture's file URI as
        // the result data.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A notice stored as if sent by the user to the roles ("1" teachers, "2" parents) of a class. */
    NoticeApi.Post notice(Store.User by, String title, String roleType, Store.SchoolClass to) {
        // The first constructor argument is false for notices. The moment test builds its posts
        // with true.
        NoticeApi.Post p = new NoticeApi.Post(false, school.code, by.id);
        p.title = title;
        p.roleTypes.add(roleType);
        p.classIds.add(to.id);
        server.store.area(NoticeApi.Data.class).posts.add(p);
        return p;
    }

    static int rows(Activity list) {
        // Counts only the post rows, without the pull header and footer views the list wraps
        // around them.
        return ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.list_main)).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Pulls the list down from its top as a finger does, far enough to refresh it. */
    static void pullDown(Activity activity) {
        View list = activity.findViewById(R.id.list_main);
        long t = SystemClock.uptimeMillis();
        // The touch starts at y 100 and moves in 50-pixel steps from 150 to 1100, with event times
        // going up by the same amounts. That drag of 1000 pixels is far enough to trigger a
        // refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 1100; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 100, 1100, 0));
    }

    @Test
    public void headPublishesNoticeWithTwoPicturesToOneClassParents() throws IOException {
        AppDriver.login("13606000001", "secret1");
        SchoolNoticeActivity list = openList(SchoolNoticeActivity.class, "YZ", null);
        AppDriver.clickMenu(list, R.id.main_toolbar_add);
        SchoolMomentAddActivity form = AppDriver.openNext();
        AppDriver.type(form, R.id.edt_title, "放假通知");
        AppDriver.type(form, R.id.edt_content, "周五放假一天");
        pick(form, Color.RED);
        pick(form, Color.BLUE);
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        // Committing the form does not publish yet. It opens the audience choice screen and
        // finishes the form.
        SchoolNoticeAddChoiceActivity choice = AppDriver.openNext();
        assertTrue(form.isFinishing());
        // The choice screen lists the school's two classes.
        AppDriver.waitUntil("the classes", () -> ((ListView) choice.findViewById(R.id.list)).getCount() == 2);
        // Picks the parent audience before the class is chosen.
        AppDriver.click(choice, R.id.ll_parent);
        ListView classes = choice.findViewById(R.id.list);
        for (int i = 0; i < classes.getChildCount(); i++) {
            if (AppDriver.texts(classes.getChildAt(i)).contains(classA.name)) {
                // Only class A's row is clicked, so only class A's parents should get the notice.
                classes.performItemClick(classes.getChildAt(i), i, i);
            }
        }
        AppDriver.clickMenu(choice, R.id.main_toolbar_commit);
        AppDriver.waitUntil("published", choice::isFinishing);
        assertTrue(AppDriver.texts(list).contains("放假通知"));

        AppDriver.login("13606000002", "secret2");
        SchoolNoticeActivity parentA = openList(SchoolNoticeActivity.class, "JZ", classA.id);
        assertTrue(AppDriver.texts(parentA).contains("周五放假一天"));
        AppDriver.click(parentA, R.id.ll_top);
        SchoolMomentDetailActivity detail = AppDriver.openNext();
        // The detail screen lists the two picked pictures.
        assertEquals(2, ((ListView) detail.findViewById(R.id.listview)).getCount());

        AppDriver.login("13606000003", "secret3");
        SchoolNoticeActivity parentB = openList(SchoolNoticeActivity.class, "JZ", classB.id);
        // The parent of class B does not see the notice sent to class A.
        assertFalse(AppDriver.texts(parentB).contains("放假通知"));
    }

    @Test
    public void theFormRefusesAnEmptyTitle() throws IOException {
        AppDriver.login("13606000001", "secret1");
        SchoolNoticeActivity list = openList(SchoolNoticeActivity.class, "YZ", null);
        AppDriver.clickMenu(list, R.id.main_toolbar_add);
        SchoolMomentAddActivity form = AppDriver.openNext();
        // A title of spaces only counts as empty and is refused.
        AppDriver.type(form, R.id.edt_title, "  ");
        pick(form, Color.GREEN);
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        assertEquals("请输入标题", AppDriver.latestToast());
        assertFalse(form.isFinishing());
        // No activity is started, so the choice screen is not reached.
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void aMomentIsPublishedLikedOnceAndDeleted() throws IOException {
        AppDriver.login("13606000001", "secret1");
        SchoolMomentActivity list = openList(SchoolMomentActivity.class, "YZ", null);
        AppDriver.clickMenu(list, R.id.main_toolbar_add);
        Intent add = next();
        SchoolMomentAddActivity form = AppDriver.open(SchoolMomentAddActivity.class, add);
        AppDriver.type(form, R.id.edt_title, "运动会");
        AppDriver.type(form, R.id.edt_content, "全园运动会");
        pick(form, Color.YELLOW);
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("published", form::isFinishing);
        // The add screen's result is passed back to the moment list so it reloads with the new
        // post.
        shadowOf(list).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppDriver.settle();
        assertTrue(AppDriver.texts(list).contains("运动会"));

        AppDriver.click(list, R.id.rl_zan);
        AppDriver.waitUntil("liked", () -> "1".equals(((TextView) list.findViewById(R.id.tv_zan)).getText().toString()));
        // After liking, the like control stops taking clicks.
        assertFalse(list.findViewById(R.id.rl_zan).isClickable());

        // Another member likes it too: the server counts each user once.
        AppDriver.login("13606000002", "secret2");
        SchoolMomentActivity parent = openList(SchoolMomentActivity.class, "JZ", classA.id);
        // The parent sees the head's like already counted.
        assertEquals("1", ((TextView) parent.findViewById(R.id.tv_zan)).getText().toString());
        AppDriver.click(parent, R.id.rl_zan);
        AppDriver.waitUntil("liked", () -> "2".equals(((TextView) parent.findViewById(R.id.tv_zan)).getText().toString()));

        AppDriver.login("13606000001", "secret1");
        SchoolMomentActivity again = openList(SchoolMomentActivity.class, "YZ", null);
        assertEquals("2", ((TextView) again.findViewById(R.id.tv_zan)).getText().toString());
        // The count is 2, and the head's like control stays disabled, so the head's earlier like
        // is remembered across logins.
        assertFalse(again.findViewById(R.id.rl_zan).isClickable());
        AppDriver.click(again, R.id.tv_delete);
        // The delete asks for confirmation first. Only the OK button removes the post.
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.waitUntil("deleted", () -> !AppDriver.texts(again).contains("运动会"));
        // A freshly opened list also lacks the post, so it was removed on the server and not just
        // from the screen.
        assertFalse(AppDriver.texts(openList(SchoolMomentActivity.class, "YZ", null)).contains("运动会"));
    }

    @Test
    public void noticesArePagedFromTheFirstPagesTimeForTheParentsClass() throws InterruptedException {
        // Twelve parent notices for class A. Together with the class B notice and the teacher-only
        // class A notice below, this gives exactly 12 visible to class A's parent.
        for (int i = 1; i <= 12; i++) {
            notice(head, "甲班通知" + i, "2", classA);
        }
        notice(head, "乙班通知", "2", classB);
        notice(head, "甲班老师通知", "1", classA);
        AppDriver.login("13606000002", "secret2");
        final SchoolNoticeActivity list = openList(SchoolNoticeActivity.class, "JZ", classA.id);
        // The first page holds 10 rows.
        assertEquals(10, rows(list));
        // A parent who did not write the notice gets no delete control.
        assertEquals(View.GONE, list.findViewById(R.id.tv_delete).getVisibility());

        // The short sleep makes the new notice's time later than the first page's load time.
        Thread.sleep(5);
        notice(head, "新通知", "2", classA);
        ((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
        // Page two adds the remaining 2 older notices, making 10 + 2 = 12 rows.
        AppDriver.waitUntil("the second page", () -> rows(list) == 12);
        AppDriver.settle();
        assertEquals(12, rows(list));
        // Paging stays anchored to the first page's time, so the notice added after it is not
        // pulled into page two.
        assertFalse(AppDriver.texts(list).contains("新通知"));

        pullDown(list); // the first page again, from now
        AppDriver.waitUntil("the new notice", () -> AppDriver.texts(list).contains("新通知"));
        // Reloading from now lists the new notice among the first 10 rows, dropping back from 12.
        assertEquals(10, rows(list));
    }

    @Test
    public void pullingDownTheMomentsShowsOnePublishedSince() throws InterruptedException {
        NoticeApi.Post sports = new NoticeApi.Post(true, school.code, head.id);
        sports.title = "运动会";
        server.store.area(NoticeApi.Data.class).posts.add(sports);
        AppDriver.login("13606000002", "secret2");
        SchoolMomentActivity list = openList(SchoolMomentActivity.class, "JZ", classA.id);
        // The sleep keeps the second moment's time strictly after the list's load time.
        Thread.sleep(5);
        NoticeApi.Post party = new NoticeApi.Post(true, school.code, head.id);
        party.title = "六一联欢";
        server.store.area(NoticeApi.Data.class).posts.add(party);

        pullDown(list);
        AppDriver.waitUntil("the new moment", () -> AppDriver.texts(list).contains("六一联欢"));
        // Both moments are listed after the pull: the one from the first load and the new one.
        assertEquals(2, rows(list));
    }

    @Test
    public void onlyTheHeadOrTheAuthorMayDeleteANotice() {
        Store.User teacher = AppDriver.newUser("13606000004", "secret4", "老师");
        server.store.addMember(teacher.id, school.code, "JS").classId = classA.id;
        // A second teacher in the same class is added, to check that sharing a class does not
        // allow deleting.
        server.store.addMember(AppDriver.newUser("13606000005", "secret5", "另一位老师").id, school.code, "JS").classId = classA.id;
        // Role type "1" sends it to teachers, so both teachers can see it.
        notice(teacher, "教研会", "1", classA);

        AppDriver.login("13606000005", "secret5");
        SchoolNoticeActivity other = openList(SchoolNoticeActivity.class, "JS", classA.id);
        assertTrue(AppDriver.texts(other).contains("教研会"));
        // The other teacher sees the notice without a delete control.
        assertEquals(View.GONE, other.findViewById(R.id.tv_delete).getVisibility());

        AppDriver.login("13606000004", "secret4");
        SchoolNoticeActivity author = openList(SchoolNoticeActivity.class, "JS", classA.id);
        AppDriver.click(author, R.id.tv_delete);
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.waitUntil("deleted", () -> rows(author) == 0);
        // The author's delete removes the post from the store, not just from the list.
        assertTrue(server.store.area(NoticeApi.Data.class).posts.isEmpty());
    }
}
