/*
 * Stand-in for the app's school server (which can't be had): find-school area.
 * server.md 1.15 FS1-FS4 (search the stored schools by their place, the children a parent may enrol,
 * join requests and the sender's notices of them) and 1.2 S6/S7 (a user's application to create a
 * kindergarten). Distances are great-circle distances from the schools' LATITUDE/LONGITUDE.
 * Join requests are kept in the classes area's ClassData, where the school's head agrees or refuses (C16-C18).
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FindSchoolApi {

    static final int PAGE_SIZE = 10;
    /** The type spinner's entries (TYPE "0", "1"), shown as a school's STATE in the list. */
    static final String[] TYPES = {"幼儿园", "培训班"};

    /** Applications to create a kindergarten: user id → the School keys sent. */
    public static class Applications {
        public final Map<String, Map<String, String>> byUser = new HashMap<String, Map<String, String>>();
    }

    private FindSchoolApi() {
    }

    static void register(SchoolServer server) {
        // FS1 search: nearest first, PAGE_SIZE a page; fDate (the first page's time) is echoed.
        server.get("/findSchoolByInfo/{pageNo}/school.do", c -> {
            if (c.user() == null) return;
            double lat = number(c.query("lat"));
            double lng = number(c.query("lng"));
            if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Call.Fail("缺少位置信息");
            String name = blankToNull(c.b64Param("name"));
            String state = blankToNull(c.query("state"));
            String startLevel = blankToNull(c.query("startLevel"));
            double jl = blankToNull(c.query("jl")) == null ? Double.NaN : number(c.query("jl"));
            int pageNo = (int) number(c.pathParam("pageNo"));
            if (pageNo < 1) throw new Call.Fail("页码错误");
            String fDate = blankToNull(c.query("fDate"));
            if (fDate == null) fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());

            final Map<Store.School, Double> distance = new HashMap<Store.School, Double>();
            List<Store.School> hits = new ArrayList<Store.School>();
            for (Store.School s : c.store.schools()) {
                double sLat = number(s.info.get("LATITUDE"));
                double sLng = number(s.info.get("LONGITUDE"));
                if (Double.isNaN(sLat) || Double.isNaN(sLng)) continue; // no place: not found by place
                double d = meters(lat, lng, sLat, sLng);
                if (name != null && (s.name() == null || !s.name().contains(name))) continue;
                if (state != null && !String.valueOf((int) number(state) - 1).equals(s.info.get("TYPE"))) continue;
                if (startLevel != null && !startLevel.equals(s.info.get("STARLEVEL"))) continue;
                if (!Double.isNaN(jl) && d > jl * 1000) continue;
                distance.put(s, d);
                hits.add(s);
            }
            Collections.sort(hits, Comparator.comparingDouble(distance::get));
            List<Map<String, String>> page = new ArrayList<Map<String, String>>();
            for (int i = (pageNo - 1) * PAGE_SIZE; i < Math.min(hits.size(), pageNo * PAGE_SIZE); i++) {
                Store.School s = hits.get(i);
                Map<String, String> row = schoolRow(c.store, s);
                row.put("JL", distanceText(distance.get(s)));
                page.add(row);
            }
            c.ok("d", page, "fDate", fDate);
        });

        // FS2 the children of the user's families that are not in this school yet.
        server.get("/getChildByPid/{schoolCode}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String schoolCode = c.pathParam("schoolCode");
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Store.Child child : childrenOf(c.store, u.id)) {
                if (child.schoolCode.equals(schoolCode)) continue;
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("ID", child.id);
                m.put("NAME", child.name);
                list.add(m);
            }
            if (list.isEmpty()) c.reply(true, "没有可以入园的宝宝，请先在“我的家”添加宝宝", "f", false, "d", list);
            else c.ok("f", true, "d", list);
        });

        // FS3 a join request: for a child of the user's family, or (no studentId) as a teacher.
        server.get("/addJoinSchoolApply/{schoolCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Store.School school = c.store.school(c.pathParam("schoolCode"));
            if (school == null) throw new Call.Fail("没有找到该幼儿园");
            String childId = blankToNull(c.query("studentId"));
            ClassData requests = c.store.area(ClassData.class);
            synchronized (c.store) {
                if (childId != null) {
                    Store.Child child = c.store.child(childId);
                    if (child == null || !childrenOf(c.store, u.id).contains(child)) throw new Call.Fail("没有找到该宝宝");
                    if (child.schoolCode.equals(school.code)) throw new Call.Fail(child.name + "已在该园");
                } else {
                    for (Store.Member m : c.store.membersOf(u.id)) {
                        if (m.schoolCode.equals(school.code) && !"JZ".equals(m.role)) throw new Call.Fail("您已是该园老师");
                    }
                }
                for (ClassData.JoinRequest r : requests.requestsTo(school.code)) {
                    if (r.userId.equals(u.id) && r.childId.equals(childId == null ? "" : childId) && "0".equals(r.state)) {
                        throw new Call.Fail("已提交过申请，请等待园长审核");
                    }
                }
                requests.addJoinRequest(school.code, u.id, childId);
            }
            c.reply(true, "申请已提交，请等待园长审核");
        });

        // FS4 the join requests the user sent, newest first.
        server.get("/qryJoinSchoolNotice/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (ClassData.JoinRequest r : c.store.area(ClassData.class).requestsOf(u.id)) {
                Store.Child child = c.store.child(r.childId);
                Store.School school = c.store.school(r.schoolCode);
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("ID", r.id);
                m.put("STATE", r.state);
                m.put("NAME", child != null ? child.name : u.name);
                m.put("CREATE_TIME", r.createTime);
                m.put("SNAME", school != null ? school.name() : "");
                list.add(0, m);
            }
            c.ok("d", list);
        });

        // S6 the user's application to create a kindergarten, if any (s=false: none yet).
        server.get("/qrySchoolApply/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Map<String, String> application;
            synchronized (c.store) {
                application = c.store.area(Applications.class).byUser.get(u.id);
            }
            if (application == null) c.reply(false, "");
            else c.ok("d", application);
        });

        // S7 send (or send again) the application; name and address are Base64.
        server.get("/doAddSchoolApply/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = blankToNull(c.b64Param("name"));
            if (name == null) throw new Call.Fail("名字不能为空");
            Map<String, String> a = new LinkedHashMap<String, String>();
            a.put("NAME", name.trim());
            String[][] keys = {{"starLevel", "STARLEVEL"}, {"type", "TYPE"}, {"tNumber", "TNUMBER"}, {"sNumber", "SNUMBER"},
                    {"area", "AREA"}, {"schoolTel", "SCHOOLTEL"}, {"tel", "TEL"}, {"provinceCode", "PROVINCECODE"},
                    {"cityCode", "CITYCODE"}, {"longitude", "LONGITUDE"}, {"latitude", "LATITUDE"},
                    {"businessLicenseId", "BUSINESSLICENSEID"}, {"doorPictureId", "DOORPICTUREID"}, {"idCard", "IDCARD"}};
            for (String[] k : keys) a.put(k[1], nullToBlank(c.query(k[0])));
            a.put("ADDRESS", nullToBlank(c.b64Param("address")));
            String schoolId = blankToNull(c.query("schoolId"));
            if (schoolId != null && SchoolApi.editInfo(c, u, schoolId, a)) return;
            a.put("SCHOOLID", schoolId != null ? schoolId : Store.newId());
            synchronized (c.store) {
                c.store.area(Applications.class).byUser.put(u.id, a);
            }
            c.server.log("school application from " + u.mobile + ": " + name);
            c.reply(true, "提交成功，请等待审核");
        });
    }

    /** A school as the list and the detail screen read it: its info, its type text, stars and trial video flag. */
    static Map<String, String> schoolRow(Store store, Store.School s) {
        Map<String, String> row = new LinkedHashMap<String, String>(s.info);
        String type = s.info.get("TYPE");
        if (!row.containsKey("STATE") && type != null && type.matches("\\d") && Integer.parseInt(type) < TYPES.length) {
            row.put("STATE", TYPES[Integer.parseInt(type)]);
        }
        if (!row.containsKey("STARLEVELF")) row.put("STARLEVELF", s.info.containsKey("STARLEVEL") ? s.info.get("STARLEVEL") : "0");
        boolean trial = false;
        for (Store.Channel ch : store.channels(s.code)) trial |= ch.trialOpen;
        row.put("STATEF", trial ? "1" : "0");
        return row;
    }

    /** The children of the families the user is in. */
    static List<Store.Child> childrenOf(Store store, String userId) {
        List<Store.Child> out = new ArrayList<Store.Child>();
        for (Store.Family f : store.families()) {
            if (!f.members.containsKey(userId) && !userId.equals(f.creatorId)) continue;
            for (Store.Child child : store.children()) if (child.familyId.equals(f.id)) out.add(child);
        }
        return out;
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "850米" under a kilometre, else "1.2公里". */
    static String distanceText(double m) {
        return m < 1000 ? Math.round(m) + "米" : String.format(Locale.US, "%.1f公里", m / 1000);
    }

    static double number(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String blankToNull(String s) { return s == null || s.trim().isEmpty() ? null : s; }

    static String nullToBlank(String s) { return s == null ? "" : s; }
}
