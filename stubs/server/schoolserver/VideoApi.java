/*
 * Stand-in for the app's school server (which can't be had): video 监控.
 * server.md 1.14 V1 and V2 (V3 is in ClassApi, V4-V5, the trial choice, in SchoolApi, and V6, the root page
 * whose Date header is the server time the app checks the open hours against, in AccountApi): the camera
 * channels a member may watch (a parent: those of the child's class; staff: all of the school's) and the
 * channels the head opened for visitors' trial view, each with the school's video device account.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VideoApi {

    private VideoApi() {
    }

    static void register(SchoolServer server) {
        // V1 the channels a member of the school may watch
        server.get("/qryVideoInfo/{schoolCode}/{roleCode}/video.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Store.School s = school(c);
            String role = c.pathParam("roleCode");
            String childId = c.query("studentId");
            Store.Member m = null;
            for (Store.Member o : c.store.membersOf(u.id)) {
                if (o.schoolCode.equals(s.code) && o.role.equals(role) && (!"JZ".equals(role) || o.childId.equals(childId))) m = o;
            }
            if (m == null) throw new Call.Fail("您不是该园的成员");
            List<Store.Channel> channels = new ArrayList<Store.Channel>();
            if ("JZ".equals(role)) {
                if (!s.video && !c.store.area(ChinaMobile.class).hasPlan(u.id, s.code, m.childId)) throw new Call.Fail("您还没有订购此项业务");
                Store.Child child = c.store.child(m.childId);
                Store.SchoolClass cls = c.store.schoolClass(child != null && !child.classId.isEmpty() ? child.classId : m.classId);
                if (cls == null || !cls.schoolCode.equals(s.code)) throw new Call.Fail("尚未加入班级，不能查看实时视频！");
                for (Store.Channel ch : c.store.channels(s.code)) if (cls.channelIds.contains(ch.id)) channels.add(ch);
            } else {
                if (!s.video) throw new Call.Fail("对不起，您还没有开通此项业务，请联系幼儿园开通！");
                channels.addAll(c.store.channels(s.code));
            }
            c.ok("t", now(), "d", videoInfo(s, channels));
        });

        // V2 the channels open for trial view
        server.get("/qryOpenVideoInfo/{schoolCode}/school.do", c -> {
            if (c.user() == null) return;
            Store.School s = school(c);
            List<Store.Channel> channels = new ArrayList<Store.Channel>();
            for (Store.Channel ch : c.store.channels(s.code)) if (ch.trialOpen) channels.add(ch);
            c.ok("t", now(), "d", videoInfo(s, channels));
        });
    }

    private static Store.School school(Call c) {
        Store.School s = c.store.school(c.pathParam("schoolCode"));
        if (s == null) throw new Call.Fail("没有找到该园");
        if (s.videoAccount.isEmpty()) throw new Call.Fail("尚未绑定视频设备！");
        return s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** VideoInfo: the device account (VIDEOADDRESS, VIDEOPORT, ...) and the channels with their open hours. */
    private static Map<String, Object> videoInfo(Store.School s, List<Store.Channel> channels) {
        Map<String, Object> d = new LinkedHashMap<String, Object>(s.videoAccount);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Store.Channel ch : channels) {
            List<Map<String, String>> hours = new ArrayList<Map<String, String>>();
            for (String[] h : ch.openHours) {
                Map<String, String> time = new LinkedHashMap<String, String>();
                time.put("STARTDATE", h[0]);
                time.put("ENDDATE", h[1]);
                hours.add(time);
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("ID", ch.id);
            item.put("VIDEOTEXT", ch.name);
            item.put("VIDEOPUID", ch.puid);
            item.put("VIDEOIDX", ch.idx);
            item.put("playtime", hours);
            list.add(item);
        }
        d.put("list", list);
        return d;
    }
}
