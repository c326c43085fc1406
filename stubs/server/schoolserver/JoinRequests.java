/*
 * Stand-in for the app's school server (which can't be had): requests to join a school, shared data.
 * A teacher (no child) or a parent (for one child) asks to join; FindSchoolApi stores the request
 * (server.md FS3) and lists the sender's own (FS4). The school's head lists, agrees to or refuses the
 * requests of the school (C16-C18, the classes area), and agree() makes the member.
 * Get it with store.area(JoinRequests.class).
 */
package schoolserver;

import java.util.ArrayList;
import java.util.List;

public class JoinRequests {

    public static final String WAITING = "0";
    public static final String AGREED = "1";
    public static final String REFUSED = "2";
    public static final String REMOVED = "3";

    public static class Request {
        public final String id = Store.newId();
        public final String schoolCode;
        public final String userId;     // who sent it
        public final String childId;    // the child to enrol; "" when a teacher applies
        public String state = WAITING;  // WAITING, AGREED, REFUSED or REMOVED (taken out of the school later)
        public final long time = System.currentTimeMillis();

        Request(String schoolCode, String userId, String childId) {
            this.schoolCode = schoolCode;
            this.userId = userId;
            this.childId = childId == null ? "" : childId;
        }

        public boolean forChild() { return !childId.isEmpty(); }

        /** NoticeManage TYPE: "1" a teacher, "2" a child. */
        public String type() { return forChild() ? "2" : "1"; }
    }

    private final List<Request> requests = new ArrayList<Request>();

    public synchronized Request add(String schoolCode, String userId, String childId) {
        Request r = new Request(schoolCode, userId, childId);
        requests.add(r);
        return r;
    }

    public synchronized Request get(String id) {
        for (Request r : requests) if (r.id.equals(id)) return r;
        return null;
    }

    /** The requests to a school, newest first. */
    public synchronized List<Request> ofSchool(String schoolCode) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : requests) if (r.schoolCode.equals(schoolCode)) out.add(0, r);
        return out;
    }

    /** The requests a user sent, newest first. */
    public synchronized List<Request> ofUser(String userId) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : requests) if (r.userId.equals(userId)) out.add(0, r);
        return out;
    }

    /** The head agrees: the teacher becomes a member (JS), or the child is enrolled and its sender a parent (JZ). */
    public static void agree(Store store, Request r) {
        synchronized (store) {
            r.state = AGREED;
            if (r.forChild()) {
                Store.Child child = store.child(r.childId);
                if (child != null) child.schoolCode = r.schoolCode;
                store.addMember(r.userId, r.schoolCode, "JZ").childId = r.childId;
            } else {
                store.addMember(r.userId, r.schoolCode, "JS");
            }
        }
    }
}
