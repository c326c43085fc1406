/*
 * Stand-in for the app's school server (which can't be had): staff and classes.
 * server.md 1.10 C1-C14, C16-C18 and V3: a school's classes with their camera channels, the members of a
 * class (teachers: Store.Member with a classId; children: Store.Child with a classId; the school code as
 * class id means "not in a class"), member details, moving a member to another class, a teacher's role and
 * extra permissions, removing a member from the school, and the requests to join the school (ClassData;
 * the find-school area adds them).
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClassApi {

    private ClassApi() {
    }

    static void register(SchoolServer server) {
        // C1 the school's classes
        server.get("/get/class/list/{sCode}/info.do", c -> {
            if (c.user() == null) return;
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Store.SchoolClass sc : c.store.classes(school(c, c.pathParam("sCode")).code)) {
                d.add(map("ID", sc.id, "CLASSNAME", sc.name));
            }
            c.ok("d", d);
        });

        // V3 the school's camera channels
        server.get("/get/video/list/{sCode}/info.do", c -> {
            if (c.user() == null) return;
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Store.Channel ch : c.store.channels(school(c, c.pathParam("sCode")).code)) {
                List<Map<String, Object>> hours = new ArrayList<Map<String, Object>>();
                for (String[] h : ch.openHours) hours.add(map("STARTDATE", h[0], "ENDDATE", h[1]));
                d.add(map("ID", ch.id, "VIDEOTEXT", ch.name, "VIDEOPUID", ch.puid, "VIDEOIDX", ch.idx, "playtime", hours));
            }
            c.ok("d", d);
        });

        // C2 add a class with its channels
        server.get("/add/class/{sCode}/info.do", c -> {
            if (c.user() == null) return;
            Store.School school = school(c, c.pathParam("sCode"));
            String name = className(c);
            synchronized (c.store) {
                Store.SchoolClass sc = c.store.addClass(school.code, name);
                sc.channelIds.addAll(channelIds(c, school.code));
                c.reply(true, "添加成功", "ID", sc.id);
            }
        });

        // C3 a class's name and channels
        server.get("/show/class/{cid}/info.do", c -> {
            if (c.user() == null) return;
            Store.SchoolClass sc = schoolClass(c, c.pathParam("cid"));
            c.ok("className", sc.name, "videoIds", new ArrayList<String>(sc.channelIds));
        });

        // C4 rename a class, set its channels
        server.get("/update/class/{cid}/info.do", c -> {
            if (c.user() == null) return;
            Store.SchoolClass sc = schoolClass(c, c.pathParam("cid"));
            String name = className(c);
            synchronized (c.store) {
                List<String> ids = channelIds(c, sc.schoolCode);
                sc.name = name;
                sc.channelIds.clear();
                sc.channelIds.addAll(ids);
            }
            c.reply(true, "修改成功");
        });

        // C5 delete an empty class
        server.get("/del/class/{sCode}/{cid}/info.do", c -> {
            if (c.user() == null) return;
            Store.SchoolClass sc = schoolClass(c, c.pathParam("cid"));
            if (!sc.schoolCode.equals(c.pathParam("sCode"))) throw new Call.Fail("班级不存在");
            synchronized (c.store) {
                if (!members(c.store, sc.schoolCode, sc.id).isEmpty()) throw new Call.Fail("请清空班级中的宝贝后，再执行此操作！");
                c.store.removeClass(sc.id);
            }
            c.reply(true, "删除成功");
        });

        // C6 the members of a class; the school code: those in no class; none: the teacher's own class
        server.get("/get/class/user/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String classId = c.query("classId");
            if (classId == null || classId.isEmpty()) {
                for (Store.Member m : c.store.membersOf(u.id)) {
                    if (!"JZ".equals(m.role) && !m.classId.isEmpty()) classId = m.classId;
                }
                if (classId == null || classId.isEmpty()) throw new Call.Fail("您还没有分到班级");
            }
            Store.School school = c.store.school(classId);
            if (school != null) {
                c.ok("className", "未分班", "classId", school.code, "d", members(c.store, school.code, ""));
            } else {
                Store.SchoolClass sc = schoolClass(c, classId);
                c.ok("className", sc.name, "classId", sc.id, "d", members(c.store, sc.schoolCode, sc.id));
            }
        });

        // C7 search the school's members by name or mobile (a child also by a parent's mobile)
        server.get("/get/search/{sCode}/user/info.do", c -> {
            if (c.user() == null) return;
            Store.School school = school(c, c.pathParam("sCode"));
            String term = c.b64Param("search");
            if (term == null) term = "";
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> m : members(c.store, school.code, null)) {
                String id = (String) m.get("USERID");
                boolean hit = ((String) m.get("TRUENAME")).contains(term);
                for (Store.User p : "2".equals(m.get("TYPE")) ? parents(c.store, school.code, id) : single(c.store.user(id))) {
                    hit |= p.mobile.contains(term);
                }
                if (hit) d.add(m);
            }
            c.ok("className", "", "classId", "", "d", d);
        });

        // C8 a child's details and parents' phones
        server.get("/show/child/{userId}/info.do", c -> {
            if (c.user() == null) return;
            Store.Child child = c.store.child(c.pathParam("userId"));
            if (child == null) throw new Call.Fail("宝宝不存在");
            Store.Family family = c.store.family(child.familyId);
            List<Map<String, Object>> phones = new ArrayList<Map<String, Object>>();
            for (Store.User p : parents(c.store, child.schoolCode, child.id)) {
                String text = family == null ? null : family.members.get(p.id);
                phones.add(map("TEXT", text == null || text.isEmpty() ? "家长" : text, "MOBILE", p.mobile));
            }
            c.ok("SEX", sexText(child.sex), "BIRTHDAY", child.birthday,
                    "CREATE_TIME", data(c).joinDate(child.schoolCode, child.id), "CLASSID", child.classId,
                    "INTEREST", child.interest, "parentList", phones);
        });

        // C9 a teacher's details
        server.get("/show/teacher/{userId}/info.do", c -> {
            if (c.user() == null) return;
            Store.Member m = staff(c, c.query("sCode"), c.pathParam("userId"));
            Store.User t = c.store.user(m.userId);
            c.ok("MOBILE", t.mobile, "SEX", sexText(t.sex), "BIRTHDAY", t.birthday,
                    "CREATE_TIME", data(c).joinDate(m.schoolCode, m.userId), "CLASSID", m.classId,
                    "ROLETEXT", roleText(m.role), "ROLECODE", m.role);
        });

        // C10 remove a teacher (type 1) or a child (type 2) from the school
        server.get("/del/user/from/{sCode}/{classId}/{userId}/{type}/info.do", c -> {
            if (c.user() == null) return;
            String sCode = school(c, c.pathParam("sCode")).code;
            String id = c.pathParam("userId");
            synchronized (c.store) {
                if ("2".equals(c.pathParam("type"))) {
                    Store.Child child = c.store.child(id);
                    if (child == null || !sCode.equals(child.schoolCode)) throw new Call.Fail("宝宝不在本园");
                    child.schoolCode = "";
                    child.classId = "";
                    for (Store.Member m : c.store.members(sCode)) {
                        if ("JZ".equals(m.role) && id.equals(m.childId)) c.store.removeMember(m);
                    }
                } else {
                    c.store.removeMember(staff(c, sCode, id));
                }
                for (ClassData.JoinRequest r : data(c).requestsTo(sCode)) {
                    if ("1".equals(r.state) && id.equals(r.isChild() ? r.childId : r.userId)) r.state = "3";
                }
            }
            c.reply(true, "移除成功");
        });

        // C11 move a teacher or a child to another class (the school code: to no class)
        server.get("/update/class/{sCode}/{classId}/{userId}/info.do", c -> {
            if (c.user() == null) return;
            String sCode = school(c, c.pathParam("sCode")).code;
            String classId = c.pathParam("classId");
            if (classId.equals(sCode)) classId = "";
            else if (!sCode.equals(schoolClass(c, classId).schoolCode)) throw new Call.Fail("班级不存在");
            String id = c.pathParam("userId");
            synchronized (c.store) {
                Store.Child child = c.store.child(id);
                if (child != null && sCode.equals(child.schoolCode)) {
                    child.classId = classId;
                    for (Store.Member m : c.store.members(sCode)) {
                        if ("JZ".equals(m.role) && id.equals(m.childId)) m.classId = classId;
                    }
                } else {
                    staff(c, sCode, id).classId = classId;
                }
            }
            c.reply(true, "修改成功");
        });

        // C12 a staff member's role: JS teacher or YZ head
        server.get("/update/role/{sCode}/{role}/{userId}/info.do", c -> {
            if (c.user() == null) return;
            String role = c.pathParam("role");
            if (!"JS".equals(role) && !"YZ".equals(role)) throw new Call.Fail("职务不正确");
            Store.Member m = staff(c, c.pathParam("sCode"), c.pathParam("userId"));
            synchronized (c.store) {
                m.role = role;
            }
            c.reply(true, "修改成功");
        });

        // C13 a teacher's extra permissions (menu codes, comma list)
        server.get("/get/other/role/{sCode}/{userId}/info.do", c -> {
            if (c.user() == null) return;
            Store.Member m = staff(c, c.pathParam("sCode"), c.pathParam("userId"));
            synchronized (c.store) {
                c.ok("d", String.join(",", m.permissions));
            }
        });

        // C14 set them
        server.get("/update/other/role/{sCode}/{userId}/info.do", c -> {
            if (c.user() == null) return;
            Store.Member m = staff(c, c.pathParam("sCode"), c.pathParam("userId"));
            String codes = c.query("otherMenu");
            synchronized (c.store) {
                m.permissions.clear();
                if (codes != null && !codes.isEmpty()) m.permissions.addAll(Arrays.asList(codes.split(",")));
            }
            c.reply(true, "修改成功");
        });

        // C16 the requests to join the school, newest first; a removed member's one is shown as agreed
        server.get("/show/userManage/{sCode}/notice.do", c -> {
            if (c.user() == null) return;
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (ClassData.JoinRequest r : data(c).requestsTo(school(c, c.pathParam("sCode")).code)) {
                Store.User u = c.store.user(r.userId);
                Store.Child child = c.store.child(r.childId);
                d.add(map("ID", r.id, "STATE", "3".equals(r.state) ? "1" : r.state, "TYPE", r.isChild() ? "2" : "1",
                        "MOBILE", u == null ? "" : u.mobile,
                        "TRUENAME", child != null ? child.name : u == null ? "" : u.name,
                        "LOGOID", child != null ? child.logoId : u == null ? "" : u.logoId,
                        "CREATE_TIME", r.createTime));
            }
            c.ok("d", d);
        });

        // C17 agree: the teacher becomes a JS of the school; the child is enrolled and the parent a JZ
        server.get("/agree/to/join/{recordId}/school.do", c -> {
            if (c.user() == null) return;
            ClassData.JoinRequest r = pending(c);
            ClassData data = data(c);
            synchronized (c.store) {
                if (r.isChild()) {
                    Store.Child child = c.store.child(r.childId);
                    if (child == null) throw new Call.Fail("宝宝不存在");
                    child.schoolCode = r.schoolCode;
                    child.classId = "";
                    boolean parent = false;
                    for (Store.Member m : c.store.membersOf(r.userId)) {
                        parent |= m.schoolCode.equals(r.schoolCode) && "JZ".equals(m.role) && r.childId.equals(m.childId);
                    }
                    if (!parent) c.store.addMember(r.userId, r.schoolCode, "JZ").childId = r.childId;
                    data.joined(r.schoolCode, r.childId);
                } else if (staffOf(c.store, r.schoolCode, r.userId) == null) {
                    c.store.addMember(r.userId, r.schoolCode, "JS");
                }
                data.joined(r.schoolCode, r.userId);
                r.state = "1";
            }
            c.reply(true, "已同意");
        });

        // C18 refuse
        server.get("/refuse/to/join/{recordId}/school.do", c -> {
            if (c.user() == null) return;
            ClassData.JoinRequest r = pending(c);
            synchronized (c.store) {
                r.state = "2";
            }
            c.reply(true, "已拒绝");
        });
    }

    static ClassData data(Call c) {
        return c.store.area(ClassData.class);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    static Store.School school(Call c, String code) {
        Store.School s = c.store.school(code);
        if (s == null) throw new Call.Fail("幼儿园不存在");
        return s;
    }

    static Store.SchoolClass schoolClass(Call c, String id) {
        Store.SchoolClass sc = c.store.schoolClass(id);
        if (sc == null) throw new Call.Fail("班级不存在");
        return sc;
    }

    /** The member of a school who is staff (not a parent). */
    static Store.Member staffOf(Store store, String schoolCode, String userId) {
        for (Store.Member m : store.membersOf(userId)) {
            if (m.schoolCode.equals(schoolCode) && !"JZ".equals(m.role)) return m;
        }
        return null;
    }

    private static Store.Member staff(Call c, String schoolCode, String userId) {
        Store.Member m = staffOf(c.store, schoolCode, userId);
        if (m == null || c.store.user(userId) == null) throw new Call.Fail("该教师不在本园");
        return m;
    }

    /**
     * Teachers (TYPE 1: JS and YZ) and children (TYPE 2) of a school in a class ("": in none; null: all).
     */
    static List<Map<String, Object>> members(Store store, String schoolCode, String classId) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Member m : store.members(schoolCode)) {
            Store.User u = store.user(m.userId);
            if (u == null || !("JS".equals(m.role) || "YZ".equals(m.role))) continue;
            if (classId == null || classId.equals(m.classId)) {
                out.add(map("USERID", u.id, "TRUENAME", u.name, "LOGOID", u.logoId, "TYPE", "1"));
            }
        }
        for (Store.Child ch : store.children()) {
            if (!schoolCode.equals(ch.schoolCode) || classId != null && !classId.equals(ch.classId)) continue;
            out.add(map("USERID", ch.id, "TRUENAME", ch.name, "LOGOID", ch.logoId, "TYPE", "2"));
        }
        return out;
    }

    /** A child's parents: the adults of its family, then the school's parents of it not among them. */
    static List<Store.User> parents(Store store, String schoolCode, String childId) {
        List<Store.User> out = new ArrayList<Store.User>();
        Store.Child child = store.child(childId);
        Store.Family family = child == null ? null : store.family(child.familyId);
        if (family != null) for (String id : family.members.keySet()) {
            if (store.user(id) != null) out.add(store.user(id));
        }
        for (Store.Member m : store.members(schoolCode)) {
            Store.User u = store.user(m.userId);
            if ("JZ".equals(m.role) && childId.equals(m.childId) && u != null && !out.contains(u)) out.add(u);
        }
        return out;
    }

    private static List<Store.User> single(Store.User u) {
        List<Store.User> out = new ArrayList<Store.User>();
        if (u != null) out.add(u);
        return out;
    }

    private static String className(Call c) {
        String name = c.b64Param("className");
        if (name == null || name.trim().isEmpty()) throw new Call.Fail("请输入班级名称");
        return name.trim();
    }

    /** The videoIds param: the school's channel ids. */
    private static List<String> channelIds(Call c, String schoolCode) {
        List<String> ids = new ArrayList<String>();
        String v = c.query("videoIds");
        if (v != null && !v.isEmpty()) for (String id : v.split(",")) {
            Store.Channel ch = c.store.channel(id);
            if (ch == null || !ch.schoolCode.equals(schoolCode)) throw new Call.Fail("视频通道不存在");
            ids.add(id);
        }
        return ids;
    }

    private static ClassData.JoinRequest pending(Call c) {
        ClassData.JoinRequest r = data(c).request(c.pathParam("recordId"));
        if (r == null) throw new Call.Fail("申请不存在");
        if (!"0".equals(r.state)) throw new Call.Fail("该申请已处理");
        return r;
    }

    private static String sexText(String sex) {
        return "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : "";
    }

    private static String roleText(String role) {
        return "YZ".equals(role) ? "园长" : "JS".equals(role) ? "教师" : "CJZ".equals(role) ? "超级园长" : "";
    }
}
