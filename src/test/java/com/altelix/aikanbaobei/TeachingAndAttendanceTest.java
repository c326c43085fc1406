/*
 * Drives the teaching and attendance screens under Robolectric against the server's store. The
 * @Before method seeds one class with a YZ head, a JS teacher, and two children of one family,
 * with the JZ parent linked to ming only. Course tests save a day's lessons and read them back,
 * also while offline; flower tests tick children and send; sign-in tests post records over HTTP as
 * a gate device would, or add them to the store directly, then open the records as head, parent or
 * teacher. Rows are read with StaffAndClassesTest.rows.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.ui.activity.SignInClassActivity;
import com.altelix.aikanbaobei.ui.activity.TeachingManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import schoolserver.ClassData;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Teaching (course schedule, red flowers) and attendance (sign-in records), from their grid entries.
 */
public class TeachingAndAttendanceTest extends AppTest {

    Store store;
    Store.School school;
    Store.SchoolClass big;
    Store.Child ming, hong;

    @Before
    public void school() {
        store = server.store;
        Store.User head = AppDriver.newUser("13700008001", "head01", "王园长");
        Store.User teacher = AppDriver.newUser("13700008002", "teach02", "李老师");
        Store.User parent = AppDriver.newUser("13700008003", "parent03", "张爸爸");
        school = store.addSchool("阳光幼儿园");
        store.addMember(head.id, school.code, "YZ");
        big = store.addClass(school.code, "大一班");
        store.addMember(teacher.id, school.code, "JS").classId = big.id;
        Store.Family family = store.addFamily("张家", parent.id);
        ming = store.addChild(family.id, "张小明");
        hong = store.addChild(family.id, "张小红");
        // Both children are put in the school and in big, but the parent's membership below points
        // to ming only.
        for (Store.Child kid : Arrays.asList(ming, hong)) {
            kid.schoolCode = school.code;
            kid.classId = big.id;
        }
        store.addMember(parent.id, school.code, "JZ").childId = ming.id;
    }

    /** The intent the school home's grid entry sends (MyYuanIndexFragment), with the user's class and child. */
    Intent grid(Class<? extends Activity> target, String role, String childId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), target);
        i.putExtra("schoolCode", school.code);
        i.putExtra("role", role);
        i.putExtra("menuRole", role);
        // Unlike the staff grid intent, this one also carries the class and child ids.
        i.putExtra("classId", big.id);
        i.putExtra("className", big.name);
        i.putExtra("childId", childId);
        return i;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Formats today moved by offset days as yyyy-MM-dd; an offset of -1 gives yesterday's date,
     * matching the day labels on the screens.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void teacherWritesTheDaysLessonsAndAParentReadsThem() {
        AppDriver.login("13700008002", "teach02");
        // As JS the teaching entry goes straight on to the class course screen.
        AppDriver.open(TeachingManageActivity.class, grid(TeachingManageActivity.class, "JS", null));
        Activity course = AppDriver.openNext();
        assertEquals("大一班课程表", text(course, R.id.titleText));
        AppDriver.settle();
        // Moves to the next day before typing, so the lessons are saved under that day.
        AppDriver.click(course, R.id.btn_next);
        AppDriver.settle();
        AppDriver.type(course, R.id.course_am1, "唱歌");
        AppDriver.type(course, R.id.course_pm2, "画画");
        AppDriver.clickMenu(course, R.id.main_toolbar_commit);
        AppDriver.waitUntil("saved", () -> "保存成功".equals(AppDriver.latestToast()));
        // The previous day shows no lessons, and going forward again shows what was saved.
        AppDriver.click(course, R.id.btn_pre);
        AppDriver.settle();
        assertEquals("", text(course, R.id.course_am1));
        AppDriver.click(course, R.id.btn_next);
        AppDriver.settle();
        assertEquals("唱歌", text(course, R.id.course_am1));

        // 21 characters, one more than the 20 allowed per lesson.
        AppDriver.type(course, R.id.course_am2, "一二三四五六七八九十一二三四五六七八九十一");
        AppDriver.clickMenu(course, R.id.main_toolbar_commit);
        assertEquals("每节课程最多20个字", AppDriver.latestToast());

        AppDriver.login("13700008003", "parent03");
        AppDriver.open(TeachingManageActivity.class, grid(TeachingManageActivity.class, "JZ", ming.id));
        Activity read = AppDriver.openNext();
        AppDriver.waitUntil("flowers shown", () -> text(read, R.id.child_flower).contains("0"));
        // The parent also moves to the next day, sees the saved lesson, and cannot edit the
        // fields.
        AppDriver.click(read, R.id.btn_next);
        AppDriver.waitUntil("lessons shown", () -> "画画".equals(text(read, R.id.course_pm2)));
        assertFalse(read.findViewById(R.id.course_am1).isEnabled());
    }

    @Test
    public void aDayOfAMonthNotFetchedShowsNoLessonsAndIsFetchedAgain() {
        AppDriver.login("13700008002", "teach02");
        AppDriver.open(TeachingManageActivity.class, grid(TeachingManageActivity.class, "JS", null));
        Activity course = AppDriver.openNext();
        AppDriver.settle();
        // The lessons are saved under yesterday.
        AppDriver.click(course, R.id.btn_pre);
        AppDriver.settle();
        AppDriver.type(course, R.id.course_pm2, "画画");
        AppDriver.clickMenu(course, R.id.main_toolbar_commit);
        AppDriver.waitUntil("saved", () -> "保存成功".equals(AppDriver.latestToast()));

        // Reopens the course screen with the same intent, so it fetches again.
        Activity again = AppDriver.open(course.getClass(), course.getIntent());
        // While offline the lesson fetch fails, so the day moved to has no lessons, and the text
        // typed before moving is not carried over.
        AppDriver.offline(() -> {
            AppDriver.settle();
            AppDriver.type(again, R.id.course_am1, "唱歌");
            AppDriver.click(again, R.id.btn_pre);
            AppDriver.settle();
        });
        assertEquals("", text(again, R.id.course_am1));
        AppDriver.click(again, R.id.btn_next);
        AppDriver.settle();
        AppDriver.click(again, R.id.btn_pre);
        // Back online, returning to yesterday fetches again and shows the saved lesson.
        AppDriver.waitUntil("yesterday's lessons", () -> "画画".equals(text(again, R.id.course_pm2)));
    }

    @Test
    public void headSendsFlowersOnceADayToTheTickedChildren() {
        AppDriver.login("13700008001", "head01");
        Activity classes = AppDriver.open(TeachingManageActivity.class, grid(TeachingManageActivity.class, "YZ", null));
        // As head the teaching entry first lists the classes.
        assertEquals(Collections.singletonList("大一班"), StaffAndClassesTest.rows(classes, R.id.t_class_list));
        ((ListView) classes.findViewById(R.id.t_class_list)).getChildAt(0).performClick();
        Activity course = AppDriver.openNext();
        AppDriver.click(course, R.id.send_flower);
        Activity send = AppDriver.openNext();
        ListView list = send.findViewById(R.id.childs_list);
        // Each child row gives two texts, the name and the flower count.
        assertEquals(Arrays.asList("张小明", "已获得0朵小红花", "张小红", "已获得0朵小红花"), StaffAndClassesTest.rows(send, R.id.childs_list));
        // Row 1 is the second child, hong.
        shadowOf(list).performItemClick(1);
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The adapter is notified and re-laid out, so the checkbox shows the tick.
        shadowOf(list).populateItems();
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.chk_child)).isChecked());
        AppDriver.clickMenu(send, R.id.main_toolbar_send);
        AppDriver.waitUntil("sent", send::isFinishing);

        send = AppDriver.open(send.getClass(), send.getIntent());
        List<String> again = StaffAndClassesTest.rows(send, R.id.childs_list);
        // Only hong received a flower.
        assertEquals(Arrays.asList("张小明", "已获得0朵小红花", "张小红", "已获得1朵小红花"), again);
        list = send.findViewById(R.id.childs_list);
        shadowOf(list).performItemClick(1);
        // A child who already got a flower today cannot be ticked again, so nothing is selected
        // and sending is refused.
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.chk_child)).isChecked());
        AppDriver.clickMenu(send, R.id.main_toolbar_send);
        assertEquals("请先选择宝宝！", AppDriver.latestToast());
    }

    /** What a school gate device sends: a person's sign-in with a picture. */
    void gate(String personId, String time) throws IOException {
        // Posts to the gate sign path under NetRequest.baseUrl; the space in the time is written
        // as %20.
        HttpURLConnection http = (HttpURLConnection) new URL(NetRequest.baseUrl + "gate/sign/" + school.code + "/"
                + personId + "/info.do?time=" + time.replace(" ", "%20")).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=gate");
        // One multipart part named picture whose bytes are the ASCII text JPEG, which the photo
        // test reads back.
        http.getOutputStream().write(("--gate\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\nJPEG\r\n--gate--\r\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void headOpensAChildsSignInRecordsSentByTheGateAndADaysPhotos() throws IOException {
        // Three sign-ins for ming over two days and one for hong today.
        gate(ming.id, day(-1) + " 08:05");
        gate(ming.id, day(-1) + " 17:30");
        gate(ming.id, day(0) + " 08:10");
        gate(hong.id, day(0) + " 08:20");
        AppDriver.login("13700008001", "head01");
        Activity classes = AppDriver.open(SignInClassActivity.class, grid(SignInClassActivity.class, "YZ", null));
        StaffAndClassesTest.rows(classes, R.id.list);
        ((ListView) classes.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.item_left).performClick();
        Activity members = AppDriver.openNext();
        assertEquals(Arrays.asList("李老师", "张小明", "张小红"), StaffAndClassesTest.rows(members, R.id.list));
        shadowOf((ListView) members.findViewById(R.id.list)).performItemClick(1);
        Activity records = AppDriver.openNext();
        // Days are listed newest first, and a day's times are joined by two spaces.
        assertEquals(Arrays.asList(day(0), "08:10", day(-1), "08:05  17:30"), StaffAndClassesTest.rows(records, R.id.list));
        // Row 1 is yesterday, which has two sign-ins.
        shadowOf((ListView) records.findViewById(R.id.list)).performItemClick(1);
        Activity detail = AppDriver.openNext();
        assertEquals(Arrays.asList("08:05", "17:30"), StaffAndClassesTest.rows(detail, R.id.list));
        ((ListView) detail.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.ri_photo).performClick();
        // Tapping the photo starts an activity carrying fileIdList, whose first id names the
        // stored picture.
        List<String> photo = (List<String>) AppDriver.nextStartedActivity().getSerializableExtra("fileIdList");
        assertEquals("JPEG", new String(store.file(photo.get(0)).bytes, StandardCharsets.US_ASCII));
    }

    @Test
    public void parentGoesStraightToTheChildsRecords() {
        // Records are added straight to the store here, without the gate.
        store.area(ClassData.class).addSignIn(school.code, ming.id, day(0) + " 08:10", "photo3");
        store.area(ClassData.class).addSignIn(school.code, hong.id, day(0) + " 08:20", "photo4");
        AppDriver.login("13700008003", "parent03");
        // As JZ with ming's id the entry goes straight to ming's records, and hong's sign-in is
        // not listed.
        AppDriver.open(SignInClassActivity.class, grid(SignInClassActivity.class, "JZ", ming.id));
        Activity records = AppDriver.openNext();
        assertEquals(Arrays.asList(day(0), "08:10"), StaffAndClassesTest.rows(records, R.id.list));
    }

    @Test
    public void teacherSeesTheChildrenOfHerOwnClassOnly() {
        AppDriver.login("13700008002", "teach02");
        AppDriver.open(SignInClassActivity.class, grid(SignInClassActivity.class, "JS", null));
        Activity members = AppDriver.openNext();
        // The teacher's list holds only the children, not the teacher row that the head's view
        // shows.
        assertEquals(Arrays.asList("张小明", "张小红"), StaffAndClassesTest.rows(members, R.id.list));
        assertEquals("大一班", text(members, R.id.titleText));
    }
}
