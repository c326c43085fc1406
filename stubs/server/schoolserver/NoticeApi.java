/*
 * Stand-in for the app's school server (which can't be had): school notices and campus moments.
 * server.md 1.3 (N1-N3; N4 the picture upload is FileApi's /uploadImg/page3.do) and 1.4 (M1-M4).
 * A notice goes to the roles (roleType "1" teachers, "2" parents) of the classes it names; heads (YZ, CJZ, and
 * a teacher whom the head permitted the area) see all of their school's notices, a teacher or parent those sent
 * to their role and class (and their own).
 * Lists are paged newest first, 10 a page, from the anchor fDate (the time of the first page, echoed).
 * Deleting: the school's head or the author. A moment is liked once per user.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NoticeApi {

    static final int PAGE_SIZE = 10;

    /** A notice (moment = false) or a campus moment (moment = true). */
    public static final class Post {
        public final String id = Store.newId();
        public final boolean moment;
        public final String schoolCode;
        public final String creatorId;
        public final long time = System.currentTimeMillis();
        public String title = "";
        public String content = "";
        public String fileIds = "";
        public final Set<String> classIds = new HashSet<String>();
        public final Set<String> roleTypes = new HashSet<String>();
        public final Set<String> likers = new HashSet<String>();

        public Post(boolean moment, String schoolCode, String creatorId) {
            this.moment = moment;
            this.schoolCode = schoolCode;
            this.creatorId = creatorId;
        }
    }

    /** The area's data: every notice and moment, oldest first. */
    public static final class Data {
        public final List<Post> posts = new ArrayList<Post>();
    }

    private NoticeApi() {
    }

    static void register(SchoolServer server) {
        server.get("/show/notice/info.do", c -> list(c, false));
        server.get("/show/school/campus/style/info.do", c -> list(c, true));
        server.get("/add/notice/info.do", c -> add(c, false));
        server.get("/add/school/campus/style/info.do", c -> add(c, true));
        server.get("/del/notice/{tid}/record.do", c -> delete(c, false));
        server.get("/del/campus/style/{tid}/record.do", c -> delete(c, true));

        // M4 like a moment, once per user.
        server.get("/add/cs/{tid}/click/like.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Post p = post(c, true);
                if (member(c.store, u.id, p.schoolCode) == null) throw new Call.Fail("您不是该园成员");
                if (!p.likers.add(u.id)) throw new Call.Fail("已经赞过了");
            }
            c.ok();
        });
    }

    /** The grid entry of the area: notices (LS_TZGL) or campus moments (LS_XYFC), which a head may permit a teacher. */
    private static String menuCode(boolean moment) {
        return moment ? "LS_XYFC" : "LS_TZGL";
    }

    /** The user's place in the school, or null. */
    private static Store.Member member(Store store, String userId, String schoolCode) {
        for (Store.Member m : store.membersOf(userId)) {
            if (m.schoolCode.equals(schoolCode)) return m;
        }
        return null;
    }

    /** A member's class: a parent's is the child's class once enrolled. */
    private static String classOf(Store store, Store.Member m) {
        Store.Child child = store.child(m.childId);
        return child != null && !child.classId.isEmpty() ? child.classId : m.classId;
    }

    private static Post post(Call c, boolean moment) {
        for (Post p : c.store.area(Data.class).posts) {
            if (p.moment == moment && p.id.equals(c.pathParam("tid"))) return p;
        }
        throw new Call.Fail(moment ? "该风采不存在" : "该通知不存在");
    }

    // N1, M1: a page of the school's notices (for the role and class) or moments.
    private static void list(Call c, boolean moment) {
        Store.User u = c.user();
        if (u == null) return;
        String sCode = c.query("sCode");
        String role = c.query("role");
        String classId = c.query("classId");
        String fDate = c.query("fDate");
        int pageNo = 1;
        try {
            pageNo = Math.max(1, Integer.parseInt(c.query("pageNo")));
        } catch (NumberFormatException e) {
            // first page
        }
        long anchor = System.currentTimeMillis();
        if (fDate != null && !fDate.isEmpty()) {
            try {
                anchor = Long.parseLong(fDate);
            } catch (NumberFormatException e) {
                // a new anchor
            }
        }
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        synchronized (c.store) {
            // Heads see all; a teacher or parent needs that role in the school, in the class sent.
            boolean all = moment;
            boolean allowed = false;
            for (Store.Member m : c.store.membersOf(u.id)) {
                if (!m.schoolCode.equals(sCode)) continue;
                if (moment || m.heads(menuCode(moment))) {
                    allowed = all = true;
                } else if (m.role.equals(role) && classOf(c.store, m).equals(classId)) {
                    allowed = true;
                }
            }
            if (!allowed) throw new Call.Fail("您不是该园成员");
            String roleType = "JS".equals(role) ? "1" : "2";
            List<Post> posts = c.store.area(Data.class).posts;
            int skip = (pageNo - 1) * PAGE_SIZE;
            for (int i = posts.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--) {
                Post p = posts.get(i);
                if (p.moment != moment || !p.schoolCode.equals(sCode) || p.time > anchor) continue;
                if (!all && !u.id.equals(p.creatorId) && !(p.roleTypes.contains(roleType) && p.classIds.contains(classId))) continue;
                if (skip-- > 0) continue;
                page.add(json(p, u.id));
            }
        }
        c.ok("fDate", String.valueOf(anchor), "list", page);
    }

    private static Map<String, Object> json(Post p, String userId) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", p.id);
        m.put("TITLE", p.title);
        m.put("CONTENT", p.content);
        m.put("CDATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(p.time));
        m.put("FILEID", p.fileIds);
        m.put("CREATER", p.creatorId);
        if (p.moment) {
            m.put("CL", p.likers.contains(userId) ? "1" : "0");
            m.put("LIKECOUNT", p.likers.size());
        }
        return m;
    }

    // N2, M2: a new notice (to roles of classes) or moment, by a head (a teacher may send notices).
    private static void add(Call c, boolean moment) {
        Store.User u = c.user();
        if (u == null) return;
        String sCode = c.query("sCode");
        String title = c.b64Param("title");
        if (title == null || title.trim().isEmpty()) throw new Call.Fail("请输入标题");
        Post p = new Post(moment, sCode, u.id);
        p.title = title.trim();
        p.content = c.b64Param("content") == null ? "" : c.b64Param("content");
        p.fileIds = c.query("fileIds") == null ? "" : c.query("fileIds");
        synchronized (c.store) {
            boolean allowed = false;
            for (Store.Member m : c.store.membersOf(u.id)) {
                boolean mayPost = m.heads(menuCode(moment)) || !moment && "JS".equals(m.role);
                if (m.schoolCode.equals(sCode) && mayPost) allowed = true;
            }
            if (!allowed) throw new Call.Fail("没有发布权限");
            if (!moment) {
                for (String id : split(c.query("classIds"))) {
                    Store.SchoolClass sc = c.store.schoolClass(id);
                    if (sc == null || !sc.schoolCode.equals(sCode)) throw new Call.Fail("班级不存在");
                    p.classIds.add(id);
                }
                for (String t : split(c.query("roleType"))) {
                    if (!t.equals("1") && !t.equals("2")) throw new Call.Fail("用户类型错误");
                    p.roleTypes.add(t);
                }
                if (p.classIds.isEmpty()) throw new Call.Fail("请选择班级");
                if (p.roleTypes.isEmpty()) throw new Call.Fail("请选择用户类型");
            }
            c.store.area(Data.class).posts.add(p);
        }
        c.server.log((moment ? "moment " : "notice ") + p.id + " by " + u.mobile + " to " + p.roleTypes + " of " + p.classIds);
        c.reply(true, "发布成功", "ID", p.id, "CDATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(p.time));
    }

    private static List<String> split(String commaList) {
        List<String> out = new ArrayList<String>();
        if (commaList == null) return out;
        for (String s : Arrays.asList(commaList.split(","))) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    // N3, M3: delete, by the school's head or the author.
    private static void delete(Call c, boolean moment) {
        Store.User u = c.user();
        if (u == null) return;
        synchronized (c.store) {
            Post p = post(c, moment);
            boolean isHead = WonderfulMomentApi.head(c.store, u, p.schoolCode, menuCode(moment));
            if (!isHead && !u.id.equals(p.creatorId)) throw new Call.Fail("没有删除权限");
            c.store.area(Data.class).posts.remove(p);
        }
        c.reply(true, "删除成功");
    }
}
