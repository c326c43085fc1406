/*
 * Stand-in for the app's school server (which can't be had): the school's teachers for "contact a teacher".
 * server.md 1.10 C15: the members of the school with role JS (teacher) or YZ (head), with their phones.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TeacherApi {

    private TeacherApi() {
    }

    static void register(SchoolServer server) {
        server.get("/qryTeacherByScode/{sCode}/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String sCode = c.pathParam("sCode");
            WonderfulMomentApi.member(c, u, sCode);
            Set<String> seen = new LinkedHashSet<String>();
            List<Map<String, String>> d = new ArrayList<Map<String, String>>();
            for (Store.Member m : c.store.members(sCode)) {
                if (!("JS".equals(m.role) || "YZ".equals(m.role)) || !seen.add(m.userId)) continue;
                Store.User t = c.store.user(m.userId);
                if (t == null) continue;
                Map<String, String> o = new LinkedHashMap<String, String>();
                o.put("LOGOID", t.logoId);
                o.put("NAME", t.name);
                o.put("MOBILE", t.mobile);
                d.add(o);
            }
            c.ok("d", d);
        });
    }
}
