/*
 * Drives the app's baby contest screens against the in-process school server, checking both what
 * the screens show and what the server's store holds afterwards. Each test first builds its world
 * of schools, families and children, and may add entries straight into the store. It then logs in,
 * opens the contest from the More tab and works the grid, spinners, menus, dialogs and sign-up
 * form through the helpers here. Picking files is faked by answering the screen's pick intent with
 * a file written to the cache directory. The video's metadata is registered with Robolectric's
 * media reader only when it should be readable.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.altelix.aikanbaobei.models.response.EvaluationBabyInfo;
import com.altelix.aikanbaobei.ui.activity.BabyEvaluationActivity;
import com.altelix.aikanbaobei.ui.activity.BabyEvaluationSignUpActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import schoolserver.EvaluationApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The baby ambassador contest 宝贝评选: browse, an entry and its likes, sign up with pictures and a video, edit, withdraw. */
@Config(qualifiers = "h2000dp")
public class BabyEvaluationTest extends AppTest {

    /**
     * Set by world() before a test uses them; the city codes given there decide which city choice
     * shows each school's entries.
     */
    Store.School star;     // 大连
    Store.School rainbow;  // 沈阳
    Store.Child ming;
    Store.Child hong;
    Store.Child gang;

    /** A parent (13800000131) whose family has 小明 at 星星幼儿园 in 大连 and 小红 at 彩虹幼儿园 in 沈阳; 小刚 of another family. */
    void world() {
        // 210200 is the city the list test reaches by choosing 大连市; 210100 is the one reached by
        // choosing 沈阳市.
        star = school("星星幼儿园", "210200");
        rainbow = school("彩虹幼儿园", "210100");
        Store.User parent = AppDriver.newUser("13800000131", "secret1", "张妈妈");
        // Only this family gets a members entry for the parent; the sign-up tests choose dialog
        // items 0 and 1 and expect 小明 and 小红.
        Store.Family family = server.store.addFamily("张家", parent.id);
        family.members.put(parent.id, "妈妈");
        ming = child(family, "小明", star);
        hong = child(family, "小红", rainbow);
        // 小刚 is at 彩虹幼儿园, so the 沈阳市 filter shows both 小红 and 小刚.
        gang = child(server.store.addFamily("李家", parent.id), "小刚", rainbow);
        // A user with no family, who browses and likes entries without owning any.
        AppDriver.newUser("13800000132", "secret1", "路人");
    }

    /**
     * Stores the city code under the school info key CITYCODE, which the city spinner filters on.
     */
    Store.School school(String name, String city) {
        Store.School s = server.store.addSchool(name);
        s.info.put("CITYCODE", city);
        return s;
    }

    /**
     * Each call adds a new class 一班 to the school for the child; the entry's classId is separate
     * from this and holds a grade number.
     */
    Store.Child child(Store.Family family, String name, Store.School school) {
        Store.Child c = server.store.addChild(family.id, name);
        c.schoolCode = school.code;
        c.classId = server.store.addClass(school.code, "一班").id;
        return c;
    }

    /** An entry as the sign-up makes it (the fixture of the jobs that read entries). */
    EvaluationApi.Entry entry(Store.Child child, String grade, String fileIds) {
        EvaluationApi.Entry e = new EvaluationApi.Entry();
        e.childId = child.id;
        e.schoolCode = child.schoolCode;
        e.classId = grade;
        e.name = child.name;
        e.fileIds = fileIds;
        e.logoId = fileIds.split(",")[0];
        server.store.area(EvaluationApi.Data.class).entries.add(e);
        return e;
    }

    /**
     * Three fixed bytes are enough because only the content type is checked; the returned value is
     * the stored file's id.
     */
    String stored(String type) {
        return server.store.putFile(new byte[]{1, 2, 3}, type, "f", "f");
    }

    /** Logs in and taps the More tab's tile 和宝贝评选. */
    static BabyEvaluationActivity openContest(String mobile) throws Exception {
        // The main menu's fourth child (index 3) is the More tab; its grid must exist before a
        // tile can be tapped.
        MainActivity main = AppDriver.login(mobile, "secret1");
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(3).performClick();
        AppDriver.waitUntil("the More grid", () -> main.findViewById(R.id.more_gridview) != null);
        return MoreTabTest.tapTile(main, "和宝贝评选");
    }

    /** Waits for the list's first answer (it puts up the menu of 报名 and my babies). */
    static void waitLoaded(BabyEvaluationActivity list) {
        // signUpForm opens menu item 0, so it must come after this wait.
        AppDriver.waitUntil("the list", () -> list.getSupportFragmentManager().findFragmentById(R.id.container).hasOptionsMenu());
    }

    static GridView grid(Activity list) {
        // The pull-to-refresh view wraps the real GridView, and the adapter sits on that inner
        // view.
        return ((PullToRefreshGridView) list.findViewById(R.id.gridview)).getRefreshableView();
    }

    /**
     * Reads the adapter rather than the laid-out children, so items beyond the screen are counted
     * too.
     */
    static List<String> names(Activity list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = grid(list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.add(((EvaluationBabyInfo) adapter.getItem(i)).getName());
        return out;
    }

    static void waitNames(Activity list, String... expected) {
        // Matches exact order and count; called with no names it waits for an empty grid.
        AppDriver.waitUntil(Arrays.toString(expected), () -> names(list).equals(Arrays.asList(expected)));
    }

    /** Chooses an item of a spinner once it offers it. */
    static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // A one-element array so the lambda can store the position; if the item appears twice, the
        // last position wins.
        int[] at = {-1};
        AppDriver.waitUntil(item, () -> {
            for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i))) at[0] = i;
            return at[0] >= 0;
        });
        // Selecting only after the item exists matters because the school and class lists can fill
        // in after a city choice.
        spinner.setSelection(at[0]);
        AppDriver.settle();
    }

    /** Answers the pick the screen started, as the gallery would, with this file. */
    static void pick(Activity activity, File file) {
        // Finds the ACTION_PICK intent this activity started and feeds back RESULT_OK with the
        // file's URI through Robolectric's receiveResult.
        shadowOf(activity).receiveResult(AppDriver.startedForResult(activity, Intent.ACTION_PICK).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    static File picture(Activity activity, String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        // A blank 16 by 12 RGB JPEG written with ImageIO; the name keeps pictures picked in a row
        // apart.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** A small MP4 file whose size, length and middle frame the system's media reader knows. */
    static File video(Activity activity, boolean readable) throws Exception {
        File f = new File(activity.getCacheDir(), "baby.mp4");
        Files.write(f.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm'});
        // Only a readable file gets width 320, height 240, a duration of 4000 ms and a frame at
        // 2,000,000 µs (2 s, half of 4 s). Without these the app cannot read the video and shows
        // 读不出这个视频, as the refusal test expects.
        if (readable) {
            ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), 2000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        return f;
    }

    /** Taps 报名 and chooses a baby in the list of mine; the sign-up form. */
    static BabyEvaluationSignUpActivity signUpForm(Activity list, int baby) {
        // Remembering the earlier dialog keeps a dialog left from a previous call from passing the
        // wait at once.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.clickMenu(list, 0);
        AppDriver.waitUntil("my babies", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(baby);
        BabyEvaluationSignUpActivity form = AppDriver.openNext();
        // The name field is filled only once the form has loaded the chosen baby.
        AppDriver.waitUntil("the form", () -> ((TextView) form.findViewById(R.id.edit_baby_name)).length() > 0);
        return form;
    }

    static int pictures(Activity form) {
        // The form's grid count is the number of pictures currently chosen.
        return ((GridView) form.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    /** Waits until the pulled grid has its answer (its loading line is gone). */
    static void waitRefreshed(Activity list) {
        ViewGroup pulled = (ViewGroup) list.findViewById(R.id.gridview);
        // The third child of the pull-to-refresh view is taken as its loading line, which goes
        // back to GONE when the answer arrives.
        AppDriver.waitUntil("refreshed", () -> pulled.getChildAt(2).getVisibility() == View.GONE);
    }

    static void pull(Activity list, float dy) {
        View view = list.findViewById(R.id.gridview);
        // A down, move and up gesture 50 ms apart at x 100 from y 400; a negative dy drags upward
        // to load the next page, a positive one drags down to reload.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
    }

    /** Picks three pictures on the form, one after another. */
    static void addPictures(Activity form) throws Exception {
        // Each pick answers the pick started by the click just before it, so the pictures arrive
        // in the order a, b, c.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            AppDriver.click(form, R.id.btn_add_image);
            pick(form, picture(form, name));
        }
    }

    /** The entry's pictures are stored in the order picked (the upload names them _0, _1, _2); the first is the cover. */
    void assertPickedOrderWithTheFirstAsCover(EvaluationApi.Entry e) {
        String[] ids = e.fileIds.split(",");
        assertEquals(3, ids.length);
        // With three pictures the part names must end in _0.JPEG, _1.JPEG and _2.JPEG, in the same
        // order as the ids.
        for (int i = 0; i < ids.length; i++) assertTrue(server.store.file(ids[i]).partName.endsWith("_" + i + ".JPEG"));
        assertEquals(ids[0], e.logoId);
    }

    @Test
    public void parentSignsUpTwoBabiesWithPicturesOneWithAVideo() throws Exception {
        world();
        BabyEvaluationActivity list = openContest("13800000131");
        waitLoaded(list);

        // Dialog item 0 is 小明; a new sign-up has no withdraw button.
        BabyEvaluationSignUpActivity form = signUpForm(list, 0);
        assertEquals("小明", ((TextView) form.findViewById(R.id.edit_baby_name)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.btn_revert).getVisibility());
        addPictures(form);
        AppDriver.click(form, R.id.image_video);
        pick(form, video(form, true));
        // 中班 is stored as grade "2", checked below.
        select(form, R.id.spinner_class, "中班");
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("signed up", form::isFinishing);
        assertEquals("报名成功", AppDriver.latestToast());

        List<EvaluationApi.Entry> entries = server.store.area(EvaluationApi.Data.class).entries;
        EvaluationApi.Entry e = entries.get(0);
        assertEquals(Arrays.asList(ming.id, "小明", star.code, "2"), Arrays.asList(e.childId, e.name, e.schoolCode, e.classId));
        assertPickedOrderWithTheFirstAsCover(e);
        assertEquals("image/jpeg", server.store.file(e.fileIds.split(",")[1]).contentType);
        assertEquals("video/mp4", server.store.file(e.videoId).contentType);
        // The server keeps a JPEG thumbnail keyed by the video's id once the video is uploaded.
        String thumbnail = server.store.area(EvaluationApi.Data.class).thumbnails.get(e.videoId);
        assertEquals("image/jpeg", server.store.file(thumbnail).contentType);

        // the second baby, with pictures only
        AppDriver.click(list, R.id.btn_search);
        // Searching requests the list again so the new entry shows before the second sign-up.
        waitNames(list, "小明");
        form = signUpForm(list, 1);
        addPictures(form);
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("signed up", form::isFinishing);
        assertEquals(2, entries.size());
        assertPickedOrderWithTheFirstAsCover(entries.get(1));
        // With no class chosen the grade is "1", and with no video the video id is empty.
        assertEquals(Arrays.asList(hong.id, "1", ""), Arrays.asList(entries.get(1).childId, entries.get(1).classId, entries.get(1).videoId));
        AppDriver.click(list, R.id.btn_search);
        waitNames(list, "小明", "小红");
    }

    @Test
    public void entriesShowUnderTheirCitySchoolClassAndName() throws Exception {
        world();
        entry(ming, "2", stored("image/png"));
        entry(hong, "3", stored("image/png"));
        entry(gang, "1", stored("image/png"));
        // The non-parent user sees every entry while all filters are 全部.
        BabyEvaluationActivity list = openContest("13800000132");
        waitNames(list, "小明", "小红", "小刚");

        select(list, R.id.spinner_city, "大连市");
        waitNames(list, "小明");
        select(list, R.id.spinner_school, "星星幼儿园");
        waitNames(list, "小明");

        select(list, R.id.spinner_city, "沈阳市");
        waitNames(list, "小红", "小刚");
        Spinner schools = (Spinner) list.findViewById(R.id.spinner_school);
        // 阳光幼儿园 is not added by world() yet is offered for 沈阳市; it has no entries, so choosing it
        // empties the grid.
        assertEquals(Arrays.asList("全部", "阳光幼儿园", "彩虹幼儿园"), Arrays.asList(schools.getItemAtPosition(0), schools.getItemAtPosition(1), schools.getItemAtPosition(2)));
        select(list, R.id.spinner_school, "阳光幼儿园");
        waitNames(list);
        select(list, R.id.spinner_school, "彩虹幼儿园");
        waitNames(list, "小红", "小刚");
        // 大班 is grade "3", which only 小红's entry has.
        select(list, R.id.spinner_class, "大班");
        waitNames(list, "小红");

        select(list, R.id.spinner_class, "全部");
        select(list, R.id.spinner_city, "全部");
        waitNames(list, "小明", "小红", "小刚");
        // The name search matches part of a name, so "刚" finds only 小刚.
        AppDriver.type(list, R.id.editt_baby_name, "刚");
        AppDriver.click(list, R.id.btn_search);
        waitNames(list, "小刚");
    }

    @Test
    public void pullingUpLoadsTheNextPageAndPullingDownReloads() throws Exception {
        world();
        String picture = stored("image/png");
        Store.Family other = server.store.addFamily("王家", "x");
        // Eleven entries, so the first page holds 9 and the next page the remaining 2.
        for (int i = 1; i <= 11; i++) entry(child(other, "宝宝" + i, star), "1", picture);
        BabyEvaluationActivity list = openContest("13800000132");
        AppDriver.waitUntil("the first page", () -> names(list).size() == 9);
        // While offline the next-page request fails; the grid still ends its refresh and keeps its
        // 9 items.
        AppDriver.offline(() -> {
            pull(list, -300); // the next page's request fails: the grid stops refreshing
            waitRefreshed(list);
        });
        assertEquals(9, names(list).size());

        pull(list, -300);
        AppDriver.waitUntil("the second page", () -> names(list).size() == 11);
        assertEquals("宝宝11", names(list).get(10));
        // A pull after the last page returns nothing and the count stays 11.
        pull(list, -300); // past the end: nothing more
        waitRefreshed(list);
        assertEquals(11, names(list).size());

        // Pulling down loads the first page afresh, dropping back to 9 items.
        pull(list, 300);
        AppDriver.waitUntil("the first page again", () -> names(list).size() == 9);
    }

    @Test
    public void anEntryShowsItsPicturesAndVideoAndCountsOneLikePerUser() throws Exception {
        world();
        EvaluationApi.Entry e = entry(ming, "2", stored("image/jpeg") + "," + stored("image/jpeg"));
        e.videoId = stored("video/mp4");
        server.store.area(EvaluationApi.Data.class).thumbnails.put(e.videoId, stored("image/jpeg"));
        BabyEvaluationActivity list = openContest("13800000132");
        waitNames(list, "小明");

        grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
        BabyEvaluationSignUpActivity entry = AppDriver.openNext();
        TextView likes = (TextView) entry.findViewById(R.id.text_zan);
        AppDriver.waitUntil("the entry", () -> "0".equals(likes.getText().toString()));
        // Grade "2" shows as 中班 next to the school name; the form part stays hidden for this
        // viewer.
        assertTrue(AppDriver.texts(entry).containsAll(Arrays.asList("小明", "星星幼儿园 中班")));
        assertEquals(View.GONE, entry.findViewById(R.id.layout_form).getVisibility());
        assertEquals(2, pictures(entry));
        assertEquals(View.GONE, entry.findViewById(R.id.btn_revert).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.text_video_pick).getVisibility());

        AppDriver.click(entry, R.id.btn_zan);
        AppDriver.waitUntil("liked", () -> "1".equals(likes.getText().toString()));
        // A second like by the same user is refused with a toast, so the count stays 1 and the
        // entry keeps one liker.
        AppDriver.click(entry, R.id.btn_zan);
        AppDriver.waitUntil("refused", () -> "您已经赞过了".equals(AppDriver.latestToast()));
        AppDriver.settle();
        assertEquals("1", likes.getText().toString());
        assertEquals(1, e.likers.size());

        AppDriver.click(entry, R.id.image_video);
        Intent play = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The second path segment of the play URI is the stored file's id.
        Store.StoredFile video = server.store.file(play.getData().getPathSegments().get(1));
        assertEquals("video/mp4", video.contentType);
    }

    @Test
    public void parentEditsAnEntryFromTheMenuThenWithdrawsIt() throws Exception {
        world();
        String first = stored("image/png");
        String second = stored("image/png");
        EvaluationApi.Entry e = entry(ming, "1", first + "," + second);
        BabyEvaluationActivity list = openContest("13800000131");
        waitNames(list, "小明");

        AppDriver.clickMenu(list, 1); // my baby 小明
        BabyEvaluationSignUpActivity form = AppDriver.openNext();
        AppDriver.waitUntil("the entry", () -> pictures(form) == 2);
        GridView grid = (GridView) form.findViewById(R.id.gridview);
        // The list's one entry is 小明's, so menu item 1 opens it; removing the first picture and
        // adding one leaves second and the new picture, in that order.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the first picture goes
        AppDriver.click(form, R.id.btn_add_image);
        pick(form, picture(form, "new.jpg"));
        select(form, R.id.spinner_class, "大班");
        AppDriver.type(form, R.id.edit_baby_name, "明明");
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("edited", form::isFinishing);
        assertEquals("修改成功", AppDriver.latestToast());
        // 大班 saves as "3", and the remaining old picture moves to the front as cover.
        assertEquals(Arrays.asList("明明", "3", second), Arrays.asList(e.name, e.classId, e.fileIds.split(",")[0]));
        assertEquals(2, e.fileIds.split(",").length);

        AppDriver.click(list, R.id.btn_search);
        waitNames(list, "明明");
        AppDriver.clickMenu(list, 1);
        BabyEvaluationSignUpActivity again = AppDriver.openNext();
        AppDriver.waitUntil("the entry", () -> pictures(again) == 2);
        AppDriver.click(again, R.id.btn_revert);
        // Withdrawing asks for confirmation; the positive button sends it.
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("withdrawn", again::isFinishing);
        assertEquals("已撤销报名", AppDriver.latestToast());
        assertTrue(server.store.area(EvaluationApi.Data.class).entries.isEmpty());

        // the list and my babies in the menu no longer have it
        AppDriver.click(list, R.id.btn_search);
        waitNames(list);
        // Empties the record of screens started so far, so the check below sees only what the last
        // tap starts.
        while (AppDriver.nextStartedActivity() != null) {
            // the screens started before
        }
        AppDriver.clickMenu(list, 1);
        // Once the entry is gone, menu item 1 no longer opens a screen.
        assertNull(AppDriver.nextStartedActivity());
    }

    @Test
    public void signUpRefusesNoPicturesAnUnreadableVideoAndABabyAlreadySignedUp() throws Exception {
        world();
        BabyEvaluationActivity list = openContest("13800000131");
        waitLoaded(list);
        BabyEvaluationSignUpActivity form = signUpForm(list, 0);

        // With no pictures the form refuses with a toast.
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        assertEquals("请添加宝宝照片", AppDriver.latestToast());
        AppDriver.click(form, R.id.image_video);
        pick(form, video(form, false));
        assertEquals("读不出这个视频", AppDriver.latestToast());

        // The entry is added in the store after the form opened, so the server refuses the commit
        // and the form stays open.
        entry(ming, "1", stored("image/png")); // the other parent signed 小明 up meanwhile
        AppDriver.click(form, R.id.btn_add_image);
        pick(form, picture(form, "a.jpg"));
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("refused", () -> "该宝宝已经报名了".equals(AppDriver.latestToast()));
        assertEquals(1, server.store.area(EvaluationApi.Data.class).entries.size());
        assertTrue(!form.isFinishing());
        // The server's request log shows no video upload, because the unreadable video was refused
        // earlier.
        assertTrue(server.log().stream().noneMatch(l -> l.contains("/uploadVideo/")));
    }
}
