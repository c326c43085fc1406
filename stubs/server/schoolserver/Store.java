/*
 * Stand-in for the app's school server (which can't be had): the in-memory store.
 * Users, sessions, uploaded files, check codes. Every answer comes from here; nothing canned.
 * Later areas add their own collections (schools, families, ...) as fields here, guarded by
 * synchronized methods (the Store itself is the one lock).
 */
package schoolserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
}
