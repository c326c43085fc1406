/*
 * Checks the screen that lists a school's teachers for a parent. The screen is opened with the
 * school code and role extras. The server answers with members of that school in roles YZ and JS
 * only; JZ members and staff of other schools are left out, and tapping a row starts a phone call
 * to that member's mobile. A user who belongs to no school gets the server's refusal as a toast
 * and an empty list.
 */
package com.altelix.aikanbaobei;

import android.content.Intent;
import android.widget.ListView;

import com.altelix.aikanbaobei.ui.activity.ContactTeacherActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;

public class ContactTeacherTest extends AppTest {

    @Test
    public void parentSeesTheSchoolsTeachersAndATapCallsOne() {
        Store.School school = server.store.addSchool("阳光幼儿园");
        Store.School other = server.store.addSchool("月亮幼儿园");
        // The five users carry roles YZ, JS and JZ across two schools; only the first two of this
        // school should be listed.
        server.store.addMember(AppDriver.newUser("13800000030", "secret1", "王园长").id, school.code, "YZ");
        server.store.addMember(AppDriver.newUser("13800000031", "secret1", "李老师").id, school.code, "JS");
        server.store.addMember(AppDriver.newUser("13800000032", "secret1", "赵老师").id, other.code, "JS");
        server.store.addMember(AppDriver.newUser("13800000033", "secret1", "钱爸爸").id, school.code, "JZ");
        server.store.addMember(AppDriver.newUser("13800000034", "secret1", "张妈妈").id, school.code, "JZ");
        AppDriver.login("13800000034", "secret1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactTeacherActivity.class);
        intent.putExtra("schoolCode", school.code);
        intent.putExtra("role", "JZ");
        intent.putExtra("menuRole", "JZ");
        ContactTeacherActivity contact = AppDriver.open(ContactTeacherActivity.class, intent);
        ListView list = (ListView) contact.findViewById(R.id.list);
        // Waits for exactly two rows: the principal and 李老师, in that order.
        AppDriver.waitUntil("teachers", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("王园长", "李老师"), AppDriver.texts(list));

        // Row 1 is 李老师, so the call intent carries her mobile as a tel: URI.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent call = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000031", call.getDataString());
    }

    @Test
    public void aParentNoLongerInTheSchoolIsShownTheServersRefusal() {
        Store.School school = server.store.addSchool("阳光幼儿园");
        // The user is created but never added as a member of the school.
        AppDriver.newUser("13800000034", "secret1", "张妈妈");
        AppDriver.login("13800000034", "secret1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactTeacherActivity.class);
        intent.putExtra("schoolCode", school.code);
        // The screen is opened with only the school code and no role extras, and the server's
        // refusal arrives as the toast 您不是该园成员.
        ContactTeacherActivity contact = AppDriver.open(ContactTeacherActivity.class, intent);
        AppDriver.waitUntil("the refusal", () -> "您不是该园成员".equals(AppDriver.latestToast()));
        assertEquals(0, ((ListView) contact.findViewById(R.id.list)).getChildCount());
    }
}
