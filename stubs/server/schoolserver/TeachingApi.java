/*
 * Stand-in for the app's school server (which can't be had): teaching and attendance.
 * server.md 1.10 C19-C23: a class's course schedule by day (four lessons "0".."3"), red flowers (one a day
 * per child), and 1.11: a person's sign-in records, which the school's gate devices make in real life and
 * which this stand-in keeps in ClassData (the one endpoint the app's SignInActivity reads, and one that a gate
 * device sends them to).
 */
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TeachingApi {

    private TeachingApi() {
    }

    static void register(SchoolServer server) {
        // C19 a class's lessons in a month: {"yyyy-MM-dd": {"0": am1, "1": am2, "2": pm1, "3": pm2}}
        server.get("/get/month/course/schedule/{cid}/{month}/info.do", c -> {
            if (c.user() == null) return;
            ClassApi.schoolClass(c, c.pathParam("cid"));
            c.ok("d", ClassApi.data(c).courses(c.pathParam("cid"), c.pathParam("month")));
        });

        // C20 a day's lessons; course is Base64 of their JSON
        server.get("/add/course/schedule/{cid}/{day}/info.do", c -> {
            if (c.user() == null) return;
            ClassApi.schoolClass(c, c.pathParam("cid"));
            String day = c.pathParam("day");
            if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Call.Fail("日期不正确");
            Map<String, String> lessons;
            try {
                lessons = new Gson().fromJson(c.b64Param("course"), new TypeToken<Map<String, String>>() { }.getType());
            } catch (JsonSyntaxException e) {
                lessons = null;
            }
            if (lessons == null) throw new Call.Fail("课程不正确");
            for (String lesson : lessons.values()) {
                if (lesson != null && lesson.length() > 20) throw new Call.Fail("每节课程最多20个字");
            }
            ClassApi.data(c).setCourses(c.pathParam("cid"), day, lessons);
            c.reply(true, "保存成功");
        });

        // C21 a child's photo and flower count
        server.get("/get/child/safflower/{sid}/{childId}/count.do", c -> {
            if (c.user() == null) return;
            Store.Child child = c.store.child(c.pathParam("childId"));
            if (child == null) throw new Call.Fail("宝宝不存在");
            c.ok("FILEID", child.logoId, "ZS", (double) ClassApi.data(c).flowers(c.pathParam("sid"), child.id).size());
        });

        // C22 the children of a class: has one today (FLAG "1"), count
        server.get("/get/childs/safflower/{sid}/{cid}/list.do", c -> {
            if (c.user() == null) return;
            String sid = c.pathParam("sid");
            String today = ClassData.now("yyyy-MM-dd");
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Store.Child child : c.store.children()) {
                if (!sid.equals(child.schoolCode) || !child.classId.equals(c.pathParam("cid"))) continue;
                List<String> days = ClassApi.data(c).flowers(sid, child.id);
                d.add(ClassApi.map("ID", child.id, "NAME", child.name, "FLAG", days.contains(today) ? "1" : "0",
                        "ZS", (double) days.size()));
            }
            c.ok("d", d);
        });

        // C23 a flower today to each child listed (a JSON array of ids) that has none today
        server.get("/add/safflower/{sid}/info.do", c -> {
            if (c.user() == null) return;
            String sid = c.pathParam("sid");
            String[] ids;
            try {
                ids = new Gson().fromJson(c.query("childList"), String[].class);
            } catch (JsonSyntaxException e) {
                ids = null;
            }
            if (ids == null || ids.length == 0) throw new Call.Fail("请先选择宝宝！");
            String today = ClassData.now("yyyy-MM-dd");
            ClassData data = ClassApi.data(c);
            synchronized (data) {
                for (String id : ids) {
                    Store.Child child = c.store.child(id);
                    if (child == null || !sid.equals(child.schoolCode)) throw new Call.Fail("宝宝不在本园");
                }
                for (String id : ids) {
                    List<String> days = data.flowers(sid, id);
                    if (!days.contains(today)) days.add(today);
                }
            }
            c.reply(true, "送出成功");
        });

        // 1.11 a person's sign-in records by day, newest day first: [{DATE, list: [{TIME, FILEID}]}]
        server.get("/get/sign/record/{sid}/{userId}/info.do", c -> {
            if (c.user() == null) return;
            Map<String, List<Map<String, Object>>> days = new LinkedHashMap<String, List<Map<String, Object>>>();
            List<ClassData.SignIn> records = ClassApi.data(c).signIns(c.pathParam("sid"), c.pathParam("userId"));
            Collections.sort(records, (a, b) -> b.time.compareTo(a.time));
            for (ClassData.SignIn s : records) {
                String day = s.time.substring(0, 10);
                if (!days.containsKey(day)) days.put(day, new ArrayList<Map<String, Object>>());
                days.get(day).add(0, ClassApi.map("TIME", s.time.substring(11), "FILEID", s.fileId));
            }
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, List<Map<String, Object>>> e : days.entrySet()) {
                d.add(ClassApi.map("DATE", e.getKey(), "list", e.getValue()));
            }
            c.ok("d", d);
        });

        // a school gate device records a person's (a staff user's or a child's) sign-in: time "yyyy-MM-dd HH:mm"
        // (now when absent), and an optional picture as a multipart file part
        server.get("/gate/sign/{sid}/{userId}/info.do", c -> {
            String sid = ClassApi.school(c, c.pathParam("sid")).code;
            String time = c.query("time") == null ? ClassData.now("yyyy-MM-dd HH:mm") : c.query("time");
            if (!time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) throw new Call.Fail("时间不正确");
            boolean picture = Multipart.boundary(c.exchange.getRequestHeaders().getFirst("Content-Type")) != null;
            List<String> files = picture ? c.storeUploads() : Collections.<String>emptyList();
            ClassApi.data(c).addSignIn(sid, c.pathParam("userId"), time, files.isEmpty() ? "" : files.get(0));
            c.reply(true, "签到成功");
        });
    }
}
