/*
 * Stand-in for the app's school server (which can't be had): recipes 食谱.
 * server.md 1.6 R1-R3. A page is pageSize weeks (Monday to Sunday): page 1 the week of cbdate (today
 * on the first call, echoed after), page 2 the week before, ...; days newest first, each day's recipes
 * by type. Only the school's head (YZ, CJZ) adds and deletes.
 */
package schoolserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RecipeApi {

    public static final class Recipe {
        public final String id = Store.newId();
        public String schoolCode;
        public String type;   // "0".."4": 早餐, 上午间食, 午餐, 下午间食, 晚餐
        public String name;
        public String date;   // yyyy-MM-dd
        public String fileId = "";
    }

    /** This area's data in the store. */
    public static final class Data {
        public final List<Recipe> recipes = new ArrayList<Recipe>();
    }

    private RecipeApi() {
    }

    static void register(SchoolServer server) {
        // R1 the recipes of a school, a page of weeks
        server.get("/qryCookbook/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String sCode = c.query("scode");
            WonderfulMomentApi.member(c, u, sCode);
            String cbdate = c.query("cbdate");
            if (cbdate == null || cbdate.isEmpty()) cbdate = format().format(new Date());
            int pageNo = Math.max(1, Integer.parseInt(c.query("pageNo")));
            int pageSize = Math.max(1, Integer.parseInt(c.query("pageSize")));
            Calendar from = Calendar.getInstance();
            from.setTime(parse(cbdate));
            int sinceMonday = (from.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            from.add(Calendar.DAY_OF_MONTH, -sinceMonday - 7 * (pageNo * pageSize - 1));
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.DAY_OF_MONTH, 7 * pageSize);
            String first = format().format(from.getTime());
            String end = format().format(to.getTime());   // exclusive
            TreeMap<String, List<Map<String, String>>> days = new TreeMap<String, List<Map<String, String>>>();
            synchronized (c.store) {
                for (Recipe r : c.store.area(Data.class).recipes) {
                    if (!r.schoolCode.equals(sCode) || r.date.compareTo(first) < 0 || r.date.compareTo(end) >= 0) continue;
                    Map<String, String> o = new LinkedHashMap<String, String>();
                    o.put("ID", r.id);
                    o.put("FILEID", r.fileId);
                    o.put("NAME", r.name);
                    o.put("TYPE", r.type);
                    o.put("COOKBOOKDATE", r.date);
                    List<Map<String, String>> day = days.get(r.date);
                    if (day == null) days.put(r.date, day = new ArrayList<Map<String, String>>());
                    int i = 0;
                    while (i < day.size() && day.get(i).get("TYPE").compareTo(r.type) <= 0) i++;
                    day.add(i, o);
                }
            }
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, List<Map<String, String>>> e : days.descendingMap().entrySet()) {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("COOKBOOKDATE", e.getKey());
                o.put("list", e.getValue());
                d.add(o);
            }
            c.ok("d", d, "cbdate", cbdate);
        });

        // R2 add one recipe
        server.get("/addCookbook/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Recipe r = new Recipe();
            r.schoolCode = c.query("schoolId");
            if (!WonderfulMomentApi.head(c.store, u, r.schoolCode, "LS_CPGL")) throw new Call.Fail("只有园长可以添加食谱");
            r.type = c.query("type");
            if (r.type == null || !r.type.matches("[0-4]")) throw new Call.Fail("请选择类型");
            r.name = c.b64Param("name");
            if (r.name == null || r.name.trim().isEmpty()) throw new Call.Fail("请输入菜名！");
            r.date = format().format(parse(c.query("cookbookDate")));
            String fileId = c.query("fileid");
            if (fileId != null) r.fileId = fileId;
            synchronized (c.store) {
                c.store.area(Data.class).recipes.add(r);
            }
            c.reply(true, "添加成功", "d", r.id);
        });

        // R3 delete one recipe
        server.get("/deleCookbook/school.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String cpid = c.query("cpid");
            synchronized (c.store) {
                List<Recipe> recipes = c.store.area(Data.class).recipes;
                for (Recipe r : recipes) {
                    if (!r.id.equals(cpid)) continue;
                    if (!WonderfulMomentApi.head(c.store, u, r.schoolCode, "LS_CPGL")) throw new Call.Fail("只有园长可以删除食谱");
                    recipes.remove(r);
                    c.reply(true, "删除成功");
                    return;
                }
            }
            c.fail("食谱不存在");
        });
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        return f;
    }

    private static Date parse(String date) {
        try {
            return format().parse(date == null ? "" : date);
        } catch (ParseException e) {
            throw new Call.Fail("日期格式不正确");
        }
    }
}
