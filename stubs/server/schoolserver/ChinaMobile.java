/*
 * Stand-in for China Mobile's video plan billing (a carrier billing service, which can't be had), as the
 * school server passes it on: server.md 1.2 S11-S13. The rates come from the seed ("chinaMobileRates");
 * a reservation sends a text-message code (written to the log like the account codes); confirming with
 * the code asks the carrier whether the order is paid. This stand-in always answers unpaid, so the order
 * is refused and the parent's video stays closed. Only a test may replace `payment` to answer paid.
 */
package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ChinaMobile {

    /** A reserved plan waiting for its text-message code. */
    public static class Order {
        public final String id = Store.newId();
        public final String reserveNum;
        public String userId, mobile, schoolCode, childId, rateId, rateDetail;

        Order(String reserveNum) { this.reserveNum = reserveNum; }
    }

    /** The carrier's answer whether an order is paid: never, here. */
    public Predicate<Order> payment = order -> false;

    private final Map<String, String> ecids = new LinkedHashMap<String, String>(); // school code -> group id
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<Order> plans = new ArrayList<Order>();
    private int reservations;

    /** The parent has a paid plan for this child at this school. */
    public synchronized boolean hasPlan(String userId, String schoolCode, String childId) {
        for (Order o : plans) {
            if (o.userId.equals(userId) && o.schoolCode.equals(schoolCode) && o.childId.equals(childId)) return true;
        }
        return false;
    }

    private synchronized String ecid(String schoolCode) {
        if (!ecids.containsKey(schoolCode)) ecids.put(schoolCode, "EC" + (ecids.size() + 1000001));
        return ecids.get(schoolCode);
    }

    static void register(SchoolServer server) {
        // S11 the rates for the school's group.
        server.get("/get/{mobile}/{sCode}/rate/info.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            if (c.store.school(c.pathParam("sCode")) == null) throw new Call.Fail("没有找到该园");
            c.ok("ecid", c.store.area(ChinaMobile.class).ecid(c.pathParam("sCode")), "d", rates(c.server));
        });

        // S12 reserve a rate: the code goes to the user's mobile.
        server.get("/send/{ecid}/{rateId}/{discount}/{mobile}/{sCode}/{childId}/reserveBind.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            ChinaMobile cm = c.store.area(ChinaMobile.class);
            String school = c.pathParam("sCode");
            if (c.store.school(school) == null || !cm.ecid(school).equals(c.pathParam("ecid"))) throw new Call.Fail("集团编号错误");
            Map<String, String> rate = null;
            for (Map<String, String> r : rates(c.server)) if (r.get("RATEID").equals(c.pathParam("rateId"))) rate = r;
            if (rate == null) throw new Call.Fail("没有该资费");
            Order o;
            synchronized (cm) {
                o = new Order(String.format("R%08d", ++cm.reservations));
                o.userId = u.id;
                o.mobile = u.mobile;
                o.schoolCode = school;
                o.childId = c.pathParam("childId");
                o.rateId = rate.get("RATEID");
                o.rateDetail = rate.get("RATEDETAIL");
                cm.orders.put(o.id, o);
            }
            String code = c.store.newCheckCode("chinaMobile", u.mobile);
            c.server.log("check code for " + u.mobile + ": " + code);
            c.reply(true, "验证码已发送", "reserveNum", o.reserveNum, "id", o.id);
        });

        // S13 confirm with the code; the carrier then says whether it is paid.
        server.get("/send/{reserveNum}/{code}/{id}/staffBind.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            ChinaMobile cm = c.store.area(ChinaMobile.class);
            Order o;
            synchronized (cm) {
                o = cm.orders.get(c.pathParam("id"));
            }
            if (o == null || !o.reserveNum.equals(c.pathParam("reserveNum")) || !o.userId.equals(u.id)) throw new Call.Fail("没有该订单");
            if (!c.store.useCheckCode("chinaMobile", o.mobile, c.pathParam("code"))) throw new Call.Fail("验证码错误");
            synchronized (cm) {
                cm.orders.remove(o.id);
                if (!cm.payment.test(o)) {
                    c.server.log("china mobile order " + o.id + " unpaid");
                    throw new Call.Fail("订购失败：中国移动未确认付费，业务未开通");
                }
                cm.plans.add(o);
            }
            c.reply(true, "订购成功，视频业务已开通");
        });
    }

    private static List<Map<String, String>> rates(SchoolServer server) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        if (!server.seed().has("chinaMobileRates")) return out;
        for (JsonElement e : server.seed().getAsJsonArray("chinaMobileRates")) {
            Map<String, String> r = new LinkedHashMap<String, String>();
            for (Map.Entry<String, JsonElement> kv : ((JsonObject) e).entrySet()) r.put(kv.getKey(), kv.getValue().getAsString());
            out.add(r);
        }
        return out;
    }
}
