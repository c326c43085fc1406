/*
 * Stand-in for the app's school server (which can't be had): the in-memory store.
 * Users, sessions, uploaded files, check codes, and the school world the areas share (schools, classes,
 * members with their roles, children, families). Every answer comes from here; nothing canned.
 * An area's own data (notices, moments, ...) lives in an object of its own class that area(...) keeps
 * here, so that reset() forgets it too. Guard changes with synchronized (store) (the Store is the one lock).
 */
package schoolserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

    public static class User {
        public final String id;
        public String mobile;
        public String pwd;          // MD5 hex as the app sends it
        public String name = "";    // true name, plain text
        public String sex = "";     // "1" male, "2" female
        public String birthday = ""; // yyyy-MM-dd
        public String logoId = "";  // avatar file id
        public final Map<String, Object> extra = new LinkedHashMap<String, Object>(); // room for areas

        User(String id, String mobile, String pwd, String name) {
            this.id = id;
            this.mobile = mobile;
            this.pwd = pwd;
            this.name = name == null ? "" : name;
        }
    }

    public static class StoredFile {
        public final String id;
        public final byte[] bytes;
        public final String contentType;
        public final String partName;  // multipart part name (the app puts the file name or shot time here)
        public final String fileName;  // multipart filename attribute, may be null
        public final long time = System.currentTimeMillis();

        StoredFile(String id, byte[] bytes, String contentType, String partName, String fileName) {
            this.id = id;
            this.bytes = bytes;
            this.contentType = contentType;
            this.partName = partName;
            this.fileName = fileName;
        }
    }

    /** A kindergarten; info holds the School JSON keys the app reads (NAME, ADDRESS, SCHOOLTEL, LATITUDE, ...). */
    public static class School {
        public final String code;
        public final Map<String, String> info = new LinkedHashMap<String, String>();
        public String introduction = "";
        public final List<String> introFileIds = new ArrayList<String>();
        public final List<String> bannerFileIds = new ArrayList<String>();
        public boolean video;   // the video plan is on: parents may watch the cameras
        /** The video device account the app logs in with (VIDEOADDRESS, VIDEOPORT, VIDEOUSERNAME, ...); empty: no device. */
        public final Map<String, String> videoAccount = new LinkedHashMap<String, String>();
        public final Map<String, Object> extra = new LinkedHashMap<String, Object>();

        School(String code, String name) {
            this.code = code;
            info.put("SCHOOLCODE", code);
            info.put("NAME", name);
        }

        public String name() { return info.get("NAME"); }
    }

    public static class SchoolClass {
        public final String id;
        public final String schoolCode;
        public String name;
        public final Set<String> channelIds = new LinkedHashSet<String>();

        SchoolClass(String id, String schoolCode, String name) {
            this.id = id;
            this.schoolCode = schoolCode;
            this.name = name;
        }
    }

    /** A person's place in a school: role YZ head, JS teacher, JZ parent (of childId), CJZ super head. */
    public static class Member {
        public final String userId;
        public final String schoolCode;
        public String role;
        public String classId = "";
        public String childId = "";
        public final Set<String> permissions = new LinkedHashSet<String>(); // a teacher's extra menu codes

        Member(String userId, String schoolCode, String role) {
            this.userId = userId;
            this.schoolCode = schoolCode;
            this.role = role;
        }

        /** A head (YZ, CJZ), or a teacher whom the head permitted the grid entry with this menu code. */
        public boolean heads(String menuCode) {
            return "YZ".equals(role) || "CJZ".equals(role) || permissions.contains(menuCode);
        }
    }

    /** A camera channel of a school's video device; open hours "HH:mm" pairs (none: open all day). */
    public static class Channel {
        public final String id;
        public final String schoolCode;
        public String name;          // VIDEOTEXT
        public String puid = "";     // VIDEOPUID: the device's id
        public String idx = "0";     // VIDEOIDX: the channel on the device
        public final List<String[]> openHours = new ArrayList<String[]>();
        public boolean trialOpen;    // the head opened it for visitors' trial view

        Channel(String id, String schoolCode, String name) {
            this.id = id;
            this.schoolCode = schoolCode;
            this.name = name;
        }
    }

    /** A baby: in a family, and enrolled in a school's class once the school agreed. */
    public static class Child {
        public final String id;
        public String name = "";
        public String sex = "";
        public String birthday = "";
        public String interest = "";
        public String logoId = "";
        public String familyId = "";
        public String schoolCode = "";
        public String classId = "";

        Child(String id) { this.id = id; }
    }

    /** A family: its members by user id with their relation text, in the order they joined. */
    public static class Family {
        public final String id;
        public String name;
        public String creatorId;
        public String coverFileId = "";
        public final Map<String, String> members = new LinkedHashMap<String, String>();

        Family(String id, String name, String creatorId) {
            this.id = id;
            this.name = name;
            this.creatorId = creatorId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>(); // session id -> user id
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final Map<String, String> checkCodes = new HashMap<String, String>(); // purpose:mobile -> code

    /** A new 32-hex id (the real server's ids look like that). */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users ----

    public synchronized User addUser(String mobile, String md5Pwd, String name) {
        User u = new User(newId(), mobile, md5Pwd, name);
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized User userByMobile(String mobile) {
        if (mobile == null) return null;
        for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    // ---- sessions ----

    /** A new session for the user; id without '=' or ';'. */
    public synchronized String newSession(String userId) {
        String sid = newId().toUpperCase();
        sessions.put(sid, userId);
        return sid;
    }

    public synchronized User sessionUser(String sessionId) {
        return sessionId == null ? null : user(sessions.get(sessionId));
    }

    /** Forget all sessions (as a server restart would); clients then re-login. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- files ----

    public synchronized String putFile(byte[] bytes, String contentType, String partName, String fileName) {
        StoredFile f = new StoredFile(newId(), bytes, contentType, partName, fileName);
        files.put(f.id, f);
        return f.id;
    }

    public synchronized StoredFile file(String id) {
        return id == null ? null : files.get(id);
    }

    /** The declared type unless missing/octet-stream; else guessed from magic bytes or the name. */
    public static String contentType(byte[] b, String declared, String name) {
        if (declared != null && !declared.isEmpty() && !declared.toLowerCase().startsWith("application/octet-stream")) return declared;
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "video/mp4";
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- check codes (SMS in real life) ----

    /** Makes and keeps a random 6-digit code for (purpose, mobile), replacing an older one. */
    public synchronized String newCheckCode(String purpose, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        checkCodes.put(purpose + ":" + mobile, code);
        return code;
    }

    /** True if the code matches the one kept for (purpose, mobile); a matching code is used up. */
    public synchronized boolean useCheckCode(String purpose, String mobile, String code) {
        String key = purpose + ":" + mobile;
        String kept = checkCodes.get(key);
        if (kept == null || code == null || !kept.equals(code.trim())) return false;
        checkCodes.remove(key);
        return true;
    }

    // ---- the school world ----

    private final Map<String, School> schools = new LinkedHashMap<String, School>();
    private final Map<String, SchoolClass> classes = new LinkedHashMap<String, SchoolClass>();
    private final List<Member> members = new ArrayList<Member>();
    private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
    private final Map<String, Child> children = new LinkedHashMap<String, Child>();
    private final Map<String, Family> families = new LinkedHashMap<String, Family>();
    private final Map<Class<?>, Object> areas = new HashMap<Class<?>, Object>();

    public synchronized School addSchool(String name) {
        School school = new School(newId(), name);
        schools.put(school.code, school);
        return school;
    }

    public synchronized School school(String code) { return code == null ? null : schools.get(code); }

    public synchronized List<School> schools() { return new ArrayList<School>(schools.values()); }

    public synchronized SchoolClass addClass(String schoolCode, String name) {
        SchoolClass c = new SchoolClass(newId(), schoolCode, name);
        classes.put(c.id, c);
        return c;
    }

    public synchronized SchoolClass schoolClass(String id) { return id == null ? null : classes.get(id); }

    public synchronized List<SchoolClass> classes(String schoolCode) {
        List<SchoolClass> out = new ArrayList<SchoolClass>();
        for (SchoolClass c : classes.values()) if (c.schoolCode.equals(schoolCode)) out.add(c);
        return out;
    }

    public synchronized void removeClass(String id) { classes.remove(id); }

    public synchronized Member addMember(String userId, String schoolCode, String role) {
        Member m = new Member(userId, schoolCode, role);
        members.add(m);
        return m;
    }

    /** The members of a school (null: of all schools). */
    public synchronized List<Member> members(String schoolCode) {
        List<Member> out = new ArrayList<Member>();
        for (Member m : members) if (schoolCode == null || m.schoolCode.equals(schoolCode)) out.add(m);
        return out;
    }

    /** The places of a user in schools. */
    public synchronized List<Member> membersOf(String userId) {
        List<Member> out = new ArrayList<Member>();
        for (Member m : members) if (m.userId.equals(userId)) out.add(m);
        return out;
    }

    public synchronized void removeMember(Member m) { members.remove(m); }

    public synchronized Channel addChannel(String schoolCode, String name) {
        Channel c = new Channel(newId(), schoolCode, name);
        channels.put(c.id, c);
        return c;
    }

    public synchronized Channel channel(String id) { return id == null ? null : channels.get(id); }

    public synchronized List<Channel> channels(String schoolCode) {
        List<Channel> out = new ArrayList<Channel>();
        for (Channel c : channels.values()) if (c.schoolCode.equals(schoolCode)) out.add(c);
        return out;
    }

    public synchronized Child addChild(String familyId, String name) {
        Child c = new Child(newId());
        c.familyId = familyId == null ? "" : familyId;
        c.name = name == null ? "" : name;
        children.put(c.id, c);
        return c;
    }

    public synchronized Child child(String id) { return id == null ? null : children.get(id); }

    public synchronized List<Child> children() { return new ArrayList<Child>(children.values()); }

    public synchronized void removeChild(String id) { children.remove(id); }

    public synchronized Family addFamily(String name, String creatorId) {
        Family f = new Family(newId(), name, creatorId);
        families.put(f.id, f);
        return f;
    }

    public synchronized Family family(String id) { return id == null ? null : families.get(id); }

    public synchronized List<Family> families() { return new ArrayList<Family>(families.values()); }

    public synchronized void removeFamily(String id) { families.remove(id); }

    /** An area's own data object (made with its no-argument constructor on first use). */
    public synchronized <T> T area(Class<T> type) {
        Object data = areas.get(type);
        if (data == null) {
            try {
                data = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            areas.put(type, data);
        }
        return type.cast(data);
    }
}
