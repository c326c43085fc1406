/*
 * Exercises the family album opened from the family page's cover. Each test first builds a family
 * with familyOf, which sets the shared fields a and family. Some tests then put photos straight
 * into FamilyApi.Data with photo. album logs in, follows the family page into PhotoCloudActivity
 * and waits for the photo list request. The tests drive upload, loading more of a day's photos,
 * the detail pager's cover and delete actions, and who may delete what; day and page find the grid
 * of a day row and the detail page now shown.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudActivity;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudAddActivity;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudDetailActivity;
import com.altelix.aikanbaobei.ui.fragment.PhotoCloudDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

import schoolserver.FamilyApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family album 云相册 from the family page's cover: photos by shot day, upload, open, cover, delete (issue 9).
 */
public class PhotoCloudTest extends AppTest {

    /**
     * The family's creator; it always has mobile 13800000001 and password secret1, which the album
     * logins use.
     */
    private Store.User a;
    private Store.Family family;

    private void familyOf(Store.User... members) {
        a = AppDriver.newUser("13800000001", "secret1", "张三");
        family = server.store.addFamily("阳光之家", a.id);
        // The creator is also put in the members map; every member is stored with an empty string
        // as its value.
        family.members.put(a.id, "");
        for (Store.User m : members) family.members.put(m.id, "");
    }

    /** A photo already in the album, shot on that day (yyyy-MM-dd). */
    private FamilyApi.Photo photo(Store.User by, String day) throws Exception {
        FamilyApi.Data data = server.store.area(FamilyApi.Data.class);
        FamilyApi.Photo p = new FamilyApi.Photo();
        // Each photo stores its own copy of the stub image bytes under a new file id.
        p.fileId = server.store.putFile(Files.readAllBytes(new File("stubs/server/advert.png").toPath()), "image/png", "p", null);
        p.familyId = family.id;
        p.userId = by.id;
        p.shotDate = day;
        // The shared counter goes up once per photo, so later photos get higher seq values; the
        // cover test relies on the newest coming first.
        p.seq = ++data.seq;
        data.photos.add(p);
        return p;
    }

    /** Logs in, opens 我的家 and taps the cover: the album. */
    private ActivityController<PhotoCloudActivity> album(String mobile, String password) {
        MainActivity main = AppDriver.login(mobile, password);
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(1).performClick();
        AppDriver.waitUntil("the family page", () -> main.findViewById(R.id.top_cloud_photo) != null);
        main.findViewById(R.id.top_cloud_photo).performClick();
        Intent next = AppDriver.nextStartedActivity();
        // Built through a controller, not from the started intent alone, so tests can pause, stop
        // and resume the album.
        ActivityController<PhotoCloudActivity> album = Robolectric.buildActivity(PhotoCloudActivity.class, next).setup();
        // Waits for the photo list request in the server log; the settle after it lets the answer
        // render.
        AppDriver.waitUntil("the photo list", () -> server.log().stream().anyMatch(l -> l.contains("/qryFamilyPhotoZ/")));
        AppDriver.settle();
        return album;
    }

    /** The photo grids of the album's day rows, in order. */
    private static GridView day(Activity album, int index) {
        ViewGroup list = album.findViewById(R.id.list_main);
        // n counts only rows that hold a grid, so the year and month label rows are skipped and
        // index 0 is the first day row.
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            GridView grid = list.getChildAt(i).findViewById(R.id.gridview);
            if (grid != null && n++ == index) return grid;
        }
        throw new AssertionError("no day " + index + " in " + AppDriver.texts(album));
    }

    private static PhotoCloudDetailFragment page(PhotoCloudDetailActivity detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // The pager keeps several page fragments, so the one whose position equals
            // currentPositionPC is the page on screen.
            if (f instanceof PhotoCloudDetailFragment && f.getArguments().getInt("position") == PhotoCloudDetailActivity.currentPositionPC) {
                return (PhotoCloudDetailFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void uploadSeveralPhotosThatShowGroupedByTheDayTheyWereShot() throws Exception {
        familyOf();
        ActivityController<PhotoCloudActivity> album = album("13800000001", "secret1");
        AppDriver.clickMenu(album.get(), R.id.main_toolbar_add);
        PhotoCloudAddActivity add = AppDriver.openNext();

        // Committing with nothing chosen only toasts the select-photo error.
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        assertEquals(add.getString(R.string.error_select_photo), AppDriver.latestToast());
        GridView grid = add.findViewById(R.id.gridview);
        // Tapping cell 0 starts a GET_CONTENT picker for result.
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ClipData clip = null;
        for (String shot : Arrays.asList("2024-05-01 10:00", "2023-12-25 09:30", "2024-05-01 18:00")) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), shot.replaceAll("\\D", "") + ".png");
            Files.copy(new File("stubs/server/advert.png").toPath(), f.toPath());
            // The file's last-modified time is set to the shot time, so two files share one day
            // and the third falls on an earlier day.
            assertTrue(f.setLastModified(day.parse(shot).getTime()));
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            if (clip == null) clip = new ClipData("photos", new String[]{"image/png"}, item);
            else clip.addItem(item);
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The three picked photos give the grid an adapter count of 4.
        assertEquals(4, grid.getAdapter().getCount());
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        AppDriver.waitUntil("the upload", add::isFinishing);
        assertEquals("上传成功", AppDriver.latestToast());

        // Pausing and resuming makes the album load its list again and show the uploaded photos.
        album.pause().resume();
        AppDriver.waitUntil("the new photos", () -> AppDriver.texts(album.get()).contains("2023年"));
        // Each day group shows year, month and day labels, newest day first.
        assertEquals(Arrays.asList("2024年", "5月", "1日", "2023年", "12月", "25日"),
                AppDriver.texts(album.get().findViewById(R.id.list_main)).stream().filter(t -> t.matches("\\d+[年月日]")).collect(Collectors.toList()));
        // The day with two shots comes first; the earlier day holds one.
        assertEquals(2, day(album.get(), 0).getAdapter().getCount());
        assertEquals(1, day(album.get(), 1).getAdapter().getCount());
        assertEquals(3, server.store.area(FamilyApi.Data.class).photos.size());
    }

    @Test
    public void aDayWithManyPhotosShowsTheRestOnMore() throws Exception {
        familyOf();
        // Ten photos on one day; the day row shows the first 8 and offers more.
        for (int i = 0; i < 10; i++) photo(a, "2024-05-01");
        ActivityController<PhotoCloudActivity> album = album("13800000001", "secret1");
        assertEquals(8, day(album.get(), 0).getAdapter().getCount());
        album.get().findViewById(R.id.tv_more).performClick();
        album.pause().stop().start().resume(); // away and back before the answer: the album is shown anew
        ListView list = album.get().findViewById(R.id.list_main);
        assertEquals(list.getAdapter().getCount(), list.getCount()); // the list was told its rows went
        AppDriver.settle();
        // After the reload the row again shows 8, so the first tap's answer did not add rows to
        // the rebuilt list.
        assertEquals(8, day(album.get(), 0).getAdapter().getCount());
        album.get().findViewById(R.id.tv_more).performClick();
        // The second tap loads the remaining 2, giving 8 + 2 = 10, and the more link is then
        // hidden.
        AppDriver.waitUntil("the rest of the day", () -> day(album.get(), 0).getAdapter().getCount() == 10);
        assertEquals(View.GONE, album.get().findViewById(R.id.tv_more).getVisibility());
    }

    @Test
    public void theCreatorSetsAPhotoAsTheFamilyCoverAndDeletesPhotos() throws Exception {
        familyOf();
        FamilyApi.Photo first = photo(a, "2024-05-01");
        FamilyApi.Photo second = photo(a, "2024-05-01");
        ActivityController<PhotoCloudActivity> album = album("13800000001", "secret1");
        // Opens the first photo of the day, which is the second one added.
        day(album.get(), 0).performItemClick(null, 0, 0);
        PhotoCloudDetailActivity detail = AppDriver.openNext();
        AppDriver.settle();

        page(detail).getView().findViewById(R.id.ll_cover_set).performClick();
        AppDriver.waitUntil("the cover", () -> "已设置为家庭封面".equals(AppDriver.latestToast()));
        assertEquals(second.fileId, family.coverFileId); // newest first
        // Once set, the page offers to cancel the cover instead.
        assertTrue(AppDriver.texts(page(detail).getView()).contains("取消家庭封面"));

        page(detail).getView().findViewById(R.id.tv_remove).performClick();
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.waitUntil("deleted", () -> server.store.area(FamilyApi.Data.class).photos.size() == 1);
        // Deleting the cover photo clears the family's cover to an empty string.
        assertEquals("", family.coverFileId);
        AppDriver.settle();
        // The detail screen stays open while photos remain; deleting the last one closes it.
        assertFalse(detail.isFinishing());
        page(detail).getView().findViewById(R.id.tv_remove).performClick();
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.waitUntil("the last photo deleted", detail::isFinishing);
        assertTrue(server.store.area(FamilyApi.Data.class).photos.isEmpty());
    }

    @Test
    public void theFamilyPageShowsTheCoverAndAMemberMayDeleteOnlyTheirOwnPhotos() throws Exception {
        // b is a member but not the creator.
        Store.User b = AppDriver.newUser("13800000002", "secret2", "李四");
        familyOf(b);
        // The cover is a's photo on the later day, so it fills day row 0; b's photo is in row 1.
        family.coverFileId = photo(a, "2024-05-02").fileId;
        photo(b, "2024-05-01");
        ActivityController<PhotoCloudActivity> album = album("13800000002", "secret2");
        // Waits for the cover image request in the server log, showing the family page fetched
        // that file.
        AppDriver.waitUntil("the cover on the family page", 
                () -> server.log().stream().anyMatch(l -> l.endsWith("/getImgByfid/" + family.coverFileId + "/page.do")));

        day(album.get(), 0).performItemClick(null, 0, 0);
        PhotoCloudDetailActivity creators = AppDriver.openNext();
        AppDriver.settle();
        // On a photo by someone else, b sees neither remove nor set-cover.
        assertEquals(View.GONE, page(creators).getView().findViewById(R.id.tv_remove).getVisibility());
        assertEquals(View.GONE, page(creators).getView().findViewById(R.id.ll_cover_set).getVisibility());

        day(album.get(), 1).performItemClick(null, 0, 0);
        PhotoCloudDetailActivity mine = AppDriver.openNext();
        AppDriver.settle();
        // On b's own photo, remove is shown.
        assertEquals(View.VISIBLE, page(mine).getView().findViewById(R.id.tv_remove).getVisibility());
    }
}
