/*
 * Stand-in for the app's school server (which can't be had): the data of the staff-and-classes area
 * (ClassApi, TeachingApi), kept in the Store with store.area(ClassData.class).
 * Join requests to a school (the find-school area adds them with addJoinRequest when a parent or a
 * teacher applies, and lists a user's own with requestsOf), the day each person joined a school,
 * course schedules, red flowers, and the sign-in records that the school's gate devices make in real
 * life (they send them to TeachingApi's gate endpoint, which puts them in with addSignIn). A teacher's
 * extra permissions are on Store.Member.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ClassData {

    /** A request to join a school: a teacher (childId "") or a parent enrolling a child. */
    public static class JoinRequest {
        public final String id = Store.newId();
        public final String schoolCode;
        public final String userId;
        public final String childId;
        public String state = "0";  // 0 pending, 1 agreed, 2 refused, 3 removed from the school later
        public final String createTime = now("yyyy-MM-dd HH:mm");

        JoinRequest(String schoolCode, String userId, String childId) {
            this.schoolCode = schoolCode;
            this.userId = userId;
            this.childId = childId == null ? "" : childId;
        }

        public boolean isChild() { return !childId.isEmpty(); }
    }

    /** One punch at the gate: when ("yyyy-MM-dd HH:mm") and the photo taken then. */
    public static class SignIn {
        public final String schoolCode;
        public final String userId;
        public final String time;
        public final String fileId;

        SignIn(String schoolCode, String userId, String time, String fileId) {
            this.schoolCode = schoolCode;
            this.userId = userId;
            this.time = time;
            this.fileId = fileId == null ? "" : fileId;
        }
    }

    final List<JoinRequest> joinRequests = new ArrayList<JoinRequest>();
    /** schoolCode:userId (or child id) -> yyyy-MM-dd */
    final Map<String, String> joinDates = new HashMap<String, String>();
    /** classId -> yyyy-MM-dd -> {"0".."3": lesson} */
    final Map<String, Map<String, Map<String, String>>> courses = new HashMap<String, Map<String, Map<String, String>>>();
    /** schoolCode:childId -> the days (yyyy-MM-dd) a red flower was given */
    final Map<String, List<String>> flowers = new HashMap<String, List<String>>();
    final List<SignIn> signIns = new ArrayList<SignIn>();

    public synchronized JoinRequest addJoinRequest(String schoolCode, String userId, String childId) {
        JoinRequest r = new JoinRequest(schoolCode, userId, childId);
        joinRequests.add(r);
        return r;
    }

    /** The requests a user sent, oldest first. */
    public synchronized List<JoinRequest> requestsOf(String userId) {
        List<JoinRequest> out = new ArrayList<JoinRequest>();
        for (JoinRequest r : joinRequests) if (r.userId.equals(userId)) out.add(r);
        return out;
    }

    synchronized List<JoinRequest> requestsTo(String schoolCode) {
        List<JoinRequest> out = new ArrayList<JoinRequest>();
        for (JoinRequest r : joinRequests) if (r.schoolCode.equals(schoolCode)) out.add(0, r);
        return out;
    }

    synchronized JoinRequest request(String id) {
        for (JoinRequest r : joinRequests) if (r.id.equals(id)) return r;
        return null;
    }

    public synchronized void joined(String schoolCode, String id) {
        joinDates.put(schoolCode + ":" + id, now("yyyy-MM-dd"));
    }

    synchronized String joinDate(String schoolCode, String id) {
        String d = joinDates.get(schoolCode + ":" + id);
        return d == null ? "" : d;
    }

    /** The lessons of a class in a month (yyyy-MM), by day. */
    synchronized Map<String, Map<String, String>> courses(String classId, String month) {
        Map<String, Map<String, String>> out = new TreeMap<String, Map<String, String>>();
        Map<String, Map<String, String>> all = courses.get(classId);
        if (all != null) for (Map.Entry<String, Map<String, String>> e : all.entrySet()) {
            if (e.getKey().startsWith(month + "-")) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    synchronized void setCourses(String classId, String day, Map<String, String> lessons) {
        Map<String, Map<String, String>> all = courses.get(classId);
        if (all == null) courses.put(classId, all = new HashMap<String, Map<String, String>>());
        all.put(day, new LinkedHashMap<String, String>(lessons));
    }

    synchronized List<String> flowers(String schoolCode, String childId) {
        List<String> days = flowers.get(schoolCode + ":" + childId);
        if (days == null) flowers.put(schoolCode + ":" + childId, days = new ArrayList<String>());
        return days;
    }

    /** A gate record; time "yyyy-MM-dd HH:mm". */
    public synchronized SignIn addSignIn(String schoolCode, String userId, String time, String fileId) {
        SignIn s = new SignIn(schoolCode, userId, time, fileId);
        signIns.add(s);
        return s;
    }

    synchronized List<SignIn> signIns(String schoolCode, String userId) {
        List<SignIn> out = new ArrayList<SignIn>();
        for (SignIn s : signIns) if (s.schoolCode.equals(schoolCode) && s.userId.equals(userId)) out.add(s);
        return out;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
