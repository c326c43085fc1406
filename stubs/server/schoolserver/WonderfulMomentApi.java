/*
 * Stand-in for the app's school server (which can't be had): wonderful moments 精彩瞬间.
 * server.md 1.5 W1-W7 (posts of a school with pictures, likes, comments and replies to comments);
 * the pictures come through /uploadImg/file.do (FileApi). F = 0: comments allowed (as the feed reads it).
 * Paging as server.md 0.2: fDate is the time of the first page, later pages hold older posts.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WonderfulMomentApi {

    static final int PAGE_SIZE = 10;
    /** Comments sent with a post in the feed; the app offers "more" when it gets more than 4. */
    static final int FEED_COMMENTS = 5;

    public static final class Comment {
        public final String id = Store.newId();
        public String creatorId;
        public String content;
        public String targetId;   // "" = a comment on the post
        public String targetName;
        public long time = System.currentTimeMillis();
    }

    public static final class Post {
        public final String id = Store.newId();
        public String schoolCode;
        public String creatorId;
        public String content;
        public String fileIds = "";  // comma-joined file ids
        public int f;                // 0: comments allowed
        public long time = System.currentTimeMillis();
        public final Set<String> likers = new LinkedHashSet<String>();
        public final List<Comment> comments = new ArrayList<Comment>();
    }

    /** This area's data in the store. */
    public static final class Data {
        public final List<Post> posts = new ArrayList<Post>(); // newest first
    }

    private WonderfulMomentApi() {
    }

    static void register(SchoolServer server) {
        // W1 the feed of a school
        server.get("/show/spontaneous/moments/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String sCode = c.query("sCode");
            member(c, u, sCode);
            String fDate = c.query("fDate");
            long anchor = fDate == null || fDate.isEmpty() ? System.currentTimeMillis() : Long.parseLong(fDate);
            int pageNo = Math.max(1, Integer.parseInt(c.query("pageNo")));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (c.store) {
                int skip = (pageNo - 1) * PAGE_SIZE;
                for (Post p : c.store.area(Data.class).posts) {
                    if (!p.schoolCode.equals(sCode) || p.time > anchor) continue;
                    if (skip-- > 0) continue;
                    if (list.size() == PAGE_SIZE) break;
                    list.add(post(c.store, p, u));
                }
            }
            c.ok("fDate", String.valueOf(anchor), "list", list);
        });

        // W2 publish
        server.get("/add/spontaneous/moments/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Post p = new Post();
            p.schoolCode = c.query("sCode");
            member(c, u, p.schoolCode);
            p.creatorId = u.id;
            p.content = text(c.b64Param("content"));
            p.fileIds = text(c.query("fileIds"));
            p.f = "0".equals(c.query("f")) ? 0 : 1;
            if (p.content.trim().isEmpty() && p.fileIds.isEmpty()) throw new Call.Fail("请输入内容或选择图片");
            synchronized (c.store) {
                c.store.area(Data.class).posts.add(0, p);
            }
            c.reply(true, "发布成功", "ID", p.id, "CDATE", date(p.time), "CREATERNAME", u.name, "LOGOID", u.logoId);
        });

        // W3 delete a post: its writer, or the school's head
        server.get("/del/posts/{tid}/record.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Post p = post(c, c.pathParam("tid"));
                if (!u.id.equals(p.creatorId) && !head(c.store, u, p.schoolCode)) throw new Call.Fail("没有权限删除");
                c.store.area(Data.class).posts.remove(p);
            }
            c.reply(true, "删除成功");
        });

        // W4 like, once per user
        server.get("/add/posts/{tid}/click/like.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Post p = post(c, c.pathParam("tid"));
                if (!p.likers.add(u.id)) throw new Call.Fail("已经赞过了");
            }
            c.ok();
        });

        // W5 all comments of a post
        server.get("/show/all/reback/posts/record.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (c.store) {
                for (Comment r : post(c, c.query("smId")).comments) list.add(comment(c.store, r));
            }
            c.ok("list", list);
        });

        // W6 comment on a post (arguedId/arguedName empty) or reply to a comment's writer
        server.get("/add/reback/posts/record.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Comment r = new Comment();
            r.creatorId = u.id;
            r.content = text(c.b64Param("content"));
            r.targetId = text(c.query("arguedId"));
            r.targetName = text(c.b64Param("arguedName"));
            if (r.content.trim().isEmpty()) throw new Call.Fail("评论内容不能为空");
            synchronized (c.store) {
                Post p = post(c, c.query("smId"));
                member(c, u, p.schoolCode);
                if (p.f != 0) throw new Call.Fail("该瞬间不允许评论");
                p.comments.add(r);
            }
            c.reply(true, "评论成功", "rebackId", r.id, "CREATER", u.id, "CREATERNAME", u.name);
        });

        // W7 delete a comment: its writer, or the school's head
        server.get("/del/reback/posts/{rid}/record.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String rid = c.pathParam("rid");
            synchronized (c.store) {
                for (Post p : c.store.area(Data.class).posts) {
                    for (Comment r : p.comments) {
                        if (!r.id.equals(rid)) continue;
                        if (!u.id.equals(r.creatorId) && !head(c.store, u, p.schoolCode)) throw new Call.Fail("没有权限删除");
                        p.comments.remove(r);
                        c.reply(true, "删除成功");
                        return;
                    }
                }
            }
            c.fail("评论不存在");
        });
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
    }

    private static Post post(Call c, String id) {
        for (Post p : c.store.area(Data.class).posts) if (p.id.equals(id)) return p;
        throw new Call.Fail("该瞬间不存在");
    }

    /** The user's role in the school (a head's role before others); Fail if none. */
    static String member(Call c, Store.User u, String schoolCode) {
        String role = null;
        for (Store.Member m : c.store.membersOf(u.id)) {
            if (!m.schoolCode.equals(schoolCode)) continue;
            if (role == null || "YZ".equals(m.role) || "CJZ".equals(m.role)) role = m.role;
        }
        if (role == null) throw new Call.Fail("您不是该园成员");
        return role;
    }

    static boolean head(Store store, Store.User u, String schoolCode) {
        return head(store, u, schoolCode, null);
    }

    /** A head of the school, or a teacher whom the head permitted the grid entry with this menu code. */
    static boolean head(Store store, Store.User u, String schoolCode, String menuCode) {
        for (Store.Member m : store.membersOf(u.id)) {
            if (m.schoolCode.equals(schoolCode) && m.heads(menuCode)) return true;
        }
        return false;
    }

    private static Map<String, Object> post(Store store, Post p, Store.User viewer) {
        Store.User w = store.user(p.creatorId);
        String role = "";
        for (Store.Member m : store.membersOf(p.creatorId)) {
            if (m.schoolCode.equals(p.schoolCode) && (role.isEmpty() || !"JZ".equals(m.role))) role = m.role;
        }
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("ID", p.id);
        o.put("CONTENT", p.content);
        o.put("CL", p.likers.contains(viewer.id) ? "1" : "0");
        o.put("CDATE", date(p.time));
        o.put("FILEIDS", p.fileIds);
        o.put("LOGOID", w == null ? "" : w.logoId);
        o.put("LIKECOUNT", p.likers.size());
        o.put("CREATER", p.creatorId);
        o.put("CREATERNAME", w == null ? "" : w.name);
        o.put("ROLECODE", role);
        o.put("F", p.f);
        List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
        for (Comment r : p.comments) {
            if (comments.size() == FEED_COMMENTS) break;
            comments.add(comment(store, r));
        }
        o.put("rebackList", comments);
        return o;
    }

    private static Map<String, Object> comment(Store store, Comment r) {
        Store.User w = store.user(r.creatorId);
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("ID", r.id);
        o.put("CONTENT", r.content);
        o.put("CDATE", date(r.time));
        o.put("CREATER", r.creatorId);
        o.put("CREATERNAME", w == null ? "" : w.name);
        o.put("ARGUEDID", r.targetId);
        o.put("ARGUEDNAME", r.targetName);
        return o;
    }
}
