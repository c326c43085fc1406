/*
 * Drives the app's school tab end to end against an in-process school server. Tests seed users,
 * memberships, classes, children or channels through AppDriver and server.store, log in, and wait
 * until the tab shows the page built from the server's answer for the expected role. They then tap
 * grid entries, toolbar items and dialogs, and check the started intents, toasts and store
 * afterwards. The helpers page, shown, grid and entries read the page nested inside
 * MyYuanFragment, so they only work after loginToSchool or waitForRole has returned. Several tests
 * change store objects between two logins so that the next answer differs.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.models.MySchool;
import com.altelix.aikanbaobei.models.MySchoolMenu;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.ui.activity.CreateSchoolActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.MonitorActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolIntroduceActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolVideoSettingActivity;
import com.altelix.aikanbaobei.ui.fragment.FindYuanFragment;
import com.altelix.aikanbaobei.ui.fragment.MyYuanFindFragment;
import com.altelix.aikanbaobei.ui.fragment.MyYuanFragment;
import com.altelix.aikanbaobei.ui.fragment.MyYuanIndexFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import schoolserver.ChinaMobile;
import schoolserver.NoticeApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MySchoolTest extends AppTest {

    private static final String HEAD = "13900000001"; // the seed's head of 阳光幼儿园, password 123456

    /**
     * Returns the live store object rather than a copy, so a test that sets video, info or
     * introduction on it changes what the server answers next.
     */
    private Store.School school() {
        return server.store.schools().get(0);
    }

    /** A user with a place in a school; a parent's place is for a new child (in a class when className is set). */
    private Store.User member(String mobile, Store.School school, String role, String className) {
        // Every member gets password secret1, and a display name from the last four digits:
        // "13800000002".substring(7) is "0002".
        Store.User u = AppDriver.newUser(mobile, "secret1", "用户" + mobile.substring(7));
        Store.Member m = server.store.addMember(u.id, school.code, role);
        // The class id is an empty string, not null, when no class is named; each call that names
        // a class adds one through addClass.
        String classId = className == null ? "" : server.store.addClass(school.code, className).id;
        // For "JZ" the class goes on the new child and the member points at that child; for every
        // other role the member holds the class itself.
        if ("JZ".equals(role)) {
            // The child is named from the last two digits, so 13800000002 gets 宝宝02, which the
            // parent's title shows as <宝宝02>.
            Store.Child child = server.store.addChild(null, "宝宝" + mobile.substring(9));
            child.schoolCode = school.code;
            child.classId = classId;
            m.childId = child.id;
        } else {
            m.classId = classId;
        }
        return u;
    }

    /** The page tab 0 shows, once the server's answer built it. */
    private static Fragment page(MainActivity main) {
        // Only an added MyYuanFragment counts; its child container holds the real page (visitor or
        // index). The method returns null until that exists, which the wait loops read as not
        // ready yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyYuanFragment && f.isAdded()) {
                return f.getChildFragmentManager().findFragmentById(R.id.my_yuan_container);
            }
        }
        return null;
    }

    private static MySchool shown(MainActivity main) {
        Fragment page = page(main);
        // The MySchool comes from the page's arguments, so it reflects the answer that page was
        // built from, not the current store.
        return page == null ? null : (MySchool) page.getArguments().getSerializable("mySchool");
    }

    /** Logs in and waits for the school page of the server's answer (the cache may show an older one first). */
    private static MainActivity loginToSchool(String mobile, String password, String role) {
        // Drains every queued start so that later nextStartedActivity calls see only starts caused
        // by the test's own taps; a second login in the same test relies on this.
        while (AppDriver.nextStartedActivity() != null) {
            // what the screens before started is passed over
        }
        MainActivity main = AppDriver.login(mobile, password);
        waitForRole(main, role);
        return main;
    }

    static void waitForRole(MainActivity main, String role) {
        // Also requires the page's view, so grid lookups after the wait never hit a null view.
        AppDriver.waitUntil("the " + role + " page", () -> shown(main) != null && role.equals(shown(main).role)
                && page(main).getView() != null);
    }

    private static AdapterView<?> grid(MainActivity main) {
        // Valid only once waitForRole has passed, since page(main) and its view must be non-null.
        return (AdapterView<?>) page(main).getView().findViewById(R.id.gridview);
    }

    private static List<String> entries(MainActivity main) {
        List<String> out = new ArrayList<String>();
        AdapterView<?> grid = grid(main);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Entries come back in adapter order, the order the user sees in the grid.
            out.add(((MySchoolMenu) grid.getAdapter().getItem(i)).text);
        }
        return out;
    }

    private static void tap(MainActivity main, String entry) {
        AdapterView<?> grid = grid(main);
        // The position is also passed as the id, and the cell view at that position goes to the
        // click listener as a real tap would.
        int i = entries(main).indexOf(entry);
        grid.performItemClick(grid.getChildAt(i), i, i);
        // Settling runs the posted work (intents, toasts, fragment swaps) before the caller
        // asserts.
        AppDriver.settle();
    }

    private static boolean menuShows(MainActivity main, int itemId) {
        // Settles first because the toolbar menu is rebuilt by posted work after the page changes,
        // so reading it at once could see the previous role's items.
        AppDriver.settle();
        return ((Toolbar) main.findViewById(R.id.include_toolbar)).getMenu().findItem(itemId).isVisible();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void aUserWithoutSchoolSeesTheVisitorPageThatOpensCreateAndFind() {
        AppDriver.newUser("13800000001", "secret1", "张三");
        MainActivity main = loginToSchool("13800000001", "secret1", "YK");
        assertTrue(page(main) instanceof MyYuanFindFragment);
        assertEquals(List.of("创建园", "找园"), entries(main));

        tap(main, "创建园");
        Intent create = AppDriver.nextStartedActivity();
        assertEquals(CreateSchoolActivity.class.getName(), create.getComponent().getClassName());
        // The create entry starts CreateSchoolActivity with action "create"; the head's info menu
        // opens the same activity to edit an existing school.
        assertEquals("create", create.getAction());

        tap(main, "找园");
        // Finding a school starts no activity; it shows a FindYuanFragment inside the main
        // activity.
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FindYuanFragment && f.isVisible()));
    }

    @Test
    public void headAndParentEachSeeTheirOwnGridWhoseEntriesOpenTheirScreens() {
        MainActivity main = loginToSchool(HEAD, "123456", "YZ");
        assertTrue(page(main) instanceof MyYuanIndexFragment);
        assertEquals("阳光幼儿园", title(main));
        assertEquals(2, shown(main).fList.size());
        assertEquals(List.of("视频监控", "人员管理", "菜谱管理", "通知管理", "校园安全", "考勤管理", "教学管理", "精彩时间", "校园风采"),
                entries(main));
        assertTrue(menuShows(main, R.id.menu_school_info));
        assertTrue(menuShows(main, R.id.menu_school_video));
        tap(main, "菜谱管理");
        Intent recipe = AppDriver.nextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), recipe.getComponent().getClassName());
        // The recipe screen gets the menu role and the school code as extras; for a parent it also
        // gets the child's class name.
        assertEquals("YZ", recipe.getStringExtra("menuRole"));
        assertEquals(school().code, recipe.getStringExtra("schoolCode"));
        tap(main, "校园安全");
        // With no hardware bound, the security entry only toasts and opens nothing.
        assertEquals("尚未绑定硬件设备！", AppDriver.latestToast());

        member("13800000002", school(), "JZ", "小一班");
        main = loginToSchool("13800000002", "secret1", "JZ");
        // A parent's title joins the school name and the child's name in angle brackets.
        assertEquals("阳光幼儿园<宝宝02>", title(main));
        assertEquals(List.of("实时视频", "园内通知", "园内食谱", "课程表", "签到打卡", "精彩时间", "校园风采", "联系老师", "安全行车"),
                entries(main));
        // A parent sees neither the info nor the video settings menu item.
        assertFalse(menuShows(main, R.id.menu_school_info));
        assertFalse(menuShows(main, R.id.menu_school_video));
        tap(main, "园内食谱");
        Intent parentRecipe = AppDriver.nextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), parentRecipe.getComponent().getClassName());
        assertEquals("小一班", parentRecipe.getStringExtra("className"));
    }

    @Test
    public void theGridRefusesEntriesTheUserCannotUseYet() {
        // A teacher with no class, in a school whose video flag is off.
        member("13800000003", school(), "JS", null);
        school().video = false;
        MainActivity main = loginToSchool("13800000003", "secret1", "JS");
        tap(main, "通知管理");
        assertEquals("尚未加入班级，不能查看园内通知！", AppDriver.latestToast());
        tap(main, "教学管理");
        assertEquals("尚未加入班级，不能查看课程表！", AppDriver.latestToast());
        tap(main, "视频监控");
        assertEquals("对不起，您还没有开通此项业务，请联系幼儿园开通！", AppDriver.latestToast());
        // None of the three refused taps started a screen.
        assertNull(AppDriver.nextStartedActivity());

        // A parent whose child has no class is refused live video for that reason, before any
        // ordering is offered.
        member("13800000004", school(), "JZ", null);
        MainActivity parent = loginToSchool("13800000004", "secret1", "JZ");
        tap(parent, "实时视频");
        assertEquals("尚未加入班级，不能查看实时视频！", AppDriver.latestToast());
    }

    /** Taps an options menu entry of the page and opens the screen it starts. */
    private static <T extends Activity> T openFromMenu(MainActivity main, int itemId) {
        AppDriver.clickMenu(main, itemId);
        return AppDriver.openNext();
    }

    private static AlertDialog alert(String title) {
        // The title is part of the condition because an earlier dialog can still be the latest one
        // while the new dialog is on its way.
        AppDriver.waitUntil("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the showing widget dialog (if it has a field) and taps its OK. */
    static void answerDialog(String text) {
        android.app.Dialog d = AppDriver.dialog();
        // A null text answers a confirm-only dialog, which has no edit field.
        if (text != null) {
            ((EditText) d.findViewById(R.id.dialog_edit)).setText(text);
        }
        // Settling after OK lets the dialog's request and any follow-up dialog or toast appear
        // before the next step.
        d.findViewById(R.id.dialog_ok).performClick();
        AppDriver.settle();
    }

    private static String dialogTitle() {
        return ((TextView) AppDriver.dialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void theHeadReadsTheSchoolInfoInAnEditableFormAndSavesIt() {
        MainActivity main = loginToSchool(HEAD, "123456", "YZ");
        CreateSchoolActivity info = openFromMenu(main, R.id.menu_school_info);
        EditText name = info.findViewById(R.id.school_name);
        // The info form is filled by an answer that comes later, so the test waits for the name
        // before checking the other fields.
        AppDriver.waitUntil("the school's info", () -> "阳光幼儿园".equals(name.getText().toString()));
        assertEquals("幼儿园信息", title(info));
        // An enabled name field means the head gets the form in edit mode.
        assertTrue(name.isEnabled());
        assertEquals("024-23456789", ((EditText) info.findViewById(R.id.school_phone)).getText().toString());

        AppDriver.type(info, R.id.school_phone, "024-87654321");
        AppDriver.clickMenu(info, R.id.main_toolbar_commit);
        // Committing saves and closes the screen; by then the store holds the new phone under
        // SCHOOLTEL.
        AppDriver.waitUntil("the screen to close", info::isFinishing);
        assertEquals("024-87654321", school().info.get("SCHOOLTEL"));
    }

    @Test
    public void aParentSwitchesToAnotherChildAndTheHomeShowsThatChildsSchool() {
        Store.School other = server.store.addSchool("月亮幼儿园");
        Store.User parent = member("13800000005", school(), "JZ", "小一班");
        // The second membership in the other school is given a child that has no class.
        Store.Member second = server.store.addMember(parent.id, other.code, "JZ");
        Store.Child child = server.store.addChild(null, "二宝");
        child.schoolCode = other.code;
        second.childId = child.id;

        MainActivity main = loginToSchool("13800000005", "secret1", "JZ");
        assertEquals("阳光幼儿园<宝宝05>", title(main));
        assertTrue(menuShows(main, R.id.menu_school_change_child));
        AppDriver.clickMenu(main, R.id.menu_school_change_child);
        AlertDialog choose = alert("选择宝宝");
        // The chooser lists only the other child, not the one shown now.
        assertEquals(List.of("二宝"), List.of(shadowOf(choose).getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        shadowOf(choose).clickOnItem(0);
        // Waits on the shown childId, since switching child rebuilds the page from a new answer.
        AppDriver.waitUntil("the other child's home", () -> child.id.equals(shown(main).childId) && page(main).getView() != null);
        assertEquals("月亮幼儿园<二宝>", title(main));
    }

    @Test
    public void aHeadOfTwoSchoolsSwitchesSchoolAndARefusedSwitchKeepsTheHome() {
        Store.School other = server.store.addSchool("月亮幼儿园");
        // A CJZ member with no class; the test checks that this role gets switch and create but
        // not quit.
        Store.User boss = member("13800000006", school(), "CJZ", null);
        Store.Member there = server.store.addMember(boss.id, other.code, "CJZ");

        MainActivity main = loginToSchool("13800000006", "secret1", "CJZ");
        assertEquals("阳光幼儿园", title(main));
        assertTrue(menuShows(main, R.id.menu_school_switch));
        assertTrue(menuShows(main, R.id.menu_school_create));
        assertFalse(menuShows(main, R.id.menu_school_quit));
        AppDriver.clickMenu(main, R.id.menu_school_switch);
        AlertDialog choose = alert("选择园");
        // The membership is removed after the list was built, so the tap asks for a switch the
        // server now refuses.
        server.store.removeMember(there); // taken away while the list is open
        shadowOf(choose).clickOnItem(0);
        AppDriver.waitUntil("the refusal", () -> "您不在该园".equals(AppDriver.latestToast()));
        // After the refusal the page still shows the first school.
        assertEquals("阳光幼儿园", shown(main).name);

        // Adding the membership back makes the second attempt succeed.
        server.store.addMember(boss.id, other.code, "CJZ");
        AppDriver.clickMenu(main, R.id.menu_school_switch);
        shadowOf(alert("选择园")).clickOnItem(0);
        AppDriver.waitUntil("the other school's home", () -> other.code.equals(shown(main).schoolCode) && page(main).getView() != null);
        assertEquals("月亮幼儿园", title(main));
    }

    @Test
    public void quittingAsksThePasswordRefusesAWrongOneAndThenLeavesTheSchool() {
        Store.User teacher = member("13800000007", school(), "JS", "小一班");
        MainActivity main = loginToSchool("13800000007", "secret1", "JS");
        AppDriver.clickMenu(main, R.id.menu_school_quit);
        assertEquals("此操作将会把您从【阳光幼儿园】中删除。", dialogTitle());
        // The first dialog only confirms; the second asks for the password.
        answerDialog(null);
        answerDialog("wrong11");
        assertEquals("密码输入错误", AppDriver.latestToast());
        // A wrong password leaves the one membership in place.
        assertEquals(1, server.store.membersOf(teacher.id).size());

        AppDriver.clickMenu(main, R.id.menu_school_quit);
        answerDialog(null);
        answerDialog("secret1");
        // After quitting, the user has no school and the page becomes the visitor page with role
        // YK.
        waitForRole(main, "YK");
        assertEquals("退出成功", AppDriver.latestToast());
        assertTrue(server.store.membersOf(teacher.id).isEmpty());
        assertTrue(page(main) instanceof MyYuanFindFragment);
    }

    @Test
    public void aTeacherOpensNoticesAsTheHeadOnlyOnceTheHeadPermitsIt() {
        Store.User teacher = member("13800000007", school(), "JS", "小一班");
        Store.Member place = server.store.membersOf(teacher.id).get(0);
        // A notice posted by the seeded head and aimed at the teacher's own class, so it shows in
        // the teacher's list either way.
        NoticeApi.Post notice = new NoticeApi.Post(false, school().code, server.store.userByMobile(HEAD).id);
        notice.title = "园务会";
        notice.roleTypes.add("1");
        notice.classIds.add(place.classId);
        server.store.area(NoticeApi.Data.class).posts.add(notice);
        // Runs twice: first without the LS_TZGL permission, then with it added to the teacher's
        // member record before the second login.
        for (boolean permitted : new boolean[]{false, true}) {
            if (permitted) place.permissions.add("LS_TZGL");
            MainActivity main = loginToSchool("13800000007", "secret1", "JS");
            // With the permission, the server marks the notice entry with role YZ, and the screen
            // opens with the head's rights.
            String menuRole = permitted ? "YZ" : "JS";
            // Waits for the server's grid, because a cached grid from the first pass could still
            // carry the old role.
            AppDriver.waitUntil("the server's grid", () -> shown(main).menus.stream()
                    .anyMatch(e -> "LS_TZGL".equals(e.code) && menuRole.equals(e.role)));
            tap(main, "通知管理");
            Activity notices = AppDriver.openNext();
            AppDriver.waitUntil("the notice", () -> AppDriver.texts(notices).contains("园务会"));
            // The delete control shows only when the notice screen opened with the head's rights.
            assertEquals(permitted ? View.VISIBLE : View.GONE, notices.findViewById(R.id.tv_delete).getVisibility());
        }
    }

    @Test
    public void theHeadEditsTheIntroductionWithAPictureAndAParentReadsIt() {
        MainActivity main = loginToSchool(HEAD, "123456", "YZ");
        SchoolIntroduceActivity intro = openFromMenu(main, R.id.menu_school_introduce);
        EditText text = intro.findViewById(R.id.edit_school_introduce);
        // The seeded introduction loads asynchronously; the field is enabled for the head.
        AppDriver.waitUntil("the introduction", () -> text.getText().toString().startsWith("阳光幼儿园创办于2008年"));
        assertTrue(text.isEnabled());
        text.setText("我们有大操场。");
        AppDriver.click(intro, R.id.btn_upload_image);
        // Uploading starts a picker for result; the reply carries the stored file's id under "id",
        // as the picker would return it.
        ShadowActivity.IntentForResult pick = shadowOf(intro).getNextStartedActivityForResult();
        String picture = server.store.putFile(new byte[]{1, 2, 3}, "image/png", "p.png", "p.png");
        shadowOf(intro).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", picture));
        AppDriver.clickMenu(intro, R.id.menu_item_introduce_add);
        AppDriver.waitUntil("the answer", () -> "保存成功".equals(AppDriver.latestToast()));
        assertEquals("我们有大操场。", school().introduction);
        // Saving stores the new text and exactly the one uploaded picture id.
        assertEquals(List.of(picture), school().introFileIds);

        member("13800000008", school(), "JZ", "小一班");
        // A parent opens the same screen read-only: the field is disabled and the upload button is
        // hidden, but the picture list shows the one picture.
        main = loginToSchool("13800000008", "secret1", "JZ");
        SchoolIntroduceActivity read = openFromMenu(main, R.id.menu_school_introduce);
        EditText shownText = read.findViewById(R.id.edit_school_introduce);
        ListView pictures = read.findViewById(R.id.listview);
        AppDriver.waitUntil("the introduction", () -> pictures.getAdapter().getCount() == 1);
        assertEquals("我们有大操场。", shownText.getText().toString());
        assertFalse(shownText.isEnabled());
        assertFalse(read.findViewById(R.id.btn_upload_image).isShown());
    }

    @Test
    public void theHeadOpensAChannelForTrialAndTheScreenShowsItTickedNextTime() {
        MainActivity main = loginToSchool(HEAD, "123456", "YZ");
        SchoolVideoSettingActivity setting = openFromMenu(main, R.id.menu_school_video);
        ListView list = setting.findViewById(R.id.list);
        // The seeded school has three channels.
        AppDriver.waitUntil("the channels", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 1); // 操场
        AppDriver.clickMenu(setting, R.id.main_toolbar_commit);
        AppDriver.waitUntil("the screen to close", setting::isFinishing);
        assertEquals("设置成功", AppDriver.latestToast());
        List<Store.Channel> channels = server.store.channels(school().code);
        // Only the ticked channel, index 1, is stored as open for trial.
        assertEquals(List.of(false, true, false), channels.stream().map(c -> c.trialOpen).collect(java.util.stream.Collectors.toList()));

        SchoolVideoSettingActivity again = openFromMenu(main, R.id.menu_school_video);
        ListView list2 = again.findViewById(R.id.list);
        AppDriver.waitUntil("the ticks", () -> list2.getAdapter().getCount() == 3
                && "1".equals(((VideoChannel) list2.getAdapter().getItem(1)).state));
        assertNull(((VideoChannel) list2.getAdapter().getItem(0)).state);

        // Opens the monitor as it is opened for a found school; only channels open for trial are
        // listed, here the one ticked.
        Intent trial = new Intent(main, MonitorActivity.class).setAction("qryOpenVideoInfo").putExtra("schoolCode", school().code);
        ListView open = AppDriver.open(MonitorActivity.class, trial).findViewById(R.id.list); // a found school's video
        AppDriver.waitUntil("the trial channel", () -> open.getAdapter().getCount() == 1);
        assertEquals("操场", ((VideoChannel) open.getAdapter().getItem(0)).vname);
    }

    @Test
    public void aParentsVideoPlanOrderIsRefusedWhileTheCarrierSaysUnpaid() {
        // With the school's video off, the parent must order a plan before live video.
        school().video = false;
        Store.User parent = member("13800000009", school(), "JZ", "小一班");
        MainActivity main = loginToSchool("13800000009", "secret1", "JZ");
        order(main, 1);
        // By default the carrier's payment check refuses, so the order fails and no plan is
        // stored.
        assertEquals("订购失败：中国移动未确认付费，业务未开通", AppDriver.latestToast());
        ChinaMobile carrier = server.store.area(ChinaMobile.class);
        assertFalse(carrier.hasPlan(parent.id, school().code, shown(main).childId));

        carrier.payment = o -> true; // only a test may say paid
        order(main, 0);
        assertEquals("订购成功，视频业务已开通", AppDriver.latestToast());
        // A fresh login reads the school again; after a paid order its video flag is true.
        MainActivity again = AppDriver.login("13800000009", "secret1");
        AppDriver.waitUntil("the home with video", () -> shown(again) != null && shown(again).video);
    }

    /** Taps 实时视频, agrees to order, picks a rate, reserves and confirms with the texted code. */
    private void order(MainActivity main, int rate) {
        tap(main, "实时视频");
        assertEquals("您还没有订购此项业务，赶快订购吧！", dialogTitle());
        answerDialog(null);
        AlertDialog rates = alert("请您选择您要的资费：");
        // Two rates: index 0 is the monthly one and index 1 the yearly one, as the code dialog's
        // title checks.
        assertEquals(2, rates.getListView().getCount());
        rates.getListView().performItemClick(null, rate, rate);
        rates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation code dialog is the app's own dialog with an edit field, which the rate
        // list is not.
        AppDriver.waitUntil("the code dialog", () -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.dialog_edit) != null);
        assertTrue(dialogTitle().contains(rate == 0 ? "看宝贝视频包月5元" : "看宝贝视频包年50元"));
        // The toast count is taken before answering, so the wait notices the carrier's answer even
        // if its text equals an earlier toast.
        int toasts = ShadowToast.shownToastCount();
        // The code is the one texted to 13800000009, so this helper serves only that parent.
        answerDialog(AppDriver.checkCode("13800000009"));
        AppDriver.waitUntil("the carrier's answer", () -> ShadowToast.shownToastCount() > toasts);
    }
}
