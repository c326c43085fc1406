/*
 * Drives the staff and class screens under Robolectric against the server's in-process store, then
 * checks both what the screens list and what the store holds after each action. The @Before method
 * seeds one school with a YZ head, a JS teacher in the first class, and a JZ parent whose child is
 * also in that class, plus two classes and two channels. Each test logs in, opens
 * ClassManageActivity with the grid intent, and walks from list to detail screens through
 * AppDriver. Results of child screens are passed back to the parent by hand with receiveResult,
 * which makes the parent list reload. The rows helper is also used by TeachingAndAttendanceTest.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.altelix.aikanbaobei.ui.activity.ClassAddActivity;
import com.altelix.aikanbaobei.ui.activity.ClassManageActivity;
import com.altelix.aikanbaobei.ui.activity.ClassModifyActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Staff and classes (the "人员管理" grid entry): classes, members, permissions, join requests.
 */
public class StaffAndClassesTest extends AppTest {

    Store store;
    Store.School school;
    /**
     * Created big first and small second, so the class list shows big at row 0 and small at row 1,
     * and the tests index rows by that order.
     */
    Store.SchoolClass big, small;
    /**
     * Created door first and room second; the channel list in ClassAddActivity shows room at row
     * 1, which the add test ticks.
     */
    Store.Channel door, room;
    Store.User head, teacher, parent;
    Store.Child kid;

    @Before
    public void school() {
        store = server.store;
        // newUser takes the mobile, password and display name; the tests later log in with the
        // same mobile and password pair.
        head = AppDriver.newUser("13700008001", "head01", "王园长");
        teacher = AppDriver.newUser("13700008002", "teach02", "李老师");
        parent = AppDriver.newUser("13700008003", "parent03", "张爸爸");
        school = store.addSchool("阳光幼儿园");
        store.addMember(head.id, school.code, "YZ");
        big = store.addClass(school.code, "大一班");
        small = store.addClass(school.code, "小二班");
        door = store.addChannel(school.code, "大门");
        room = store.addChannel(school.code, "教室");
        // addMember returns the new member, so its classId can be set in place, which puts the
        // teacher into big.
        store.addMember(teacher.id, school.code, "JS").classId = big.id;
        Store.Family family = store.addFamily("张家", parent.id);
        // This family label for the parent, together with the parent's mobile, is what the child's
        // detail screen lists.
        family.members.put(parent.id, "爸爸");
        kid = store.addChild(family.id, "张小明");
        // The child is placed into the school and class by setting its fields directly on the
        // store object.
        kid.schoolCode = school.code;
        kid.classId = big.id;
        // Links the parent's JZ membership to the child.
        store.addMember(parent.id, school.code, "JZ").childId = kid.id;
    }

    /** The intent the school home's grid entry sends (MyYuanIndexFragment). */
    Intent grid(Class<? extends Activity> target, String role) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), target);
        i.putExtra("schoolCode", school.code);
        i.putExtra("role", role);
        // The same role is sent under both role and menuRole.
        i.putExtra("menuRole", role);
        i.putExtra("sName", school.name());
        return i;
    }

    /**
     * Waits until the adapter has at least one row, so it only returns for a list that fills; it
     * cannot be used to check a list that stays empty.
     */
    static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        AppDriver.waitUntil("rows", () -> list.getAdapter().getCount() > 0);
        // Lays out the row views, so getChildAt and texts see every row and not only those already
        // drawn.
        shadowOf(list).populateItems();
        return AppDriver.texts(list);
    }

    @Test
    public void headAddsAClassWithAChannel() {
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        // Both seeded classes appear before any change.
        assertTrue(rows(manage, R.id.list).containsAll(java.util.Arrays.asList("大一班", "小二班")));

        AppDriver.click(manage, R.id.tv_class_add);
        // Captures the started intent before openNext, so the result can later be routed back to
        // manage with receiveResult under the same intent.
        Intent addIntent = shadowOf(manage).peekNextStartedActivityForResult().intent;
        ClassAddActivity add = AppDriver.openNext();
        ListView channels = add.findViewById(R.id.list);
        // Waits for the channel list to load before clicking a row in it.
        rows(add, R.id.list);
        // Row 1 is room, so only room.id is expected on the new class.
        shadowOf(channels).performItemClick(1);
        AppDriver.type(add, R.id.edtTxt_classname, "中三班");
        AppDriver.clickMenu(add, R.id.main_toolbar_add);
        AppDriver.waitUntil("class added", add::isFinishing);
        // Index 2 relies on the store listing a school's classes in insertion order: big, small,
        // then the new one.
        Store.SchoolClass added = store.classes(school.code).get(2);
        assertEquals("中三班", added.name);
        assertEquals(java.util.Collections.singleton(room.id), added.channelIds);
        // Hands the add screen's result to manage, which reloads its list and then shows the new
        // class.
        shadowOf(manage).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(rows(manage, R.id.list).contains("中三班"));
    }

    /** Taps OK on the showing dialog, after typing into its field when text is given. */
    static void dialogOk(String text) {
        android.app.Dialog d = AppDriver.dialog();
        // With null text the OK is tapped untouched, which is how the first confirmation dialog of
        // each two-step flow is passed.
        if (text != null) ((android.widget.EditText) d.findViewById(R.id.dialog_edit)).setText(text);
        d.findViewById(R.id.dialog_ok).performClick();
        // Lets the work started by OK run before the caller checks toasts or the store.
        AppDriver.settle();
    }

    @Test
    public void headRenamesAClassAndDeletesItOnlyWithTheRightPassword() {
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        rows(manage, R.id.list);
        ListView list = manage.findViewById(R.id.list);
        // item_right on row 1 opens the modify screen for small.
        list.getChildAt(1).findViewById(R.id.item_right).performClick();
        Intent modifyIntent = shadowOf(manage).peekNextStartedActivityForResult().intent;
        ClassModifyActivity modify = AppDriver.openNext();
        android.widget.EditText name = modify.findViewById(R.id.edtTxt_classname);
        // Waits until the class has loaded into the field, so the typed name is not overwritten by
        // a late load.
        AppDriver.waitUntil("class shown", () -> "小二班".equals(name.getText().toString()));
        AppDriver.type(modify, R.id.edtTxt_classname, "小三班");
        AppDriver.clickMenu(modify, R.id.main_toolbar_modify);
        AppDriver.waitUntil("class renamed", modify::isFinishing);
        // small is the store's own object, so the rename is seen on it directly.
        assertEquals("小三班", small.name);
        shadowOf(manage).receiveResult(modifyIntent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertTrue(rows(manage, R.id.list).contains("小三班"));

        // The same ListView is reused after the reload; row 1 is now the renamed class.
        list.getChildAt(1).findViewById(R.id.item_right).performClick();
        modifyIntent = shadowOf(manage).peekNextStartedActivityForResult().intent;
        modify = AppDriver.openNext();
        AppDriver.settle();
        AppDriver.click(modify, R.id.tv_class_delete);
        // Deleting takes two dialogs: a confirmation with no text, then a password prompt.
        dialogOk(null);
        dialogOk("wrong1");
        assertEquals("密码输入错误", AppDriver.latestToast());
        // After the wrong password the store still returns the same class object.
        assertEquals(small, store.schoolClass(small.id));

        AppDriver.click(modify, R.id.tv_class_delete);
        dialogOk(null);
        // The head's login password is accepted.
        dialogOk("head01");
        AppDriver.waitUntil("class deleted", modify::isFinishing);
        assertNull(store.schoolClass(small.id));
        shadowOf(manage).receiveResult(modifyIntent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        // Only big remains as the first text, and the row count below confirms there is a single
        // row.
        assertEquals(java.util.Collections.singletonList("大一班"), rows(manage, R.id.list).subList(0, 1));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void headSeesAChildWithItsParentsPhoneAndMovesItToAnotherClass() {
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        rows(manage, R.id.list);
        ((ListView) manage.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.item_left).performClick();
        // item_left opens the class's members screen.
        Activity members = AppDriver.openNext();
        // Lists the teacher first, then the child.
        assertEquals(java.util.Arrays.asList("李老师", "张小明"), rows(members, R.id.list));
        shadowOf((ListView) members.findViewById(R.id.list)).performItemClick(1);
        Intent detailIntent = shadowOf(members).peekNextStartedActivityForResult().intent;
        Activity detail = AppDriver.openNext();
        // The child's detail lists the family label and the parent's mobile from setup.
        assertTrue(rows(detail, R.id.list).containsAll(java.util.Arrays.asList("爸爸", "13700008003")));
        android.widget.TextView cls = detail.findViewById(R.id.tv_class);
        assertEquals("大一班", cls.getText().toString());

        // Tapping the class label opens a chooser in which item 1 is small.
        cls.performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        AppDriver.waitUntil("moved", () -> "小二班".equals(cls.getText().toString()));
        // The move is written to the store's child object.
        assertEquals(small.id, kid.classId);
        shadowOf(members).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // With the child moved, big lists only the teacher.
        assertEquals(java.util.Collections.singletonList("李老师"), rows(members, R.id.list));
    }

    /** From the staff grid entry: the class's members screen, then one member's detail. */
    Activity member(String role, int classRow, int memberRow) {
        // The role is passed through the grid intent, so callers can open the screens as a
        // different member type.
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, role));
        rows(manage, R.id.list);
        ((ListView) manage.findViewById(R.id.list)).getChildAt(classRow).findViewById(R.id.item_left).performClick();
        Activity members = AppDriver.openNext();
        rows(members, R.id.list);
        shadowOf((ListView) members.findViewById(R.id.list)).performItemClick(memberRow);
        return AppDriver.openNext();
    }

    @Test
    public void superHeadChangesATeachersRoleAndPermissionsThenRemovesHer() {
        // The head's membership is switched to CJZ in the store before login, so the app reads
        // that role.
        store.membersOf(head.id).get(0).role = "CJZ";
        Store.Member t = store.membersOf(teacher.id).get(0);
        AppDriver.login("13700008001", "head01");
        // Class row 0 is big and member row 0 is the teacher.
        Activity detail = member("CJZ", 0, 0);
        android.widget.TextView role = detail.findViewById(R.id.tv_role);
        AppDriver.waitUntil("teacher shown", () -> "教师".equals(role.getText().toString()));
        assertTrue(rows(detail, R.id.list).contains("13700008002"));
        role.performClick();
        // Item 0 of the role chooser sets YZ; item 1 sets JS back.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.waitUntil("made head", () -> "园长".equals(role.getText().toString()));
        assertEquals("YZ", t.role);
        // While the member is YZ the permission section is hidden.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.ll_permission).getVisibility());
        role.performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.waitUntil("teacher again", () -> "JS".equals(t.role));

        AppDriver.click(detail, R.id.tv_permission_set);
        Activity permissions = AppDriver.openNext();
        // Six permission rows are expected, in this order.
        assertEquals(java.util.Arrays.asList("人员管理", "菜谱管理", "通知管理", "考勤管理", "教学管理", "校园风采"),
                rows(permissions, R.id.list));
        // Ticking row 1 and saving leaves the member with exactly the permission LS_CPGL.
        shadowOf((ListView) permissions.findViewById(R.id.list)).performItemClick(1);
        AppDriver.clickMenu(permissions, R.id.main_toolbar_modify);
        AppDriver.waitUntil("saved", permissions::isFinishing);
        assertEquals(java.util.Collections.singleton("LS_CPGL"), t.permissions);

        // Removing a member also takes a confirmation, then the password.
        AppDriver.click(detail, R.id.tv_remove_member);
        dialogOk(null);
        dialogOk("head01");
        AppDriver.waitUntil("removed", detail::isFinishing);
        assertTrue(store.membersOf(teacher.id).isEmpty());
    }

    @Test
    public void teacherGoesStraightToHerClassAndSeesAChildsClass() {
        AppDriver.login("13700008002", "teach02");
        ClassManageActivity entry = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "JS"));
        // As JS the manage screen finishes at once and opens the members screen of the teacher's
        // own class.
        assertTrue(entry.isFinishing());
        Activity members = AppDriver.openNext();
        assertEquals(java.util.Arrays.asList("李老师", "张小明"), rows(members, R.id.list));
        shadowOf((ListView) members.findViewById(R.id.list)).performItemClick(1);
        Activity detail = AppDriver.openNext();
        assertTrue(rows(detail, R.id.list).contains("13700008003"));
        assertEquals("大一班", ((android.widget.TextView) detail.findViewById(R.id.tv_class)).getText().toString());
        // The remove section is hidden for a teacher.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.ll_remove).getVisibility());
    }

    @Test
    public void searchFindsAChildByNameAndByAParentsMobile() {
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        // A part of the child's name and the tail of the parent's mobile each find the child, and
        // each search opens a new results screen.
        for (String term : new String[]{"小明", "08003"}) {
            AppDriver.type(manage, R.id.edt_search_name, term);
            AppDriver.click(manage, R.id.btn_search);
            assertEquals(java.util.Collections.singletonList("张小明"), rows(AppDriver.openNext(), R.id.list));
        }
        // A blank term gives only the prompt toast.
        AppDriver.type(manage, R.id.edt_search_name, " ");
        AppDriver.click(manage, R.id.btn_search);
        assertEquals("请输入姓名或者手机号", AppDriver.latestToast());
    }

    @Test
    public void headAgreesAndRefusesRequestsToJoinTheSchool() {
        Store.User newTeacher = AppDriver.newUser("13700008004", "teach04", "赵老师");
        Store.User mother = AppDriver.newUser("13700008005", "mum05", "刘妈妈");
        // The girl belongs to a family but has no school yet.
        Store.Child girl = store.addChild(store.addFamily("刘家", mother.id).id, "刘小红");
        // Join requests live in the ClassData area of the store.
        schoolserver.ClassData requests = store.area(schoolserver.ClassData.class);
        requests.addJoinRequest(school.code, newTeacher.id, "");
        requests.addJoinRequest(school.code, mother.id, girl.id);
        // The parent is already a member; this request carries no child.
        requests.addJoinRequest(school.code, parent.id, "");
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        AppDriver.clickMenu(manage, R.id.main_toolbar_notice);
        Activity notices = AppDriver.openNext();
        List<String> texts = rows(notices, R.id.list);
        assertTrue(texts.containsAll(java.util.Arrays.asList("13700008003", "张爸爸申请加入幼儿园", "刘小红申请加入幼儿园")));
        ListView list = notices.findViewById(R.id.list);
        // Row 0 is refused and rows 1 and 2 are agreed; the check below shows that agree sets
        // state 1, refuse sets state 2, and that row 0 is the parent's request.
        list.getChildAt(0).findViewById(R.id.tv_refuse).performClick();
        list.getChildAt(1).findViewById(R.id.tv_agree).performClick();
        list.getChildAt(2).findViewById(R.id.tv_agree).performClick();
        AppDriver.waitUntil("answered", () -> requests.requestsOf(newTeacher.id).get(0).state.equals("1")
                && requests.requestsOf(mother.id).get(0).state.equals("1") && requests.requestsOf(parent.id).get(0).state.equals("2"));
        // An agreed request without a child makes a JS member.
        assertEquals("JS", store.membersOf(newTeacher.id).get(0).role);
        // An agreed request with a child puts the child into the school and links the mother's
        // membership to it.
        assertEquals(school.code, girl.schoolCode);
        assertEquals(girl.id, store.membersOf(mother.id).get(0).childId);
        // The refused parent keeps only the membership from setup.
        assertEquals(1, store.membersOf(parent.id).size());
        // Re-lays out the rows, so the answered state is drawn.
        shadowOf(list).populateItems();
        // A handled row shows its result and hides the agree and refuse buttons.
        assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_result).getVisibility());
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.ll_operation).getVisibility());
    }

    @Test
    public void anAgreedRequestOfAMemberTheHeadRemovedIsListedAsHandled() {
        // addJoinRequest returns the request, so it can be marked agreed with state 1 before the
        // screens run.
        store.area(schoolserver.ClassData.class).addJoinRequest(school.code, teacher.id, "").state = "1";
        AppDriver.login("13700008001", "head01");
        // Class row 0, member row 0 is the teacher whose request was agreed.
        Activity detail = member("YZ", 0, 0);
        AppDriver.click(detail, R.id.tv_remove_member);
        dialogOk(null);
        dialogOk("head01");
        AppDriver.waitUntil("removed", detail::isFinishing);

        // A fresh manage screen is opened to reach the notices.
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        AppDriver.clickMenu(manage, R.id.main_toolbar_notice);
        Activity notices = AppDriver.openNext();
        assertTrue(rows(notices, R.id.list).contains("13700008002"));
        android.view.View row = ((ListView) notices.findViewById(R.id.list)).getChildAt(0);
        // Even with the teacher removed, the old agreed request is shown as handled, with no
        // buttons.
        assertEquals(android.view.View.GONE, row.findViewById(R.id.ll_operation).getVisibility());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.iv_result).getVisibility());
    }

    @Test
    public void classNamesAreCheckedAndAClassWithMembersStays() {
        AppDriver.login("13700008001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        rows(manage, R.id.list);
        AppDriver.click(manage, R.id.tv_class_add);
        ClassAddActivity add = AppDriver.openNext();
        // An empty name is rejected with a toast.
        AppDriver.clickMenu(add, R.id.main_toolbar_add);
        assertEquals("请输入班级名称", AppDriver.latestToast());
        // Seven characters are one more than the six allowed.
        AppDriver.type(add, R.id.edtTxt_classname, "一二三四五六七");
        AppDriver.clickMenu(add, R.id.main_toolbar_add);
        assertEquals("班级名称最多6个字", AppDriver.latestToast());
        AppDriver.settle();
        // Neither rejected name reached the store.
        assertEquals(2, store.classes(school.code).size());

        ListView list = manage.findViewById(R.id.list);
        // Row 0 is big, which holds the teacher and the child.
        list.getChildAt(0).findViewById(R.id.item_right).performClick();
        ClassModifyActivity modify = AppDriver.openNext();
        AppDriver.settle();
        AppDriver.click(modify, R.id.tv_class_delete);
        dialogOk(null);
        // The member check runs after the first OK, so no password dialog follows.
        assertEquals("请清空班级中的宝贝后，再执行此操作！", AppDriver.latestToast());
        assertNull(AppDriver.dialog());

        // members not known (their request failed): not taken for an empty class
        list.getChildAt(0).findViewById(R.id.item_right).performClick();
        ClassModifyActivity unknown = AppDriver.openNext();
        // The members request fails while offline, so this screen does not know who is in the
        // class.
        AppDriver.offline(AppDriver::settle);
        AppDriver.click(unknown, R.id.tv_class_delete);
        dialogOk(null);
        // With the members unknown, delete stops after the first OK.
        assertNull(AppDriver.dialog());

        list.getChildAt(1).findViewById(R.id.item_right).performClick();
        modify = AppDriver.openNext();
        // small's members load here while it is still empty.
        AppDriver.settle();
        // The child is moved in only after the screen has loaded, so the check that follows the
        // password sees a member the screen did not load.
        kid.classId = small.id;
        AppDriver.click(modify, R.id.tv_class_delete);
        dialogOk(null);
        dialogOk("head01");
        assertEquals("请清空班级中的宝贝后，再执行此操作！", AppDriver.latestToast());
        // The screen stays open and the class stays in the store.
        assertFalse(modify.isFinishing());
        assertEquals(small, store.schoolClass(small.id));
    }
}
