/*
 * Robolectric tests of the school "wonderful moment" feed, run against the in-process `server`
 * store. Each test first seeds data: `school()` creates a school, a class, a head and a parent,
 * and `post` writes posts straight into the store's data area. The test then logs in through
 * AppDriver, opens the feed with `openFeed` and acts on rows that `row` finds by their content
 * text. Assertions read both the screen texts and the store's post objects, so each check waits
 * with `waitText` or `AppDriver.waitUntil` until the request has reached `server`. The last test
 * exercises StringUtil directly, swapping the default time zone and restoring it afterwards.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.ui.activity.BigImageActivity;
import com.altelix.aikanbaobei.ui.activity.WonderfulMomentActivity;
import com.altelix.aikanbaobei.ui.activity.WonderfulMomentAddActivity;
import com.altelix.aikanbaobei.util.StringUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import schoolserver.Store;
import schoolserver.WonderfulMomentApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that the whole feed is laid out. */
@Config(qualifiers = "h2000dp")
public class WonderfulMomentTest extends AppTest {

    /**
     * Set by school() and read by post() and the tests; they stay null until school() runs, so
     * post() must come after it.
     */
    Store.School school;
    Store.User head;
    Store.User parent;

    /** A school with its head and a parent of a child in a class. */
    void school() {
        school = server.store.addSchool("阳光幼儿园");
        Store.SchoolClass cls = server.store.addClass(school.code, "大一班");
        // The head joins with role "YZ" and the parent with "JZ", the same codes the tests later
        // pass to openFeed; only the parent's membership is tied to the class.
        head = AppDriver.newUser("13800000010", "secret1", "王园长");
        server.store.addMember(head.id, school.code, "YZ");
        parent = AppDriver.newUser("13800000011", "secret1", "张妈妈");
        server.store.addMember(parent.id, school.code, "JZ").classId = cls.id;
    }

    /**
     * Appends a post directly to the store, bypassing the app, and returns the stored object so a
     * test can add comments before opening the feed or inspect its comments and likers afterwards.
     * time is in epoch milliseconds; the tests give older times to posts they expect lower in the
     * feed.
     */
    WonderfulMomentApi.Post post(Store.User writer, String content, String fileIds, int f, long time) {
        WonderfulMomentApi.Post p = new WonderfulMomentApi.Post();
        p.schoolCode = school.code;
        p.creatorId = writer.id;
        p.content = content;
        p.fileIds = fileIds;
        p.f = f;
        p.time = time;
        server.store.area(WonderfulMomentApi.Data.class).posts.add(p);
        return p;
    }

    /** The feed as the school grid opens it (MyYuanIndexFragment's extras). */
    static WonderfulMomentActivity openFeed(Store.School school, String role) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WonderfulMomentActivity.class);
        intent.putExtra("schoolCode", school.code);
        intent.putExtra("role", role);
        // The same role is passed under both extra keys.
        intent.putExtra("menuRole", role);
        intent.putExtra("sName", school.name());
        return AppDriver.open(WonderfulMomentActivity.class, intent);
    }

    /**
     * Scans only the list's current child views, so it finds only rows that are laid out, which is
     * why the class asks for a tall screen. The match is on the exact text of tv_content, and a
     * miss fails with every text on screen to help diagnosis.
     */
    static View row(Activity activity, String content) {
        ListView list = (ListView) activity.findViewById(R.id.list_main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_content);
            if (tv != null && content.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + content + " in " + AppDriver.texts(activity));
    }

    static void waitText(Activity activity, String text) {
        // List.contains on the collected texts means some single view must show exactly this text,
        // not merely contain it.
        AppDriver.waitUntil(text, () -> AppDriver.texts(activity).contains(text));
    }

    /**
     * Whether this sends a comment on the post or a reply depends on which click opened the input
     * box beforehand.
     */
    void send(Activity feed, String text) {
        AppDriver.type(feed, R.id.et_reback, text);
        AppDriver.click(feed, R.id.btn_reback);
    }

    @Test
    public void parentSeesPostsCommentsAndRepliesAndOpensAPicture() {
        school();
        String a = server.store.putFile(new byte[]{1}, "image/png", "a.png", "a.png");
        String b = server.store.putFile(new byte[]{2}, "image/png", "b.png", "b.png");
        // The head's post is one minute old and the parent's two minutes old, so the head's post
        // is expected first, as checked below. The seeded comment has empty target fields, which
        // makes it a plain comment rendered as "name:content".
        long now = System.currentTimeMillis();
        WonderfulMomentApi.Post trip = post(head, "春游", a + "," + b, 0, now - 60000);
        WonderfulMomentApi.Comment c = new WonderfulMomentApi.Comment();
        c.creatorId = head.id;
        c.content = "欢迎留言";
        c.targetId = "";
        c.targetName = "";
        trip.comments.add(c);
        post(parent, "宝宝今天很开心", "", 0, now - 120000);

        AppDriver.login("13800000011", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "JZ");
        waitText(feed, "宝宝今天很开心");
        List<String> texts = AppDriver.texts(feed);
        assertTrue(texts.indexOf("春游") < texts.indexOf("宝宝今天很开心"));
        assertTrue(texts.contains("王园长:欢迎留言"));

        // a comment on the post
        row(feed, "春游").findViewById(R.id.rl_ping).performClick();
        send(feed, "真好看");
        waitText(feed, "张妈妈:真好看");

        // a reply to the head's comment
        ListView comments = (ListView) row(feed, "春游").findViewById(R.id.list_comment);
        // Clicking the first comment row turns the box into a reply to that comment's author, and
        // the hint shows the target's name.
        comments.performItemClick(comments.getChildAt(0), 0, 0);
        assertEquals("回复王园长:", ((TextView) feed.findViewById(R.id.et_reback)).getHint().toString());
        send(feed, "谢谢园长");
        waitText(feed, "张妈妈回复王园长:谢谢园长");
        // Three comments: the seeded one, the parent's comment and her reply; the reply is third
        // and targets the head's id.
        assertEquals(3, trip.comments.size());
        assertEquals(head.id, trip.comments.get(2).targetId);

        // an empty comment is refused before it is sent
        row(feed, "春游").findViewById(R.id.rl_ping).performClick();
        // Whitespace alone counts as empty. After settling, the store still holds three comments,
        // so nothing was sent.
        send(feed, "  ");
        assertEquals("不能发送空消息", AppDriver.latestToast());
        AppDriver.settle();
        assertEquals(3, trip.comments.size());

        // like
        row(feed, "春游").findViewById(R.id.rl_zan).performClick();
        // The row is looked up again on every poll because the list may rebuild its row views
        // after the like is answered.
        AppDriver.waitUntil("liked", () -> "1".equals(((TextView) row(feed, "春游").findViewById(R.id.tv_zan)).getText().toString()));
        assertTrue(trip.likers.contains(parent.id));

        // a picture opens the big picture pager at that picture
        android.widget.GridView pictures = (android.widget.GridView) row(feed, "春游").findViewById(R.id.gridview);
        // Position 1 is the second file id, b, so the pager must open at index 1.
        pictures.performItemClick(pictures.getChildAt(1), 1, 1);
        Intent big = AppDriver.nextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        BigImageActivity pager = AppDriver.open(BigImageActivity.class, big);
        assertEquals(1, ((android.support.v4.view.ViewPager) pager.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("精彩瞬间", ((TextView) pager.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void parentPublishesAMomentWithAPictureAndNoCommentsAndTheFeedShowsIt() throws Exception {
        school();
        AppDriver.login("13800000011", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "JZ");
        AppDriver.settle();
        AppDriver.clickMenu(feed, R.id.main_toolbar_add);
        Intent addIntent = AppDriver.nextStartedActivity();
        WonderfulMomentAddActivity add = AppDriver.open(WonderfulMomentAddActivity.class, addIntent);
        AppDriver.type(add, R.id.edit_content, "六一快乐");
        // The add-image button starts an ACTION_PICK for a result. The test writes a real 8×8 JPEG
        // to the cache and hands its file Uri back as that result, so the upload carries
        // image/jpeg.
        AppDriver.click(add, R.id.btn_add_image);
        File picture = new File(add.getCacheDir(), "liuyi.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(add).receiveResult(AppDriver.startedForResult(add, Intent.ACTION_PICK).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        ((CheckBox) add.findViewById(R.id.cb_reback)).setChecked(false);
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        AppDriver.waitUntil("published", add::isFinishing);

        // The store was empty before this test, so the new post is at index 0.
        WonderfulMomentApi.Post p = server.store.area(WonderfulMomentApi.Data.class).posts.get(0);
        assertEquals("六一快乐", p.content);
        assertEquals(1, p.f);
        assertEquals("image/jpeg", server.store.file(p.fileIds).contentType);
        // The feed reloads only once it receives the add screen's result; the result code and
        // intent are handed over here by hand.
        shadowOf(feed).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitText(feed, "六一快乐");
        View row = row(feed, "六一快乐");
        // A single picture is shown in ni_single rather than in the grid.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ni_single).getVisibility());
        assertTrue(AppDriver.texts(row).contains("张妈妈"));
        assertFalse(row.findViewById(R.id.rl_ping).isClickable());
    }

    @Test
    public void aParentDeletesOnlyHerOwnPost() {
        school();
        long now = System.currentTimeMillis();
        post(head, "园长的话", "", 0, now - 60000);
        post(parent, "我的话", "", 0, now - 120000);
        AppDriver.login("13800000011", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "JZ");
        waitText(feed, "我的话");
        // The delete control is hidden on posts written by other users.
        assertEquals(View.GONE, row(feed, "园长的话").findViewById(R.id.tv_delete).getVisibility());

        row(feed, "我的话").findViewById(R.id.tv_delete).performClick();
        // Deleting asks for confirmation first; only the dialog's OK button sends the request.
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.waitUntil("deleted", () -> !AppDriver.texts(feed).contains("我的话"));
        assertEquals(1, server.store.area(WonderfulMomentApi.Data.class).posts.size());
    }

    @Test
    public void theHeadLoadsAllCommentsAndDeletesOne() {
        school();
        WonderfulMomentApi.Post p = post(parent, "运动会", "", 0, System.currentTimeMillis() - 60000);
        // Six comments are seeded; the feed shows only the first five until the "more" control is
        // clicked, after which that control's text disappears.
        for (int i = 1; i <= 6; i++) {
            WonderfulMomentApi.Comment c = new WonderfulMomentApi.Comment();
            c.creatorId = parent.id;
            c.content = "加油" + i;
            c.targetId = "";
            c.targetName = "";
            p.comments.add(c);
        }
        AppDriver.login("13800000010", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "YZ");
        waitText(feed, "张妈妈:加油5");
        assertFalse(AppDriver.texts(feed).contains("张妈妈:加油6"));

        row(feed, "运动会").findViewById(R.id.tv_comment_more).performClick();
        waitText(feed, "张妈妈:加油6");
        assertFalse(AppDriver.texts(feed).contains("查看更多评论"));

        ListView comments = (ListView) row(feed, "运动会").findViewById(R.id.list_comment);
        // The long-click listener is called directly on the first comment. Picking entry 0 of the
        // dialog's list removes that comment both from the screen and from the store, leaving
        // five.
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AppDriver.waitUntil("comment deleted", () -> !AppDriver.texts(feed).contains("张妈妈:加油1"));
        assertEquals(5, p.comments.size());
    }

    @Test
    public void pullingDownShowsAPostPublishedSince() throws InterruptedException {
        school();
        post(head, "园长的话", "", 0, System.currentTimeMillis() - 60000);
        AppDriver.login("13800000011", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "JZ");
        waitText(feed, "园长的话");
        // The new post is stamped at least 5 ms after the feed has shown its first post.
        Thread.sleep(5);
        post(parent, "我的话", "", 0, System.currentTimeMillis());

        SchoolNoticeMomentTest.pullDown(feed);
        waitText(feed, "我的话");
        // Two rows means the pull added the new post without repeating the old one.
        assertEquals(2, SchoolNoticeMomentTest.rows(feed));
    }

    @Test
    public void aTextOnlyPostInARecycledRowShowsNoPictures() {
        school();
        String a = server.store.putFile(new byte[]{1}, "image/png", "a.png", "a.png");
        String b = server.store.putFile(new byte[]{2}, "image/png", "b.png", "b.png");
        long now = System.currentTimeMillis();
        post(head, "两张图", a + "," + b, 0, now - 60000);
        post(head, "一张图", a, 0, now - 120000);
        post(head, "只有文字", "", 0, now - 180000);

        AppDriver.login("13800000011", "secret1");
        WonderfulMomentActivity feed = openFeed(school, "JZ");
        waitText(feed, "只有文字");
        ListView list = (ListView) feed.findViewById(R.id.list_main);
        // The list adapter is wrapped by HeaderViewListAdapter; unwrapping it makes positions
        // index the posts directly, newest first: 0 has two pictures, 1 has one picture, 2 has
        // text only.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int withPictures = 0; withPictures < 2; withPictures++) {
            // A row built for a post with pictures is passed as the convertView for the text-only
            // post, so the adapter must hide both picture views that the recycled row had shown.
            View recycled = adapter.getView(withPictures, null, list);
            View textOnly = adapter.getView(2, recycled, list);
            assertEquals(View.GONE, textOnly.findViewById(R.id.gridview).getVisibility());
            assertEquals(View.GONE, textOnly.findViewById(R.id.ni_single).getVisibility());
        }
    }

    @Test
    public void stringUtilCountsDaysInTheLocalZoneJoinsAnyListAndReplacesOnlyTheMention() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // sinceUtcMidnight is the number of milliseconds since UTC midnight. For example, at
            // 10:00 UTC it is 10 h, the zone is set to UTC−5 h so local midnight falls at 05:00
            // UTC, and the date now − 7.5 h is 02:30 UTC, which is 21:30 on the previous local day
            // but still the same UTC day.
            long now = System.currentTimeMillis(), sinceUtcMidnight = now % 86400000;
            // the local day began halfway through the UTC day so far: earlier is yesterday here, today in UTC
            TimeZone.setDefault(new SimpleTimeZone((int) -(sinceUtcMidnight / 2), "test"));
            assertTrue(StringUtil.friendlyTime(new Date(now - sinceUtcMidnight * 3 / 4)).startsWith("昨天 "));
        } finally {
            // Restored in finally so that a failure does not leave the zone changed for later
            // tests.
            TimeZone.setDefault(zone);
        }
        assertEquals("", StringUtil.listToCommmaString(new ArrayList<String>()));
        // Any element type is joined through its string form.
        assertEquals("8,24", StringUtil.listToCommmaString(Arrays.asList(8, 24)));
        // Only the first mention, the text between @ and the first space, is replaced; the later
        // repeat of the same name stays as it is. An empty mention is filled in the same way.
        assertEquals("@李四 你好张三", StringUtil.replaceFirstAtTo("@张三 你好张三", "李四"));
        assertEquals("@李四 你好", StringUtil.replaceFirstAtTo("@ 你好", "李四"));
    }
}
