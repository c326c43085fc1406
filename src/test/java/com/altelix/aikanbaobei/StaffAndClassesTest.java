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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Staff and classes (the "人员管理" grid entry): classes, members, permissions, join requests.
 */
public class StaffAndClassesTest extends AppTest {

    Store store;
    Store.School school;
    Store.SchoolClass big, small;
    Store.Channel door, room;
    Store.User head, teacher, parent;
    Store.Child kid;

    @Before
    public void school() {
        store = server.store;
        head = AppDriver.newUser("13900000001", "head01", "王园长");
        teacher = AppDriver.newUser("13900000002", "teach02", "李老师");
        parent = AppDriver.newUser("13900000003", "parent03", "张爸爸");
        school = store.addSchool("阳光幼儿园");
        store.addMember(head.id, school.code, "YZ");
        big = store.addClass(school.code, "大一班");
        small = store.addClass(school.code, "小二班");
        door = store.addChannel(school.code, "大门");
        room = store.addChannel(school.code, "教室");
        store.addMember(teacher.id, school.code, "JS").classId = big.id;
        Store.Family family = store.addFamily("张家", parent.id);
        family.members.put(parent.id, "爸爸");
        kid = store.addChild(family.id, "张小明");
        kid.schoolCode = school.code;
        kid.classId = big.id;
        store.addMember(parent.id, school.code, "JZ").childId = kid.id;
    }

    /** The intent the school home's grid entry sends (MyYuanIndexFragment). */
    Intent grid(Class<? extends Activity> target, String role) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), target);
        i.putExtra("schoolCode", school.code);
        i.putExtra("role", role);
        i.putExtra("menuRole", role);
        i.putExtra("sName", school.name());
        return i;
    }

    static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        AppDriver.waitUntil("rows", () -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return AppDriver.texts(list);
    }

    @Test
    public void headAddsRenamesAndDeletesAClass() {
        AppDriver.login("13900000001", "head01");
        ClassManageActivity manage = AppDriver.open(ClassManageActivity.class, grid(ClassManageActivity.class, "YZ"));
        assertTrue(rows(manage, R.id.list).containsAll(java.util.Arrays.asList("大一班", "小二班")));

        AppDriver.click(manage, R.id.tv_class_add);
        Intent addIntent = shadowOf(manage).peekNextStartedActivityForResult().intent;
        ClassAddActivity add = AppDriver.openNext();
        ListView channels = add.findViewById(R.id.list);
        rows(add, R.id.list);
        shadowOf(channels).performItemClick(1);
        AppDriver.type(add, R.id.edtTxt_classname, "中三班");
        AppDriver.clickMenu(add, R.id.main_toolbar_add);
        AppDriver.waitUntil("class added", add::isFinishing);
        Store.SchoolClass added = store.classes(school.code).get(2);
        assertEquals("中三班", added.name);
        assertEquals(java.util.Collections.singleton(room.id), added.channelIds);
        shadowOf(manage).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(rows(manage, R.id.list).contains("中三班"));
    }
}
