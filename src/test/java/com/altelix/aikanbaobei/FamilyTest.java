/*
 * Drives the family tab end to end under Robolectric against the test server held in server. Each
 * test seeds users, families, children or notices straight into server.store, logs in through
 * AppDriver, taps real views, dialogs and menu items, then checks both the screens and the store.
 * Screens started for a result are opened by hand with openForResult, and their results are passed
 * back with returnResult, so a chain of screens is unwound in reverse order. Pages are found
 * through shown, which reads the tab's child container. familyTab counts the server log's
 * family-show requests so that it waits for a fresh page.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.altelix.aikanbaobei.ui.activity.BabyUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilyCreateNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.FamilyMemberAddActivity;
import com.altelix.aikanbaobei.ui.activity.FamilyMemberUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilySearchActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.MyJiaMemberActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.ui.fragment.FamilyFragment;
import com.altelix.aikanbaobei.ui.fragment.MyJiaFragment;
import com.altelix.aikanbaobei.ui.fragment.MyJiaNullMember;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import schoolserver.FamilyApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 我的家 tab: create, search and join, invitations, switch, quit, babies, members (issue 9).
 */
public class FamilyTest extends AppTest {

    // ---- fixture and helpers ----

    private Store.User user(String mobile, String name) {
        // Each password is the fixed prefix plus the mobile's character at index 10, which is the
        // last of an 11-digit number. A mobile ending in 1 therefore gets the same password that
        // tests logging in directly type as a literal.
        return AppDriver.newUser(mobile, "secret" + mobile.substring(10), name);
    }

    private Store.Family family(String name, Store.User creator, Store.User... members) {
        // The creator and each extra member go into members with an empty relation string. A
        // member given twice only overwrites its map entry, and later tests expect a relation code
        // to replace the empty value once one is set.
        Store.Family f = server.store.addFamily(name, creator.id);
        f.members.put(creator.id, "");
        for (Store.User m : members) f.members.put(m.id, "");
        return f;
    }

    /** Logs in and opens the 我的家 tab; waits for the server's family to show. */
    private MainActivity familyTab(Store.User u) {
        // Uses the same password rule as user, so any user made by that helper can log in here.
        MainActivity main = AppDriver.login(u.mobile, "secret" + u.mobile.substring(10));
        // Counting family-show requests before the tap lets the wait below demand a new request,
        // not one left over from an earlier login in the same test.
        long asked = shows();
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(1).performClick();
        // The wait also needs the page resumed, because checks of its views and toolbar items
        // right after would fail on a page still being attached.
        AppDriver.waitUntil("the family from the server", () -> shows() > asked && shown(main) != null && shown(main).isResumed());
        AppDriver.settle();
        return main;
    }

    private long shows() {
        // Counts every logged request to the family main-page endpoint, across all users logged in
        // during the test.
        return server.log().stream().filter(l -> l.contains("/show/family/main.do")).count();
    }

    private static Fragment shown(MainActivity main) {
        // Returns the page inside the first FamilyFragment that has a view, or null while none is
        // laid out; the waits treat null as not ready yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FamilyFragment && f.getView() != null) {
                return f.getChildFragmentManager().findFragmentById(R.id.container_sub);
            }
        }
        return null;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    private static boolean menuShows(Activity activity, int itemId) {
        // Reads the toolbar's menu directly, so a missing item and a hidden one both count as not
        // shown.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.include_toolbar)).getMenu().findItem(itemId);
        return item != null && item.isVisible();
    }

    /** Types into the showing input dialog (CustomDialog, CustomEdtDialog) and taps 确定. */
    private static void answer(String text) {
        Dialog d = AppDriver.dialog();
        ((EditText) d.findViewById(R.id.dialog_edit)).setText(text);
        d.findViewById(R.id.dialog_ok).performClick();
        AppDriver.settle();
    }

    /** Taps 确定 of the showing confirmation dialog (DeleteDialog). */
    private static void confirm() {
        AppDriver.dialog().findViewById(R.id.dialog_ok).performClick();
        AppDriver.settle();
    }

    /** Taps the item of a list or grid that shows this text. */
    private static void tapItem(Activity activity, int listId, String text) {
        // Builds each row from the adapter instead of reading laid-out children, so an item off
        // screen is still found. performItemClick gets a null view and the position as both
        // position and id.
        AdapterView<?> list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + AppDriver.texts(list));
    }

    /** Taps a row's view with this id in a list, in the row that shows this text. */
    private static void tapInRow(Activity activity, int listId, String text, int viewId) {
        // Only laid-out rows are searched, because the click must land on a real view inside the
        // row; a row scrolled off screen counts as absent.
        AdapterView<?> list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.texts(row).contains(text)) {
                row.findViewById(viewId).performClick();
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    private static void pickAlertItem(int index) {
        // Always acts on the most recent AlertDialog, so it must be called right after the dialog
        // whose item is wanted has shown.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppDriver.settle();
    }

    /** Opens the activity the screen started for a result. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openForResult(Activity from, ShadowActivity.IntentForResult[] started) {
        // The one-element array carries the intent out of the lambda, which can't assign a local.
        // Callers keep that array to hand the same intent to returnResult later.
        AppDriver.waitUntil("an activity started for a result", () -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        AppDriver.nextStartedActivity();
        try {
            // The class comes from the intent's component, and the unchecked cast trusts the
            // caller's T. A mismatch surfaces as a ClassCastException where the result is
            // assigned.
            return AppDriver.open((Class<T>) Class.forName(started[0].intent.getComponent().getClassName()), started[0].intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity from, ShadowActivity.IntentForResult started, Activity finished) {
        // Waits for the finish first, so the result code and intent read below are the final ones.
        AppDriver.waitUntil("the screen to finish", finished::isFinishing);
        // receiveResult replays onActivityResult on the starting screen, using the request that
        // matches the original intent.
        shadowOf(from).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.settle();
    }

    // ---- create, search and join, invitations ----

    @Test
    public void createAFamilyFromTheEmptyTabAfterTheFormRefusesAnEmptyOrTooLongName() {
        Store.User a = user("13800000001", "张三");
        MainActivity main = familyTab(a);
        // With no family, the tab shows the empty page and offers the create item in the toolbar.
        assertTrue(shown(main) instanceof MyJiaNullMember);
        assertTrue(menuShows(main, R.id.main_toolbar_shuffle));

        AppDriver.clickMenu(main, R.id.main_toolbar_shuffle);
        // A blank name is refused locally, and so is the eight-character one below; the log check
        // after shows that neither reached the server's add endpoint.
        answer("   ");
        assertEquals(main.getString(R.string.error_valid_family_name), AppDriver.latestToast());
        AppDriver.clickMenu(main, R.id.main_toolbar_shuffle);
        answer("一二三四五六七八");
        assertEquals("家庭名称过长，最长7位", AppDriver.latestToast());
        assertTrue(server.log().stream().noneMatch(l -> l.contains("/add/family/")));

        AppDriver.clickMenu(main, R.id.main_toolbar_shuffle);
        // The spaces around the name are dropped, since both the title and the stored name are
        // checked without them.
        answer(" 阳光之家 ");
        AppDriver.waitUntil("the new family on the tab", () -> shown(main) instanceof MyJiaFragment && "阳光之家".equals(title(main)));
        AppDriver.settle();
        assertTrue(AppDriver.texts(main).containsAll(Arrays.asList("张三", main.getString(R.string.text_add))));
        Store.Family f = server.store.families().get(0);
        assertEquals("阳光之家", f.name);
        assertEquals(a.id, f.creatorId);
        // Once a family exists, the create item is hidden.
        assertFalse(menuShows(main, R.id.main_toolbar_shuffle));
    }

    @Test
    public void searchAFamilyByNameAskToJoinAndTheCreatorAgrees() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a);

        MainActivity mainB = familyTab(b);
        AppDriver.clickMenu(mainB, R.id.main_toolbar_search);
        FamilySearchActivity search = AppDriver.openNext();
        // Empty, unknown and known names are tried in turn, and only the known one lists a
        // request.
        AppDriver.click(search, R.id.btn_join_family);
        assertEquals(search.getString(R.string.error_field_family_name), AppDriver.latestToast());
        AppDriver.type(search, R.id.family_name, "月亮之家");
        AppDriver.click(search, R.id.btn_join_family);
        AppDriver.waitUntil("no such family", () -> "没有找到该家庭".equals(AppDriver.latestToast()));
        AppDriver.type(search, R.id.family_name, "阳光之家");
        AppDriver.click(search, R.id.btn_join_family);
        AppDriver.waitUntil("my request in the list", () -> AppDriver.texts(search).contains("申请加入 阳光之家 "));

        MainActivity mainA = familyTab(a);
        // The add cell of the grid opens the add screen for a result, and that screen's second tab
        // lists the family's pending requests.
        tapItem(mainA, R.id.family_gridview, mainA.getString(R.string.text_add));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        FamilyMemberAddActivity add = openForResult(mainA, started);
        ((ViewGroup) add.findViewById(R.id.main_tab)).getChildAt(1).performClick();
        AppDriver.waitUntil("the family's requests", () -> AppDriver.texts(add).contains("李四 申请加入"));
        tapInRow(add, R.id.list, "李四 申请加入", R.id.tv_agree);
        AppDriver.waitUntil("the answer", () -> "已同意".equals(AppDriver.latestToast()));
        // Agreeing updates the stored family at once, before the tab is refreshed.
        assertTrue(f.members.containsKey(b.id));

        // Backing out finishes the add screen, and the grid is checked only after its result has
        // been handed to the tab.
        add.onBackPressed();
        returnResult(mainA, started[0], add);
        assertTrue(AppDriver.texts(mainA).contains("李四"));
        tapItem(mainA, R.id.family_gridview, "李四");
        // Tapping a member starts a screen whose zzcid extra carries that member's user id.
        assertEquals(b.id, AppDriver.nextStartedActivity().getStringExtra("zzcid")); // the member's screen
    }

    @Test
    public void inviteAMemberByMobileWhoAgreesAmongMyInvitations() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a);

        MainActivity mainA = familyTab(a);
        tapItem(mainA, R.id.family_gridview, mainA.getString(R.string.text_add));
        // A throwaway array is enough when the result is never handed back.
        FamilyMemberAddActivity add = openForResult(mainA, new ShadowActivity.IntentForResult[1]);
        ((ViewGroup) add.findViewById(R.id.main_tab)).getChildAt(1).performClick();
        AppDriver.settle();
        // Seven digits fail the local mobile check. An unregistered number and a repeated
        // invitation are refused by the server, and the store keeps a single notice.
        AppDriver.type(add, R.id.mobile_number, "1380000");
        AppDriver.click(add, R.id.btn_add_member);
        assertEquals(add.getString(R.string.error_valid_mobile), AppDriver.latestToast());
        AppDriver.type(add, R.id.mobile_number, "13900000009");
        AppDriver.click(add, R.id.btn_add_member);
        AppDriver.waitUntil("unknown mobile", () -> "该手机号还没有注册".equals(AppDriver.latestToast()));
        AppDriver.type(add, R.id.mobile_number, "13800000002");
        AppDriver.click(add, R.id.btn_add_member);
        AppDriver.waitUntil("the invitation in the list", () -> AppDriver.texts(add).contains("邀请 李四 加入"));
        AppDriver.click(add, R.id.btn_add_member);
        AppDriver.waitUntil("already invited", () -> "已经邀请过，请等待对方同意".equals(AppDriver.latestToast()));
        assertEquals(1, server.store.area(FamilyApi.Data.class).notices.size());

        MainActivity mainB = familyTab(b);
        AppDriver.clickMenu(mainB, R.id.main_toolbar_search);
        // The search screen is built through a controller so the test can tear it down afterwards;
        // it is destroyed before the tab is checked for the joined family.
        ActivityController<FamilySearchActivity> searching = Robolectric.buildActivity(FamilySearchActivity.class, AppDriver.nextStartedActivity()).setup();
        FamilySearchActivity search = searching.get();
        AppDriver.waitUntil("my invitation", () -> AppDriver.texts(search).contains("阳光之家 邀请加入"));
        tapInRow(search, R.id.list, "阳光之家 邀请加入", R.id.tv_agree);
        AppDriver.waitUntil("joined", () -> f.members.containsKey(b.id));
        searching.pause().stop().destroy();
        AppDriver.waitUntil("the family on B's tab", () -> shown(mainB) instanceof MyJiaFragment && "阳光之家".equals(title(mainB)));
    }

    @Test
    public void theFamilysRequestsNoticeShowsTheSameRequestsToAnswer() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a);
        // A notice with flag 0 from the second user to the first user's family is listed as a join
        // request waiting for an answer.
        FamilyApi.Notice n = new FamilyApi.Notice();
        n.familyId = f.id;
        n.userId = b.id;
        n.flag = "0";
        server.store.area(FamilyApi.Data.class).notices.add(n);
        // Logs in as the creator directly, with the password the user helper gives a mobile ending
        // in 1.
        AppDriver.login(a.mobile, "secret1");

        // The notices screen needs the family id as an extra, and it lists the same requests as
        // the add screen's second tab.
        FamilyCreateNoticeActivity notices = AppDriver.open(FamilyCreateNoticeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyCreateNoticeActivity.class).putExtra("familyId", f.id));
        AppDriver.waitUntil("the request", () -> AppDriver.texts(notices).contains("李四 申请加入"));
        tapInRow(notices, R.id.list, "李四 申请加入", R.id.tv_agree);
        AppDriver.waitUntil("agreed", () -> f.members.containsKey(b.id));
    }

    @Test
    public void refusedRequestsLeaveTheFamilyAsItWas() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a);
        FamilyApi.Notice n = new FamilyApi.Notice();
        n.familyId = f.id;
        n.userId = b.id;
        n.flag = "0";
        server.store.area(FamilyApi.Data.class).notices.add(n);

        MainActivity mainA = familyTab(a);
        tapItem(mainA, R.id.family_gridview, mainA.getString(R.string.text_add));
        FamilyMemberAddActivity add = openForResult(mainA, new ShadowActivity.IntentForResult[1]);
        ((ViewGroup) add.findViewById(R.id.main_tab)).getChildAt(1).performClick();
        AppDriver.waitUntil("the request", () -> AppDriver.texts(add).contains("李四 申请加入"));
        tapInRow(add, R.id.list, "李四 申请加入", R.id.tv_refuse);
        // Refusing sets the notice's state to 2 on the server. The family stays unchanged and the
        // request stays listed.
        AppDriver.waitUntil("refused", () -> "2".equals(n.state));
        assertFalse(f.members.containsKey(b.id));
        assertTrue(AppDriver.texts(add).contains("李四 申请加入"));
    }

    // ---- switch and quit ----

    @Test
    public void theTabsTitleRefreshedOverAMembersPageIsMyFamily() {
        Store.User a = user("13800000001", "张三");
        family("阳光之家", a, user("13800000002", "李四"));
        MainActivity main = familyTab(a);
        // The tab fragment is the parent of the page shown.
        FamilyFragment tab = (FamilyFragment) shown(main).getParentFragment();
        tab.onMyJiaFragmentMemberClickListener(tab.jia, 1); // a member's page as the tab's child
        AppDriver.settle();
        tab.onRefreshTitlte(); // as MainActivity calls it on a tab it keeps
        // After the refresh, the title must be the tab's own, not the name of the member whose
        // page is open.
        assertEquals("我的家", title(main));
    }

    @Test
    public void switchToAnotherFamilyOfMine() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        family("阳光之家", a, b);
        family("月亮之家", b);

        MainActivity main = familyTab(b);
        // The second user belongs to two families, and the tab opens on the first one made here.
        // The about item lists the others, so item 0 is the only other family.
        assertEquals("阳光之家", title(main));
        assertTrue(menuShows(main, R.id.main_toolbar_about));
        AppDriver.clickMenu(main, R.id.main_toolbar_about);
        AppDriver.waitUntil("the other families", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        pickAlertItem(0);
        AppDriver.waitUntil("the other family", () -> "月亮之家".equals(title(main)));
        // The second family has only the second user, so the grid shows that user but not the
        // creator of the first family.
        assertTrue(AppDriver.texts(main).contains("李四"));
        assertFalse(AppDriver.texts(main).contains("张三"));
    }

    @Test
    public void aMemberQuitsAfterConfirmingAndTheCreatorQuittingDissolvesTheFamily() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a, b);
        Store.Child baby = server.store.addChild(f.id, "小宝");

        MainActivity mainB = familyTab(b);
        // The register item acts as quit here. Confirming it leaves the family and brings back the
        // empty page.
        assertTrue(menuShows(mainB, R.id.main_toolbar_register));
        AppDriver.clickMenu(mainB, R.id.main_toolbar_register);
        confirm();
        AppDriver.waitUntil("the empty tab", () -> shown(mainB) instanceof MyJiaNullMember);
        assertFalse(f.members.containsKey(b.id));

        MainActivity mainA = familyTab(a);
        // When the creator quits, both the family and its child are removed from the store.
        AppDriver.clickMenu(mainA, R.id.main_toolbar_register);
        confirm();
        AppDriver.waitUntil("the empty tab", () -> shown(mainA) instanceof MyJiaNullMember);
        assertNull(server.store.family(f.id));
        assertNull(server.store.child(baby.id));
    }

    // ---- babies ----

    @Test
    public void addABabyWithAPhotoUploadedThroughThePicturePicker() throws Exception {
        Store.User a = user("13800000001", "张三");
        Store.Family f = family("阳光之家", a);
        MainActivity main = familyTab(a);
        tapItem(main, R.id.family_gridview, main.getString(R.string.text_add));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        FamilyMemberAddActivity add = openForResult(main, started);

        // The photo picker opens for a result from the add screen. Its negative button picks from
        // the gallery, and the positive one pressed after confirms the upload.
        add.findViewById(R.id.upload_photo_baby).performClick();
        ShadowActivity.IntentForResult[] pictureStarted = new ShadowActivity.IntentForResult[1];
        PictureActivity picture = openForResult(add, pictureStarted);
        AppDriver.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult pick = AppDriver.startedForResult(picture, Intent.ACTION_PICK);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "baby.png");
        // A real PNG is copied into the app cache and returned as the picked URI.
        Files.copy(new File("stubs/server/advert.png").toPath(), photo.toPath());
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The picture screen's result carries the uploaded file's id, and the baby record must
        // then hold that id.
        returnResult(add, pictureStarted[0], picture);
        String fileId = shadowOf(picture).getResultIntent().getStringExtra("id");
        assertNotNull(server.store.file(fileId));

        AppDriver.type(add, R.id.baby_add_name, "小宝");
        add.findViewById(R.id.tv_sex).performClick();
        // Sex item 1 is stored as the code 2.
        pickAlertItem(1);
        add.findViewById(R.id.baby_add_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so month index 4 becomes 05 in the stored
        // birthday.
        date.updateDate(2020, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        AppDriver.type(add, R.id.baby_add_interest, "画画");
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        // Committing finishes the add screen, and the grid is checked only after its result has
        // been passed to the tab.
        returnResult(main, started[0], add);

        assertTrue(AppDriver.texts(main).contains("小宝"));
        Store.Child baby = server.store.children().get(0);
        assertEquals(f.id, baby.familyId);
        assertEquals(Arrays.asList("小宝", "2", "2020-05-06", "画画", fileId), Arrays.asList(baby.name, baby.sex, baby.birthday, baby.interest, baby.logoId));
    }

    @Test
    public void theBabyFormRefusesAMissingNameBadNameNoBirthdayOrALongInterest() {
        Store.User a = user("13800000001", "张三");
        family("阳光之家", a);
        MainActivity main = familyTab(a);
        tapItem(main, R.id.family_gridview, main.getString(R.string.text_add));
        FamilyMemberAddActivity add = openForResult(main, new ShadowActivity.IntentForResult[1]);

        // Each commit fails on one field, in this order: the missing name, a name containing a
        // digit, the missing birthday, then an eleven-character interest.
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        assertEquals(add.getString(R.string.error_field_required_truename), AppDriver.latestToast());
        AppDriver.type(add, R.id.baby_add_name, "小宝2");
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        assertEquals(add.getString(R.string.error_valid_truename), AppDriver.latestToast());
        AppDriver.type(add, R.id.baby_add_name, "小宝");
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        assertEquals(add.getString(R.string.error_valid_birthday), AppDriver.latestToast());
        ((TextView) add.findViewById(R.id.baby_add_birthday)).setText("2020-05-06");
        AppDriver.type(add, R.id.baby_add_interest, "一二三四五六七八九十一");
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        assertEquals(add.getString(R.string.error_length_interest), AppDriver.latestToast());
        // Settling first lets any request that did go out reach the log before the log is
        // searched.
        AppDriver.settle();
        assertTrue(server.log().stream().noneMatch(l -> l.contains("/add/child/")));
        // The form stays open after each refusal.
        assertFalse(add.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileThePickerWasRecreatedIsUploaded() throws Exception {
        Store.User a = user("13800000001", "张三");
        AppDriver.login(a.mobile, "secret1");
        // The picker is built with no intent, and its positive button starts the camera with an
        // output URI in the extras.
        ActivityController<PictureActivity> picking = Robolectric.buildActivity(PictureActivity.class).setup();
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult capture = AppDriver.startedForResult(picking.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the path the camera was told to use, because the result intent
        // below is null.
        Files.copy(new File("stubs/server/advert.png").toPath(), new File(output.getPath()).toPath());
        PictureActivity picture = picking.recreate().get(); // the system ended it while the camera was in front
        shadowOf(picture).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the upload", picture::isFinishing);
        // The result intent's id must name a file stored on the server.
        assertNotNull(server.store.file(shadowOf(picture).getResultIntent().getStringExtra("id")));
    }

    /** Opens a member's screen from the grid, then the creator's setting screen for that member. */
    private <T extends Activity> T memberSettings(MainActivity main, String name, ShadowActivity.IntentForResult[] memberStarted,
                                                  MyJiaMemberActivity[] member, ShadowActivity.IntentForResult[] settingsStarted) {
        tapItem(main, R.id.family_gridview, name);
        // Both screens open for a result. The arrays hand their intents and the member screen back
        // to the caller so that each can be unwound later.
        member[0] = openForResult(main, memberStarted);
        AppDriver.settle();
        // The member screen's title is the tapped name.
        assertEquals(name, title(member[0]));
        AppDriver.clickMenu(member[0], R.id.main_toolbar_setting);
        return openForResult(member[0], settingsStarted); // its data not yet come
    }

    @Test
    public void theCreatorEditsABabyAndDeletesItOnlyWithTheRightPassword() throws Exception {
        Store.User a = user("13800000001", "张三");
        Store.Family f = family("阳光之家", a);
        Store.Child baby = server.store.addChild(f.id, "小宝");
        // Seeds the sex and birthday so the update screen has stored data to load.
        baby.sex = "1";
        baby.birthday = "2020-05-06";
        MainActivity main = familyTab(a);

        ShadowActivity.IntentForResult[] memberStarted = new ShadowActivity.IntentForResult[1];
        ShadowActivity.IntentForResult[] updateStarted = new ShadowActivity.IntentForResult[1];
        MyJiaMemberActivity[] member = new MyJiaMemberActivity[1];
        BabyUpdateActivity update = memberSettings(main, "小宝", memberStarted, member, updateStarted);
        update.findViewById(R.id.baby_add_birthday).performClick(); // before the baby's data: today to pick from
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).dismiss();
        // The birthday field shows the stored date once the baby's data arrives.
        AppDriver.waitUntil("the baby's data", () -> "2020-05-06".equals(((TextView) update.findViewById(R.id.baby_add_birthday)).getText().toString()));
        AppDriver.type(update, R.id.baby_add_name, "大宝");
        // A new photo from the camera, uploaded by PictureActivity; the host passes its result on.
        update.findViewById(R.id.upload_photo_baby).performClick();
        ShadowActivity.IntentForResult[] pictureStarted = new ShadowActivity.IntentForResult[1];
        PictureActivity picture = openForResult(update, pictureStarted);
        // This time the positive button starts the camera instead of the gallery.
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult capture = AppDriver.startedForResult(picture, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File("stubs/server/advert.png").toPath(), new File(output.getPath()).toPath());
        shadowOf(picture).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(update, pictureStarted[0], picture);
        String fileId = shadowOf(picture).getResultIntent().getStringExtra("id");
        // After the commit, the results are passed back in reverse order: from the update screen
        // to the member screen, then from the member screen to the tab.
        AppDriver.clickMenu(update, R.id.main_toolbar_commit);
        returnResult(member[0], updateStarted[0], update);
        returnResult(main, memberStarted[0], member[0]);
        assertEquals("大宝", baby.name);
        assertEquals(fileId, baby.logoId);
        assertNotNull(server.store.file(fileId));
        assertTrue(AppDriver.texts(main).contains("大宝"));

        BabyUpdateActivity again = memberSettings(main, "大宝", memberStarted, member, updateStarted);
        AppDriver.settle();
        AppDriver.click(again, R.id.btn_del_member);
        // Deleting asks for a confirmation, then for the user's password. A wrong password leaves
        // the child stored.
        confirm();
        answer("wrong1");
        assertEquals("密码输入错误", AppDriver.latestToast());
        assertNotNull(server.store.child(baby.id));
        AppDriver.click(again, R.id.btn_del_member);
        confirm();
        // With the right password the child is deleted, and both screens are unwound so the grid
        // drops the baby.
        answer("secret1");
        returnResult(member[0], updateStarted[0], again);
        returnResult(main, memberStarted[0], member[0]);
        assertNull(server.store.child(baby.id));
        assertFalse(AppDriver.texts(main).contains("大宝"));
    }

    // ---- members ----

    @Test
    public void theCreatorSetsAMembersRelationAndRemovesThatMember() {
        Store.User a = user("13800000001", "张三");
        Store.User b = user("13800000002", "李四");
        Store.Family f = family("阳光之家", a, b);
        server.store.addChild(f.id, "小宝");
        MainActivity main = familyTab(a);

        ShadowActivity.IntentForResult[] memberStarted = new ShadowActivity.IntentForResult[1];
        ShadowActivity.IntentForResult[] updateStarted = new ShadowActivity.IntentForResult[1];
        MyJiaMemberActivity[] member = new MyJiaMemberActivity[1];
        // The member's own id and flag, not the last member's (a baby), reach the setting screen.
        FamilyMemberUpdateActivity update = memberSettings(main, "李四", memberStarted, member, updateStarted);
        // The settings screen receives the member's user id in its userid extra.
        assertEquals(b.id, update.getIntent().getStringExtra("userid"));
        AppDriver.settle();
        update.findViewById(R.id.tv_dw).performClick();
        // Relation item 1 is saved as the code 2 in the family's member map.
        pickAlertItem(1);
        AppDriver.clickMenu(update, R.id.main_toolbar_commit);
        AppDriver.waitUntil("saved", () -> "修改成功".equals(AppDriver.latestToast()));
        assertEquals("2", f.members.get(b.id));

        // Removing a member needs only the confirmation, with no password step as for a baby.
        AppDriver.click(update, R.id.btn_del_member);
        confirm();
        returnResult(member[0], updateStarted[0], update);
        returnResult(main, memberStarted[0], member[0]);
        assertFalse(f.members.containsKey(b.id));
        assertFalse(AppDriver.texts(main).contains("李四"));
    }
}
