/*
 * Stand-in for the app's school server (which can't be had): the baby ambassador contest 宝贝评选.
 * server.md 1.13 E1-E10: entries of babies (a family's children enrolled in a school) with pictures, a video
 * and its thumbnail, the grade (CLASSID "1" 小班, "2" 中班, "3" 大班); browsing by city (the school's
 * CITYCODE), school, grade and name, in pages; sign up, edit, withdraw; likes, once per user.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EvaluationApi {

    static final int PAGE_SIZE = 9;

    /** One baby's entry. */
    public static final class Entry {
        public final String id = Store.newId();
        public String childId;
        public String schoolCode;
        public String classId = "";  // grade: "1" 小班, "2" 中班, "3" 大班
        public String name = "";
        public String logoId = "";
        public String fileIds = "";  // comma-joined picture ids
        public String videoId = "";
        public final Set<String> likers = new LinkedHashSet<String>();
    }

    /** This area's data in the store. */
    public static final class Data {
        public final List<Entry> entries = new ArrayList<Entry>(); // in sign-up order
        public final Map<String, String> thumbnails = new HashMap<String, String>(); // video id -> thumbnail id
    }

    private EvaluationApi() {
    }

    static void register(SchoolServer server) {
        // E1 entries by city, school, grade and name, a page at a time; my babies' entries; my babies that may sign up
        server.get("/qryBabyMain/{pageNo}/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String city = blankIsNull(c.query("CITYCODE"));
            String school = blankIsNull(c.query("SCHOOLCODE"));
            String grade = blankIsNull(c.query("CLASSID"));
            String name = blankIsNull(c.b64Param("NAME"));
            int skip = (FamilyApi.page(c.pathParam("pageNo")) - 1) * PAGE_SIZE;
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            int count = 0;
            synchronized (c.store) {
                Data data = c.store.area(Data.class);
                for (Entry e : data.entries) {
                    Store.School s = c.store.school(e.schoolCode);
                    if (city != null && (s == null || !city.equals(s.info.get("CITYCODE")))) continue;
                    if (school != null && !school.equals(e.schoolCode)) continue;
                    if (grade != null && !grade.equals(e.classId)) continue;
                    if (name != null && !e.name.contains(name.trim())) continue;
                    if (skip-- > 0) continue;
                    if (all.size() < PAGE_SIZE) all.add(info(c.store, e));
                }
                for (Store.Child child : myChildren(c.store, u)) {
                    Entry e = entryOf(c.store, child.id);
                    if (e != null) mine.add(info(c.store, e));
                    else count++;
                }
            }
            c.ok("count", count, "myBabyList", mine, "allBabyList", all);
        });

        // E2 the schools of a city
        server.get("/qrySchoolByCityCode/{cityCode}/babyChoose.do", c -> {
            if (c.user() == null) return;
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Store.School s : c.store.schools()) {
                if (c.pathParam("cityCode").equals(s.info.get("CITYCODE"))) list.add(s.info);
            }
            c.ok("d", list);
        });

        // E3 my babies (enrolled in a school), signed up or not
        server.get("/getBabyInfoByPid/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (c.store) {
                for (Store.Child child : myChildren(c.store, u)) list.add(baby(c.store, child));
            }
            c.ok("d", list);
        });

        // E4 one of my babies with its entry (blank when it has none), for the sign-up form
        server.get("/qryEnrollBysid4MyBaby/{studentId}/{enrollId}/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                c.ok("d", baby(c.store, FamilyApi.familyChild(c, u, c.pathParam("studentId"))));
            }
        });

        // E5 an entry, for anyone
        server.get("/qryBabyEnrollBySid/{enrollId}/babyChoose.do", c -> {
            if (c.user() == null) return;
            synchronized (c.store) {
                c.ok("d", info(c.store, entry(c, c.pathParam("enrollId"), null)));
            }
        });

        // E6 like an entry, once per user
        server.get("/addClickCount/{studentId}/{enrollId}/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Entry e = entry(c, c.pathParam("enrollId"), c.pathParam("studentId"));
                if (!e.likers.add(u.id)) throw new Call.Fail("您已经赞过了");
            }
            c.reply(true, "点赞成功");
        });

        // E7 a video and its thumbnail; the reply's d is the video's id
        server.upload("/uploadVideo/babyChoose/file.do", c -> {
            if (c.user() == null) return;
            String video = null;
            String thumbnail = "";
            for (String id : c.storeUploads()) {
                if (c.store.file(id).contentType.startsWith("image/")) thumbnail = id;
                else video = id;
            }
            if (video == null) throw new Call.Fail("上传失败：没有收到视频");
            synchronized (c.store) {
                c.store.area(Data.class).thumbnails.put(video, thumbnail);
            }
            c.ok("d", video);
        });

        // E8 pictures
        server.upload("/uploadPicture/babyChoose/file.do", c -> {
            if (c.user() == null) return;
            List<String> ids = c.storeUploads();
            if (ids.isEmpty()) c.fail("上传失败：没有收到文件");
            else c.ok("d", ids);
        });

        // E9 sign up (no ENROLLID) or edit (ENROLLID of the baby's entry)
        server.get("/updateBabyApply/{studentId}/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String enrollId = blankIsNull(c.query("ENROLLID"));
            String fileIds = c.query("FILEIDS") == null ? "" : c.query("FILEIDS").trim();
            String videoId = blankIsNull(c.query("VIDEOID"));
            String grade = c.query("CLASSID");
            String name = blankIsNull(c.b64Param("NAME"));
            String logo = blankIsNull(c.query("LOGO"));
            boolean created;
            synchronized (c.store) {
                Store.Child child = FamilyApi.familyChild(c, u, c.pathParam("studentId"));
                if (child.schoolCode.isEmpty()) throw new Call.Fail("宝宝还没有入园，不能报名");
                if (fileIds.isEmpty()) throw new Call.Fail("请上传宝宝照片");
                for (String id : fileIds.split(",")) if (c.store.file(id) == null) throw new Call.Fail("照片没有上传");
                if (videoId != null && c.store.file(videoId) == null) throw new Call.Fail("视频没有上传");
                if (!Arrays.asList("1", "2", "3").contains(grade)) throw new Call.Fail("请选择年级");
                Entry e = entryOf(c.store, child.id);
                created = enrollId == null;
                if (created && e != null) throw new Call.Fail("该宝宝已经报名了");
                if (!created && (e == null || !e.id.equals(enrollId))) throw new Call.Fail("该报名已撤销");
                if (created) {
                    e = new Entry();
                    e.childId = child.id;
                    c.store.area(Data.class).entries.add(e);
                }
                e.schoolCode = child.schoolCode;
                e.classId = grade;
                e.name = name == null ? child.name : name.trim();
                e.fileIds = fileIds;
                if (videoId != null) e.videoId = videoId;
                e.logoId = logo != null ? logo : fileIds.split(",")[0];
                c.reply(true, created ? "报名成功" : "修改成功", "d", e.id);
            }
        });

        // E10 withdraw: the entry and its likes are gone; d is the baby as it is now
        server.get("/cancelUpdate/{studentId}/{enrollId}/babyChoose.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Child child = FamilyApi.familyChild(c, u, c.pathParam("studentId"));
                c.store.area(Data.class).entries.remove(entry(c, c.pathParam("enrollId"), child.id));
                c.reply(true, "已撤销报名", "d", baby(c.store, child));
            }
        });
    }

    private static String blankIsNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    /** The children of the user's families that are enrolled in a school. */
    static List<Store.Child> myChildren(Store store, Store.User u) {
        List<Store.Child> out = new ArrayList<Store.Child>();
        for (Store.Family f : FamilyApi.familiesOf(store, u.id)) {
            for (Store.Child child : store.children()) {
                if (child.familyId.equals(f.id) && !child.schoolCode.isEmpty()) out.add(child);
            }
        }
        return out;
    }

    static Entry entryOf(Store store, String childId) {
        for (Entry e : store.area(Data.class).entries) if (e.childId.equals(childId)) return e;
        return null;
    }

    /** The {enrollId} entry (of this child when childId is given), or Fail. */
    static Entry entry(Call c, String enrollId, String childId) {
        for (Entry e : c.store.area(Data.class).entries) {
            if (e.id.equals(enrollId) && (childId == null || e.childId.equals(childId))) return e;
        }
        throw new Call.Fail("该报名已撤销");
    }

    /** EvaluationBabyInfo of an entry. */
    static Map<String, Object> info(Store store, Entry e) {
        Store.School s = store.school(e.schoolCode);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("EID", e.id);
        m.put("SID", e.childId);
        m.put("STATE", "1");
        m.put("NAME", e.name);
        m.put("LOGOID", e.logoId);
        m.put("SCHOOLCODE", e.schoolCode);
        m.put("SCHOOLNAME", s == null ? "" : s.name());
        m.put("CLASSID", e.classId);
        m.put("FILEIDS", e.fileIds);
        m.put("VIDEOID", e.videoId);
        String thumbnail = store.area(Data.class).thumbnails.get(e.videoId);
        m.put("VIDEOIMG", thumbnail == null ? "" : thumbnail);
        m.put("CLICKCOUNT", String.valueOf(e.likers.size()));
        return m;
    }

    /** EvaluationBabyInfo of a baby: its entry, or the baby alone (STATE "0") when it has none. */
    static Map<String, Object> baby(Store store, Store.Child child) {
        Entry e = entryOf(store, child.id);
        if (e != null) return info(store, e);
        Store.School s = store.school(child.schoolCode);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("EID", "");
        m.put("SID", child.id);
        m.put("STATE", "0");
        m.put("NAME", child.name);
        m.put("LOGOID", child.logoId);
        m.put("SCHOOLCODE", child.schoolCode);
        m.put("SCHOOLNAME", s == null ? "" : s.name());
        return m;
    }
}
