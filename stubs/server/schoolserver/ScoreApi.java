/*
 * Stand-in for the app's school server (which can't be had): the points area.
 * server.md 1.12: I1 a user's total and I2 the pages of the user's point records (TIME, NAME, OPTYPE "1" gained
 * / "2" spent, SCORE), newest first. The record is kept here: the actions that earn points add to it
 * (the first login of each day, from AccountApi); the total is the sum of the record.
 * The 32-hex segment of the paths (the app's constant id) is not checked. Both need a session.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScoreApi {

    static final int PAGE_SIZE = 10;
    static final String DAILY_LOGIN = "每日登录";
    static final int DAILY_LOGIN_SCORE = 5;

    /** One line of a user's record of points. */
    static final class Record {
        final String time; // yyyy-MM-dd HH:mm
        final String name;
        final boolean gained;
        final int score;

        Record(String time, String name, boolean gained, int score) {
            this.time = time;
            this.name = name;
            this.gained = gained;
            this.score = score;
        }
    }

    /** The area's own data: each user's record of points, oldest first. */
    static final class Data {
        final Map<String, List<Record>> records = new HashMap<String, List<Record>>();
    }

    private ScoreApi() {
    }

    /** Adds a line to the user's record: points gained (or spent) for an action. */
    public static void record(Store store, String userId, String name, boolean gained, int score) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        Data data = store.area(Data.class);
        synchronized (store) {
            List<Record> list = data.records.get(userId);
            if (list == null) data.records.put(userId, list = new ArrayList<Record>());
            list.add(new Record(time, name, gained, score));
        }
    }

    /** The first login of a day earns points. */
    static void loggedIn(Store store, Store.User u) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Data data = store.area(Data.class);
        synchronized (store) {
            List<Record> list = data.records.get(u.id);
            if (list != null) {
                for (Record r : list) if (r.name.equals(DAILY_LOGIN) && r.time.startsWith(today)) return;
            }
            record(store, u.id, DAILY_LOGIN, true, DAILY_LOGIN_SCORE);
        }
    }

    static void register(SchoolServer server) {
        // I1 total: TOTALSCORE (also inside d, the UserSettingInfo the More tab reads)
        server.get("/getTotalScore/{appId}/{mobile}/score.do", c -> {
            if (c.user() == null) return;
            Store.User u = owner(c);
            String total;
            synchronized (c.store) {
                int sum = 0;
                for (Record r : records(c.store, u)) sum += r.gained ? r.score : -r.score;
                total = String.valueOf(sum);
            }
            Map<String, String> d = new LinkedHashMap<String, String>();
            d.put("TOTALSCORE", total);
            c.ok("TOTALSCORE", total, "d", d);
        });

        // I2 one page (1..) of the record, newest first, under allScoreRecord and ir
        server.get("/qryScoreRecord/{appId}/{mobile}/{page}/score.do", c -> {
            if (c.user() == null) return;
            Store.User u = owner(c);
            int page;
            try {
                page = Math.max(1, Integer.parseInt(c.pathParam("page")));
            } catch (NumberFormatException e) {
                throw new Call.Fail("页号不正确");
            }
            List<Map<String, String>> out = new ArrayList<Map<String, String>>();
            synchronized (c.store) {
                List<Record> all = records(c.store, u);
                for (int i = all.size() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && out.size() < PAGE_SIZE; i--) {
                    Record r = all.get(i);
                    Map<String, String> m = new LinkedHashMap<String, String>();
                    m.put("TIME", r.time);
                    m.put("NAME", r.name);
                    m.put("OPTYPE", r.gained ? "1" : "2");
                    m.put("SCORE", String.valueOf(r.score));
                    out.add(m);
                }
            }
            c.ok("allScoreRecord", out, "ir", out);
        });
    }

    private static Store.User owner(Call c) {
        Store.User u = c.store.userByMobile(c.pathParam("mobile"));
        if (u == null) throw new Call.Fail("用户不存在");
        return u;
    }

    private static List<Record> records(Store store, Store.User u) {
        List<Record> list = store.area(Data.class).records.get(u.id);
        return list == null ? new ArrayList<Record>() : list;
    }
}
