/*
 * Stand-in for the app's school server (which can't be had): the family area 我的家.
 * server.md 1.8 F1-F12 (families, members with their relation, join requests and invitations),
 * 1.9 B1-B3 (babies = Store.Child of a family) and 1.7 P1-P6 (the family album: photos grouped by the
 * shot date the app puts in each part's name, the family cover).
 * Families and children live in the shared Store; requests, photos and each user's chosen family here.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FamilyApi {

    /** A request to join a family: FLAG "0" the user applied, "1" the creator invited the user. */
    public static final class Notice {
        public final String id = Store.newId();
        public String familyId;
        public String userId;
        public String flag;
        public String state = "0"; // 0 pending, 1 agreed, 2 refused
        public final String date = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
    }

    /** A photo of a family album. */
    public static final class Photo {
        public String fileId;
        public String familyId;
        public String userId;
        public String shotDate; // yyyy-MM-dd
        public long seq;        // upload order; the list anchor cbdate is one of these
    }

    /** The area's own data (Store.area). */
    public static final class Data {
        public final List<Notice> notices = new ArrayList<Notice>();
        public final List<Photo> photos = new ArrayList<Photo>();
        public final Map<String, String> current = new HashMap<String, String>(); // user id -> family shown
        public long seq;
    }

    static final int DAYS_PER_PAGE = 5;
    static final int PHOTOS_PER_DAY = 8;
    static final String[] RELATIONS = {"1", "2", "3", "4", "5", "6", "99"};

    private FamilyApi() {
    }

    static void register(SchoolServer server) {
        // F1 the family shown on the tab (the chosen one, else the first the user belongs to).
        server.get("/show/family/main.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                c.json(show(c.store, u, shownFamily(c.store, u)));
            }
        });

        // F4 switch to another family of the user.
        server.get("/change/myFamily/{familyId}/main.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                data(c).current.put(u.id, f.id);
                c.json(show(c.store, u, f));
            }
        });

        // F2 create a family (name Base64, at most 7 characters, unique since others join by name).
        server.get("/add/family/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = c.b64Param("fName");
            name = name == null ? "" : name.trim();
            if (name.isEmpty()) throw new Call.Fail("请输入家庭名称");
            if (name.length() > 7) throw new Call.Fail("家庭名称过长，最长7位");
            synchronized (c.store) {
                for (Store.Family f : c.store.families()) {
                    if (u.id.equals(f.creatorId)) throw new Call.Fail("您已经创建了家庭");
                    if (f.name.equals(name)) throw new Call.Fail("该家庭名称已被使用");
                }
                Store.Family f = c.store.addFamily(name, u.id);
                f.members.put(u.id, "");
                data(c).current.put(u.id, f.id);
                c.server.log("family " + f.id + " (" + name + ") created by " + u.mobile);
            }
            c.reply(true, "创建成功");
        });

        // F3 the user's other families.
        server.get("/qryFamilyListByUid/{familyId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, String>> d = new ArrayList<Map<String, String>>();
            synchronized (c.store) {
                for (Store.Family f : familiesOf(c.store, u.id)) {
                    if (f.id.equals(c.pathParam("familyId"))) continue;
                    Map<String, String> m = new LinkedHashMap<String, String>();
                    m.put("ID", f.id);
                    m.put("NAME", f.name);
                    d.add(m);
                }
            }
            c.ok("d", d);
        });

        // F5 a family's requests and invitations.
        server.get("/qryJoinFamilyByfid/{familyId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, String>> d = new ArrayList<Map<String, String>>();
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                for (Notice n : data(c).notices) {
                    if (!n.familyId.equals(f.id)) continue;
                    Store.User other = c.store.user(n.userId);
                    d.add(notice(n, other == null ? "" : other.name));
                }
            }
            c.ok("d", newestFirst(d));
        });

        // F6 my requests and the invitations I got.
        server.get("/qryJoinFamily/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, String>> d = new ArrayList<Map<String, String>>();
            synchronized (c.store) {
                for (Notice n : data(c).notices) {
                    Store.Family f = c.store.family(n.familyId);
                    if (n.userId.equals(u.id) && f != null) d.add(notice(n, f.name));
                }
            }
            c.ok("d", newestFirst(d));
        });

        // F7 agree (1) or refuse (2): the creator answers requests, the invited user invitations.
        server.get("/approveInvitation/{applyId}/{familyId}/{userId}/{answer}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String answer = c.pathParam("answer");
            synchronized (c.store) {
                Notice n = null;
                for (Notice x : data(c).notices) if (x.id.equals(c.pathParam("applyId"))) n = x;
                Store.Family f = n == null ? null : c.store.family(n.familyId);
                if (f == null) throw new Call.Fail("没有找到该消息");
                boolean mayAnswer = "0".equals(n.flag) ? u.id.equals(f.creatorId) : u.id.equals(n.userId);
                if (!mayAnswer) throw new Call.Fail("您不能处理该消息");
                if (!"0".equals(n.state)) throw new Call.Fail("该消息已处理");
                Store.User joiner = c.store.user(n.userId);
                if ("1".equals(answer)) {
                    if (joiner == null) throw new Call.Fail("该用户不存在");
                    n.state = "1";
                    if (!f.members.containsKey(joiner.id)) f.members.put(joiner.id, "");
                    c.server.log(joiner.mobile + " joined family " + f.id);
                    c.reply(true, "已同意", "logoId", joiner.logoId, "name", joiner.name);
                } else if ("2".equals(answer)) {
                    n.state = "2";
                    c.reply(true, "已拒绝");
                } else {
                    throw new Call.Fail("参数错误");
                }
            }
        });

        // F8 the creator invites a registered user by mobile; d = the invitee's name.
        server.get("/inviteJoinFamilyApply/{mobile}/{familyId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = creatorFamily(c, u);
                Store.User invitee = c.store.userByMobile(c.pathParam("mobile"));
                if (invitee == null) throw new Call.Fail("该手机号还没有注册");
                if (f.members.containsKey(invitee.id)) throw new Call.Fail("该用户已经是家庭成员");
                if (pending(data(c), f.id, invitee.id, "1") != null) {
                    c.reply(true, "已经邀请过，请等待对方同意", "d", invitee.name);
                    return;
                }
                Notice n = new Notice();
                n.familyId = f.id;
                n.userId = invitee.id;
                n.flag = "1";
                data(c).notices.add(n);
                c.reply(true, "邀请已发送", "d", invitee.name);
            }
        });

        // F9 ask to join the family of this name.
        server.get("/addJoinFamilyApply/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = c.b64Param("fname");
            synchronized (c.store) {
                Store.Family f = null;
                for (Store.Family x : c.store.families()) if (x.name.equals(name == null ? "" : name.trim())) f = x;
                if (f == null) throw new Call.Fail("没有找到该家庭");
                if (f.members.containsKey(u.id)) throw new Call.Fail("您已经是该家庭的成员");
                if (pending(data(c), f.id, u.id, "0") != null) {
                    c.reply(true, "已经申请过，请等待审核");
                    return;
                }
                Notice n = new Notice();
                n.familyId = f.id;
                n.userId = u.id;
                n.flag = "0";
                data(c).notices.add(n);
                c.reply(true, "申请已发送，请等待审核");
            }
        });

        // F10 leave or remove: flag 0 the creator dissolves the family, 2 an adult leaves or is
        // removed by the creator, 1 the creator removes a baby.
        server.get("/quitFamily/{userId}/{familyId}/{flag}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String userId = c.pathParam("userId");
            String flag = c.pathParam("flag");
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                boolean creator = u.id.equals(f.creatorId);
                if ("0".equals(flag)) {
                    if (!creator || !u.id.equals(userId)) throw new Call.Fail("只有创建者可以解散家庭");
                    dissolve(c, f);
                    c.reply(true, "已退出，家庭已解散");
                } else if ("1".equals(flag)) {
                    Store.Child child = c.store.child(userId);
                    if (child == null || !f.id.equals(child.familyId)) throw new Call.Fail("没有找到该宝宝");
                    if (!creator) throw new Call.Fail("只有创建者可以删除宝宝");
                    removeChild(c.store, child);
                    c.reply(true, "删除成功");
                } else if ("2".equals(flag)) {
                    if (!f.members.containsKey(userId)) throw new Call.Fail("该成员不在家庭中");
                    if (userId.equals(f.creatorId)) throw new Call.Fail("创建者不能被移除");
                    if (!creator && !u.id.equals(userId)) throw new Call.Fail("只有创建者可以移除成员");
                    f.members.remove(userId);
                    c.reply(true, u.id.equals(userId) ? "已退出" : "已移除");
                } else {
                    throw new Call.Fail("参数错误");
                }
            }
        });

        // F11 the creator sets a member's relation (1 爸爸 ... 6 姥姥, 99 其他).
        server.get("/updateFamilyStatus/{userId}/{familyId}/{relation}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String relation = c.pathParam("relation");
            synchronized (c.store) {
                Store.Family f = creatorFamily(c, u);
                if (!f.members.containsKey(c.pathParam("userId"))) throw new Call.Fail("该成员不在家庭中");
                if (relation == null || !Arrays.asList(RELATIONS).contains(relation)) {
                    throw new Call.Fail("请选择家庭身份");
                }
                f.members.put(c.pathParam("userId"), relation);
            }
            c.reply(true, "修改成功");
        });

        // F12 a member's relation.
        server.get("/qryFamilyStatus/{userId}/{familyId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                String relation = f.members.get(c.pathParam("userId"));
                if (relation == null) throw new Call.Fail("该成员不在家庭中");
                c.ok("d", relation);
            }
        });

        // B1 add a baby to the family; USERID = the new child's id.
        server.get("/add/child/{familyId}/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = text(c.b64Param("trueName"));
            if (name.isEmpty()) throw new Call.Fail("请输入宝宝名字");
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                Store.Child child = c.store.addChild(f.id, name);
                child.sex = text(c.query("sex"));
                child.birthday = text(c.query("birthday"));
                child.interest = text(c.b64Param("interest"));
                child.logoId = text(c.query("fileId"));
                c.reply(true, "添加成功", "USERID", child.id, "FLAG", "1");
            }
        });

        // B2 a baby of one of the user's families.
        server.get("/qryChildInfo/{childId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Child child = familyChild(c, u, c.pathParam("childId"));
                Map<String, String> d = new LinkedHashMap<String, String>();
                d.put("ID", child.id);
                d.put("NAME", child.name);
                d.put("SEX", child.sex);
                d.put("BIRTHDAY", child.birthday);
                d.put("INTEREST", child.interest);
                d.put("FILEID", child.logoId);
                c.ok("d", d);
            }
        });

        // B3 edit a baby.
        server.get("/updateChild/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = text(c.b64Param("NAME"));
            if (name.isEmpty()) throw new Call.Fail("请输入宝宝名字");
            synchronized (c.store) {
                Store.Child child = familyChild(c, u, c.query("ID"));
                child.name = name;
                child.sex = text(c.query("SEX"));
                child.birthday = text(c.query("BIRTHDAY"));
                child.interest = text(c.b64Param("INTEREST"));
                child.logoId = text(c.query("FILEID"));
            }
            c.reply(true, "修改成功");
        });

        // P1 photos into the album; a part's name starts with its shot time yyyyMMdd...
        server.upload("/upload/yxc/{familyId}/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                memberFamily(c, u);
            }
            List<String> ids = c.storeUploads();
            if (ids.isEmpty()) throw new Call.Fail("上传失败：没有收到文件");
            synchronized (c.store) {
                Data data = data(c);
                for (String id : ids) {
                    Photo p = new Photo();
                    p.fileId = id;
                    p.familyId = c.pathParam("familyId");
                    p.userId = u.id;
                    p.shotDate = shotDate(c.store.file(id));
                    p.seq = ++data.seq;
                    data.photos.add(p);
                }
            }
            c.ok("d", ids);
        });

        // P2 a page of days (newest first), each with its first photos; cbdate anchors the pages.
        server.get("/qryFamilyPhotoZ/{familyId}/{pageNo}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                String cbdate = anchor(data(c), c.query("cbdate"));
                List<List<Photo>> days = new ArrayList<List<Photo>>(days(data(c), f.id, cbdate).values());
                int from = (page(c.pathParam("pageNo")) - 1) * DAYS_PER_PAGE;
                List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
                for (int i = Math.max(from, 0); i < Math.min(from + DAYS_PER_PAGE, days.size()); i++) {
                    d.add(day(f, days.get(i), 1));
                }
                c.ok("cbdate", cbdate, "d", d);
            }
        });

        // P3 more photos of one day (pageNo >= 2).
        server.get("/qryFamilyPhoto/{familyId}/{pageNo}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = memberFamily(c, u);
                List<Photo> day = days(data(c), f.id, anchor(data(c), c.query("cbdate"))).get(text(c.query("shottme")));
                if (day == null) throw new Call.Fail("没有找到照片");
                c.ok("d", day(f, day, page(c.pathParam("pageNo"))));
            }
        });

        // P4 / P5 the creator sets or clears the family cover.
        server.get("/setPhotoCover/{familyId}/{fileId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Store.Family f = creatorFamily(c, u);
                Photo p = photo(data(c), c.pathParam("fileId"));
                if (p == null || !f.id.equals(p.familyId)) throw new Call.Fail("没有找到该照片");
                f.coverFileId = p.fileId;
            }
            c.reply(true, "已设置为家庭封面");
        });
        server.get("/cancelPhotoCover/{familyId}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                creatorFamily(c, u).coverFileId = "";
            }
            c.reply(true, "已取消家庭封面");
        });

        // P6 the creator or the uploader deletes a photo (a cover photo clears the cover).
        server.get("/deleteFamilyPhoto/{fileId}/{isCover}/family.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            synchronized (c.store) {
                Photo p = photo(data(c), c.pathParam("fileId"));
                Store.Family f = p == null ? null : c.store.family(p.familyId);
                if (f == null) throw new Call.Fail("没有找到该照片");
                if (!u.id.equals(f.creatorId) && !u.id.equals(p.userId)) throw new Call.Fail("您不能删除该照片");
                data(c).photos.remove(p);
                if (p.fileId.equals(f.coverFileId)) f.coverFileId = "";
            }
            c.reply(true, "删除成功");
        });
    }

    // ---- helpers ----

    static Data data(Call c) {
        return c.store.area(Data.class);
    }

    static String text(String s) {
        return s == null ? "" : s.trim();
    }

    static int page(String s) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static List<Store.Family> familiesOf(Store store, String userId) {
        List<Store.Family> out = new ArrayList<Store.Family>();
        for (Store.Family f : store.families()) if (f.members.containsKey(userId)) out.add(f);
        return out;
    }

    static Store.Family shownFamily(Store store, Store.User u) {
        List<Store.Family> mine = familiesOf(store, u.id);
        Store.Family chosen = store.family(store.area(Data.class).current.get(u.id));
        if (chosen != null && mine.contains(chosen)) return chosen;
        return mine.isEmpty() ? null : mine.get(0);
    }

    /** The {familyId} family, which the user must belong to. */
    static Store.Family memberFamily(Call c, Store.User u) {
        Store.Family f = c.store.family(c.pathParam("familyId"));
        if (f == null) throw new Call.Fail("没有找到该家庭");
        if (!f.members.containsKey(u.id)) throw new Call.Fail("您不是该家庭的成员");
        return f;
    }

    /** The {familyId} family, which the user must have created. */
    static Store.Family creatorFamily(Call c, Store.User u) {
        Store.Family f = memberFamily(c, u);
        if (!u.id.equals(f.creatorId)) throw new Call.Fail("只有家庭创建者可以操作");
        return f;
    }

    static Store.Child familyChild(Call c, Store.User u, String childId) {
        Store.Child child = c.store.child(childId);
        Store.Family f = child == null ? null : c.store.family(child.familyId);
        if (f == null || !f.members.containsKey(u.id)) throw new Call.Fail("没有找到该宝宝");
        return child;
    }

    /** MyJiaResponse: the family (null: none) as this user sees it. */
    static Map<String, Object> show(Store store, Store.User u, Store.Family f) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        boolean created = false;
        for (Store.Family x : store.families()) if (u.id.equals(x.creatorId)) created = true;
        m.put("f", f != null);
        m.put("cr", !created);
        m.put("ch", familiesOf(store, u.id).size() > 1);
        List<Map<String, String>> members = new ArrayList<Map<String, String>>();
        if (f != null) {
            m.put("fId", f.id);
            m.put("fName", f.name);
            m.put("fileId", f.coverFileId);
            m.put("isCreater", u.id.equals(f.creatorId));
            for (String id : f.members.keySet()) {
                Store.User member = store.user(id);
                if (member != null) members.add(member(id, member.name, member.logoId, id.equals(f.creatorId) ? "0" : "2"));
            }
            for (Store.Child child : store.children()) {
                if (f.id.equals(child.familyId)) members.add(member(child.id, child.name, child.logoId, "1"));
            }
        }
        m.put("familyMembers", members);
        return m;
    }

    static Map<String, String> member(String id, String name, String logoId, String flag) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("USERID", id);
        m.put("TRUENAME", name);
        m.put("LOGOID", logoId);
        m.put("FLAG", flag);
        return m;
    }

    static Map<String, String> notice(Notice n, String name) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("ID", n.id);
        m.put("NAME", name);
        m.put("FLAG", n.flag);
        m.put("STATE", n.state);
        m.put("CREATE_TIME", n.date);
        m.put("USERID", n.userId);
        m.put("FAMILYID", n.familyId);
        return m;
    }

    static <T> List<T> newestFirst(List<T> list) {
        Collections.reverse(list);
        return list;
    }

    static Notice pending(Data data, String familyId, String userId, String flag) {
        for (Notice n : data.notices) {
            if (n.familyId.equals(familyId) && n.userId.equals(userId) && n.flag.equals(flag) && "0".equals(n.state)) return n;
        }
        return null;
    }

    static void removeChild(Store store, Store.Child child) {
        store.removeChild(child.id);
        for (Store.Member m : store.members(null)) if (child.id.equals(m.childId)) store.removeMember(m);
    }

    /** The creator leaves: the family, its babies, requests and photos are gone. */
    static void dissolve(Call c, Store.Family f) {
        for (Store.Child child : c.store.children()) if (f.id.equals(child.familyId)) removeChild(c.store, child);
        Data data = data(c);
        for (Notice n : new ArrayList<Notice>(data.notices)) if (n.familyId.equals(f.id)) data.notices.remove(n);
        for (Photo p : new ArrayList<Photo>(data.photos)) if (p.familyId.equals(f.id)) data.photos.remove(p);
        c.store.removeFamily(f.id);
        c.server.log("family " + f.id + " dissolved");
    }

    static Photo photo(Data data, String fileId) {
        for (Photo p : data.photos) if (p.fileId.equals(fileId)) return p;
        return null;
    }

    /** The shot date from the part name "yyyyMMddHHmmssSSS<i>"; the upload day when it has none. */
    static String shotDate(Store.StoredFile file) {
        String name = file == null || file.partName == null ? "" : file.partName;
        if (name.matches("\\d{8}.*")) {
            try {
                SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd");
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(name.substring(0, 8)));
            } catch (java.text.ParseException e) {
                // not a date: the upload day below
            }
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(file == null ? System.currentTimeMillis() : file.time));
    }

    /** The list anchor: "" on the first page means everything uploaded so far. */
    static String anchor(Data data, String cbdate) {
        return cbdate == null || cbdate.isEmpty() ? String.valueOf(data.seq) : cbdate;
    }

    /** The family's photos up to the anchor by shot day, newest day first, newest photo first. */
    static Map<String, List<Photo>> days(Data data, String familyId, String cbdate) {
        long anchor;
        try {
            anchor = Long.parseLong(cbdate);
        } catch (NumberFormatException e) {
            anchor = data.seq;
        }
        TreeMap<String, List<Photo>> days = new TreeMap<String, List<Photo>>(Collections.reverseOrder());
        for (int i = data.photos.size() - 1; i >= 0; i--) {
            Photo p = data.photos.get(i);
            if (!p.familyId.equals(familyId) || p.seq > anchor) continue;
            List<Photo> day = days.get(p.shotDate);
            if (day == null) days.put(p.shotDate, day = new ArrayList<Photo>());
            day.add(p);
        }
        return days;
    }

    /** PhotoCloudList: one page of a day's photos; z = more photos that day. */
    static Map<String, Object> day(Store.Family f, List<Photo> day, int page) {
        int from = (page - 1) * PHOTOS_PER_DAY;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = from; i < Math.min(from + PHOTOS_PER_DAY, day.size()); i++) {
            Photo p = day.get(i);
            Map<String, String> m = new LinkedHashMap<String, String>();
            m.put("FILEID", p.fileId);
            m.put("USERID", p.userId);
            m.put("COVERFLAG", p.fileId.equals(f.coverFileId) ? "1" : "0");
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("SHOTTME", day.get(0).shotDate);
        m.put("z", day.size() > from + PHOTOS_PER_DAY);
        m.put("list", list);
        return m;
    }
}
