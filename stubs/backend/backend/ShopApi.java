// Stand-in for the app's backend server: orders and payment. Materials and their deposit orders,
// membership renewal, the WeChat/Alipay pay-order endpoints (placeholder payloads; every order stays
// unpaid, only test code marks one paid through Store.markOrderPaid) and the bill list.
package backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static backend.Backend.*;

final class ShopApi {
    static void register(Map<String, Api> r) {
        r.put("matter-list", q -> lists(state.materials.stream().map(x -> { Map<String, Object> v = m(); v.putAll(x); v.put("num", 1); return v; })
                .collect(Collectors.toList()), q, 0));
        r.put("submit-matter-order", ShopApi::matterOrder);
        r.put("renew-member-order", ShopApi::renewOrder);
        r.put("wx-pay-order", q -> pay(q, true, "activity"));
        r.put("ali-pay-order", q -> pay(q, false, "activity"));
        r.put("member-wx-pay-order", q -> pay(q, true, "member", "renew"));
        r.put("member-ali-pay-order", q -> pay(q, false, "member", "renew"));
        r.put("matter-wx-pay-order", q -> pay(q, true, "matter"));
        r.put("matter-ali-pay-order", q -> pay(q, false, "matter"));
        r.put("price-change-record-list", ShopApi::bills);
    }

    /** An unpaid order; a free one is paid at once. kind: activity, member, renew, matter. */
    static Map<String, Object> newOrder(String kind, Map<String, Object> u, double price, int refId, int itemId, String name) {
        int id = state.nextId();
        Map<String, Object> o = m("id", id, "order_number", "KR" + java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%05d", id),
                "kind", kind, "user_id", toInt(u.get("id")), "price", price, "ref_id", refId, "item_id", itemId, "name", name,
                "is_pay", 0, "created_at", now(), "paid_at", "");
        state.orders.add(o);
        if (price <= 0) paid(o);
        return o;
    }

    static Map<String, Object> orderNumberModel(Map<String, Object> o) {
        return m("order_number", o.get("order_number"), "price", o.get("price"), "is_pay", o.get("is_pay"));
    }

    /** Payment arrived: activates what the order pays for and writes the bills. */
    static void paid(Map<String, Object> o) {
        if (o == null) throw new IllegalArgumentException("no such order");
        if (toInt(o.get("is_pay")) == 1) return;
        o.putAll(m("is_pay", 1, "paid_at", now()));
        Map<String, Object> payer = state.byId(state.users, toInt(o.get("user_id")));
        double price = toDouble(o.get("price"));
        int payee = 0;
        switch (str(o.get("kind"))) {
            case "activity":
                state.byId(state.joins, toInt(o.get("item_id"))).putAll(m("is_pay", 1, "updated_at", now()));
                payee = toInt(state.byId(state.activities, toInt(o.get("ref_id"))).get("user_id"));
                break;
            case "member":
                state.byId(state.memberships, toInt(o.get("item_id"))).putAll(m("is_pay", 1, "updated_at", now()));
                payee = toInt(state.byId(state.captains, toInt(o.get("ref_id"))).get("user_id"));
                break;
            case "renew": {
                java.time.LocalDateTime until = time(payer.get("member_until"));
                LocalDate from = until == null || until.toLocalDate().isBefore(LocalDate.now()) ? LocalDate.now() : until.toLocalDate();
                payer.put("member_until", from.plusDays(365).toString());
                payee = toInt(state.byId(state.captains, toInt(o.get("ref_id"))).get("user_id"));
                break;
            }
            default: // matter: the deposit is held, the request waits for the office
                break;
        }
        if (price <= 0) return;
        bill(payer, 1, str(o.get("name")), price, o, payer);
        Map<String, Object> income = state.byId(state.users, payee);
        if (income != null) bill(income, 2, str(o.get("name")), price, o, payer);
    }

    private static void bill(Map<String, Object> u, int type, String name, double price, Map<String, Object> o, Map<String, Object> source) {
        state.bills.add(m("id", state.nextId(), "user_id", toInt(u.get("id")), "type", type, "type_name", type == 1 ? "支出" : "收入",
                "show_name", name, "show_price", (type == 1 ? "-¥" : "+¥") + money(price), "price", money(price),
                "order_number", o.get("order_number"), "source_order_id", toInt(o.get("id")),
                "source_user_id", toInt(source.get("id")), "source_user_name", source.get("nickname"),
                "source_user_mobile", source.get("mobile"), "created_at", now(), "updated_at", now()));
    }

    private static Object matterOrder(Req q) {
        Map<String, Object> u = q.user();
        List<?> items;
        try {
            items = GSON.fromJson(q.p("order_info"), List.class);
        } catch (RuntimeException e) {
            throw fail("物料信息格式错误");
        }
        double total = 0;
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (Object it : items == null ? List.of() : items) {
            Map<?, ?> x = (Map<?, ?>) it;
            Map<String, Object> mat = state.byId(state.materials, toInt(x.get("id")));
            int n = toInt(x.get("number"));
            if (mat == null || n <= 0) continue;
            total += n * toDouble(mat.get("price"));
            chosen.add(m("id", mat.get("id"), "name", mat.get("name"), "number", n));
        }
        if (chosen.isEmpty()) throw fail("请选择物料");
        Map<String, Object> o = newOrder("matter", u, total, 0, 0, "物料押金");
        o.put("info", chosen);
        return ok(total > 0 ? "下单成功" : "申请成功，等待审核", orderNumberModel(o));
    }

    private static Object renewOrder(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> team = toInt(u.get("user_type")) == 2 ? TeamApi.teamOf(u) : null;
        if (team == null) throw fail("您还未加入战队");
        Map<String, Object> o = newOrder("renew", u, TeamApi.fee(team), toInt(team.get("id")), 0, "战队续费：" + team.get("captain_name"));
        return ok("下单成功", orderNumberModel(o));
    }

    /** Placeholder SDK payloads for an unpaid order of the caller; the real SDKs reject them. */
    private static Object pay(Req q, boolean wx, String... kinds) {
        Map<String, Object> u = q.user();
        Map<String, Object> o = state.find(state.orders, "order_number", q.p("order_number"));
        if (o == null || toInt(o.get("user_id")) != toInt(u.get("id")) || !List.of(kinds).contains(str(o.get("kind"))))
            throw fail("订单不存在");
        if (toInt(o.get("is_pay")) == 1) throw fail("订单已支付");
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        if (wx) return m("appid", "standin-appid", "partnerid", "standin-partner", "prepayid", "prepay_" + o.get("order_number"),
                "noncestr", nonce, "timestamp", str(System.currentTimeMillis() / 1000), "sign", "standin-sign");
        return m("alipayPaydata", "app_id=standin&out_trade_no=" + o.get("order_number") + "&total_amount=" + money(toDouble(o.get("price")))
                + "&subject=" + o.get("name") + "&nonce=" + nonce);
    }

    private static Object bills(Req q) {
        Map<String, Object> u = q.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = state.bills.size() - 1; i >= 0; i--)
            if (toInt(state.bills.get(i).get("user_id")) == toInt(u.get("id"))) list.add(state.bills.get(i));
        return lists(list, q, 0);
    }
}
