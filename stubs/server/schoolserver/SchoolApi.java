/*
 * Stand-in for the app's school server (which can't be had): the "my school" area.
 * server.md 1.2 S1-S5, S8-S10 (the school home by role, switch school or child, quit, school info,
 * introduction), 1.14 V4-V5 (the camera channels opened for trial; V3, the channel list, is ClassApi's)
 * and 0.4's /common/image/{icon} (the menu icons). S11-S13 (China Mobile video plan) are in ChinaMobile.
 * Seed keys: "schoolMenus" (role group LS/JZ/YK -> [{code, text, icon}], icons under icons/ next to
 * seed.json) and "schools" (the first school with its info, introduction, banner pictures, video device
 * account, channels and head user).
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SchoolApi {

    /** The area's own data: menu icon file ids by icon name. */
    public static class Data {
        final Map<String, String> iconFiles = new LinkedHashMap<String, String>();
    }

    /** user.extra key of the member (school place) the user's home shows. */
    static final String CURRENT = "mySchool.current";

    private SchoolApi() {
    }

    static void register(final SchoolServer server) {
        server.onSeed(() -> seed(server));
        ChinaMobile.register(server);

        // 0.4 menu icons, no session.
        server.get("/common/image/{icon}", c -> {
            Store.StoredFile f = c.store.file(c.store.area(Data.class).iconFiles.get(c.pathParam("icon")));
            if (f == null) c.notFound();
            else c.bytes(200, f.contentType, f.bytes);
        });

        // S1 the home of the current school place (a visitor's page when there is none).
        server.get("/show/mySchool/main.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            c.json(mySchool(c, u, current(c.store, u)));
        });

        // S2 switch to a school (childId "") or to a child's school place.
        server.get("/change/mySchool/{schoolCode}/main.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String code = c.pathParam("schoolCode");
            String childId = c.query("childId");
            Store.Member chosen = null;
            for (Store.Member m : c.store.membersOf(u.id)) {
                if (!m.schoolCode.equals(code)) continue;
                if (childId == null || childId.isEmpty() || childId.equals(m.childId)) {
                    chosen = m;
                    break;
                }
            }
            if (chosen == null) throw new Call.Fail("您不在该园");
            u.extra.put(CURRENT, chosen);
            c.json(mySchool(c, u, chosen));
        });

        // S3 the user's other schools (the path holds the current school's code).
        server.get("/qrySchoolByUid/{schoolCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            List<String> seen = new ArrayList<String>();
            seen.add(c.pathParam("schoolCode"));
            for (Store.Member m : c.store.membersOf(u.id)) {
                Store.School s = c.store.school(m.schoolCode);
                if (s == null || seen.contains(m.schoolCode)) continue;
                seen.add(m.schoolCode);
                out.add(schoolInfo(s));
            }
            c.ok("d", out);
        });

        // S4 the user's other children in schools (the path holds the current child's id).
        server.get("/qryChildByPid/{childId}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String current = c.pathParam("childId");
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            for (Store.Member m : c.store.membersOf(u.id)) {
                Store.Child child = c.store.child(m.childId);
                if (!"JZ".equals(m.role) || child == null || m.childId.equals(current)) continue;
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("ID", child.id);
                row.put("NAME", child.name);
                row.put("SCHOOLCODE", m.schoolCode);
                out.add(row);
            }
            c.ok("d", out);
        });

        // S5 quit: userId is the child's id for a parent, else the user's own id.
        server.get("/quitSchool/{schoolCode}/{userId}/{roleCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String code = c.pathParam("schoolCode");
            String id = c.pathParam("userId");
            String role = c.pathParam("roleCode");
            for (Store.Member m : c.store.membersOf(u.id)) {
                if (!m.schoolCode.equals(code) || !m.role.equals(role)) continue;
                if ("JZ".equals(role) ? !m.childId.equals(id) : !u.id.equals(id)) continue;
                if ("CJZ".equals(role)) throw new Call.Fail("创建者不能退出本园");
                synchronized (c.store) {
                    c.store.removeMember(m);
                    Store.Child child = c.store.child(m.childId);
                    if ("JZ".equals(role) && child != null && code.equals(child.schoolCode)) {
                        child.schoolCode = "";
                        child.classId = "";
                    }
                    if (u.extra.get(CURRENT) == m) u.extra.remove(CURRENT);
                }
                c.server.log("quit school " + code + ": " + u.mobile + " as " + role);
                c.reply(true, "退出成功");
                return;
            }
            c.fail("您不在该园");
        });

        // S8 school info; f: the user may edit it (the school's head).
        server.get("/qrySchoolInfoByScode/{schoolCode}/{roleCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Store.School s = c.store.school(c.pathParam("schoolCode"));
            if (s == null) throw new Call.Fail("没有找到该园");
            c.ok("d", schoolInfo(s), "f", isHead(c.store, u, s.code));
        });

        // S9 introduction: anyone logged in (a found school's page shows it too).
        server.get("/qrySchoolIntroduction/{schoolCode}/school.do", c -> {
            if (c.user() == null) return;
            Store.School s = c.store.school(c.pathParam("schoolCode"));
            if (s == null) throw new Call.Fail("没有找到该园");
            Map<String, String> d = new LinkedHashMap<String, String>();
            d.put("introduction", s.introduction);
            d.put("fileids", String.join(",", s.introFileIds));
            c.ok("d", d);
        });

        // S10 edit the introduction (Base64 text, comma file ids): the school's head only.
        server.get("/addSchoolIntroduction/{schoolCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Store.School s = c.store.school(c.pathParam("schoolCode"));
            if (s == null) throw new Call.Fail("没有找到该园");
            if (!isHead(c.store, u, s.code)) throw new Call.Fail("您没有权限修改园简介");
            String text = c.b64Param("introduction");
            String ids = c.query("fileid");
            synchronized (c.store) {
                s.introduction = text == null ? "" : text;
                s.introFileIds.clear();
                for (String id : ids == null ? new String[0] : ids.split(",")) {
                    if (!id.trim().isEmpty()) s.introFileIds.add(id.trim());
                }
            }
            c.reply(true, "保存成功");
        });

        // V4 the ids of the channels opened for visitors' trial view.
        server.get("/qryOpenVideo/{sCode}/school.do", c -> {
            if (c.user() == null) return;
            List<String> ids = new ArrayList<String>();
            for (Store.Channel ch : c.store.channels(c.pathParam("sCode"))) if (ch.trialOpen) ids.add(ch.id);
            c.ok("d", ids);
        });

        // V5 open exactly these channels (comma ids) for trial: the school's head only.
        server.get("/updateOpenVideo/{sCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String code = c.pathParam("sCode");
            if (!isHead(c.store, u, code)) throw new Call.Fail("您没有权限设置视频通道");
            String relation = c.query("videoRelation");
            List<String> ids = Arrays.asList(relation == null ? new String[0] : relation.split(","));
            synchronized (c.store) {
                for (Store.Channel ch : c.store.channels(code)) ch.trialOpen = ids.contains(ch.id);
            }
            c.reply(true, "设置成功");
        });
    }

    /**
     * S7 sent from the school info screen (schoolId is then the school's SCHOOLID): the school's head changes
     * its info in place, and the reply is sent. False (nothing sent) when schoolId names no school.
     */
    static boolean editInfo(Call c, Store.User u, String schoolId, Map<String, String> fields) {
        Store.School s = null;
        for (Store.School x : c.store.schools()) if (schoolInfo(x).get("SCHOOLID").equals(schoolId)) s = x;
        if (s == null) return false;
        if (!isHead(c.store, u, s.code)) throw new Call.Fail("您没有权限修改园信息");
        synchronized (c.store) {
            for (Map.Entry<String, String> kv : fields.entrySet()) if (!"SCHOOLID".equals(kv.getKey())) s.info.put(kv.getKey(), kv.getValue());
        }
        c.reply(true, "修改成功");
        return true;
    }

    /** The member the user's home shows: the one chosen last, else the first; null for a visitor. */
    static Store.Member current(Store store, Store.User u) {
        List<Store.Member> places = store.membersOf(u.id);
        Object chosen = u.extra.get(CURRENT);
        if (chosen instanceof Store.Member && places.contains(chosen)) return (Store.Member) chosen;
        return places.isEmpty() ? null : places.get(0);
    }

    static boolean isHead(Store store, Store.User u, String schoolCode) {
        for (Store.Member m : store.membersOf(u.id)) {
            if (m.schoolCode.equals(schoolCode) && ("YZ".equals(m.role) || "CJZ".equals(m.role))) return true;
        }
        return false;
    }

    /** MySchool (server.md 2.1) for a member, or a visitor's page when m is null. */
    private static Map<String, Object> mySchool(Call c, Store.User u, Store.Member m) {
        Store.School s = m == null ? null : c.store.school(m.schoolCode);
        String role = s == null ? "YK" : m.role;
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("role", role);
        d.put("userId", u.id);
        d.put("menu", menu(c.server, role, s == null ? null : m.permissions));
        d.put("fList", s == null ? new ArrayList<String>() : new ArrayList<String>(s.bannerFileIds));
        if (s == null) {
            d.put("sName", "我的园");
            return d;
        }
        Store.Child child = c.store.child(m.childId);
        String classId = child != null && !child.classId.isEmpty() ? child.classId : m.classId;
        Store.SchoolClass cls = c.store.schoolClass(classId);
        boolean parent = "JZ".equals(role);
        int others = 0;
        for (Store.Member o : c.store.membersOf(u.id)) {
            if (o == m) continue;
            if (parent ? "JZ".equals(o.role) : !o.schoolCode.equals(m.schoolCode)) others++;
        }
        d.put("schoolCode", s.code);
        d.put("sName", parent && child != null ? s.name() + "<" + child.name + ">" : s.name());
        d.put("classId", cls == null ? "" : cls.id);
        d.put("className", cls == null ? "" : cls.name);
        d.put("childId", m.childId);
        d.put("logoId", parent && child != null ? child.logoId : u.logoId);
        d.put("state", s.videoAccount.isEmpty() ? "0" : "1");
        d.put("ch", others > 0);
        d.put("video", s.video || parent && c.store.area(ChinaMobile.class).hasPlan(u.id, s.code, m.childId));
        d.put("quit", "CJZ".equals(role));
        return d;
    }

    /**
     * The grid of a role: staff (CJZ, YZ, JS) share the LS entries, each entry carrying the role; a teacher's
     * entry that the head permitted carries the head's role (YZ).
     */
    private static List<Map<String, String>> menu(SchoolServer server, String role, Set<String> permitted) {
        String group = "JZ".equals(role) || "YK".equals(role) ? role : "LS";
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        JsonObject menus = server.seed().has("schoolMenus") ? server.seed().getAsJsonObject("schoolMenus") : new JsonObject();
        if (!menus.has(group)) return out;
        for (JsonElement e : menus.getAsJsonArray(group)) {
            JsonObject o = e.getAsJsonObject();
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("code", o.get("code").getAsString());
            item.put("text", o.get("text").getAsString());
            item.put("icon", o.get("icon").getAsString());
            item.put("role", "JS".equals(role) && permitted.contains(item.get("code")) ? "YZ" : role);
            out.add(item);
        }
        return out;
    }

    /** School JSON keys (server.md 2.1); SCHOOLID is the code when the info has none. */
    static Map<String, String> schoolInfo(Store.School s) {
        Map<String, String> info = new LinkedHashMap<String, String>(s.info);
        if (!info.containsKey("SCHOOLID")) info.put("SCHOOLID", s.code);
        return info;
    }

    // ---- seed ----

    private static void seed(SchoolServer server) {
        Store store = server.store;
        JsonObject seed = server.seed();
        Data data = store.area(Data.class);
        if (seed.has("schoolMenus")) {
            for (Map.Entry<String, JsonElement> group : seed.getAsJsonObject("schoolMenus").entrySet()) {
                for (JsonElement e : group.getValue().getAsJsonArray()) {
                    String icon = e.getAsJsonObject().get("icon").getAsString();
                    if (!data.iconFiles.containsKey(icon)) {
                        String id = server.storeSeedFile("icons/" + icon);
                        if (id != null) data.iconFiles.put(icon, id);
                    }
                }
            }
        }
        if (!seed.has("schools")) return;
        for (JsonElement e : seed.getAsJsonArray("schools")) {
            JsonObject o = e.getAsJsonObject();
            Store.School s = store.addSchool(o.get("name").getAsString());
            for (Map.Entry<String, JsonElement> kv : object(o, "info").entrySet()) s.info.put(kv.getKey(), kv.getValue().getAsString());
            for (Map.Entry<String, JsonElement> kv : object(o, "infoFiles").entrySet()) {
                String id = server.storeSeedFile(kv.getValue().getAsString());
                if (id != null) s.info.put(kv.getKey(), id);
            }
            s.introduction = o.has("introduction") ? o.get("introduction").getAsString() : "";
            for (JsonElement b : array(o, "banner")) {
                String id = server.storeSeedFile(b.getAsString());
                if (id != null) s.bannerFileIds.add(id);
            }
            s.video = o.has("video") && o.get("video").getAsBoolean();
            for (Map.Entry<String, JsonElement> kv : object(o, "videoAccount").entrySet()) s.videoAccount.put(kv.getKey(), kv.getValue().getAsString());
            for (JsonElement ce : array(o, "channels")) {
                JsonObject co = ce.getAsJsonObject();
                Store.Channel ch = store.addChannel(s.code, co.get("name").getAsString());
                if (co.has("puid")) ch.puid = co.get("puid").getAsString();
                if (co.has("idx")) ch.idx = co.get("idx").getAsString();
                for (JsonElement h : array(co, "openHours")) {
                    JsonArray pair = h.getAsJsonArray();
                    ch.openHours.add(new String[]{pair.get(0).getAsString(), pair.get(1).getAsString()});
                }
            }
            JsonObject head = object(o, "head");
            if (head.has("mobile")) {
                Store.User u = store.addUser(head.get("mobile").getAsString(), md5(head.get("password").getAsString()),
                        head.get("name").getAsString());
                store.addMember(u.id, s.code, head.has("role") ? head.get("role").getAsString() : "YZ");
            }
        }
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** MD5 hex of the password, as the app sends it. */
    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
