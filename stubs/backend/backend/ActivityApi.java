// Stand-in for the app's backend server: home banners and sections, activities (browse, detail,
// publish -> pending review, cancel), sign-ups with fee tickets (orders), the owner's review of
// sign-ups and the sign-up export (GET upload-excel-activity, a tab-separated sheet).
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Backend.*;

/**
 * Handles the activity actions it puts into the route map, keeping activities and sign-ups as maps
 * in the shared state. is_published is 1 after a submit or edit, 2 once approved, 8 when cancelled
 * and 9 for a refused sign-up. Browsing, the home lists and other users' detail views show only 2,
 * and status() recomputes the sign-up or run phase from the four times on each call. signUp adds
 * an unpaid sign-up with an order from ShopApi and replaces an earlier unpaid one for another
 * ticket; the owner's list, review and export use only paid sign-ups.
 */
final class ActivityApi {
    private static final String[] FIELDS = {"address", "captain_mobile", "captain_name", "adcode", "city_config_name",
            "detail", "detail_image", "join_end_at", "end_at", "image", "name", "published_at", "published_name",
            "refuse_reason", "sponsor_intro", "sponsor_intro_image", "sponsor_name", "join_start_at", "start_at",
            "trajectory_file", "cert_image", "user_id", "cert_str"};
    private static final String[] EDITABLE = {"name", "image", "join_start_at", "join_end_at", "start_at", "end_at",
            "address", "detail", "detail_image", "cert_image", "trajectory_file", "sponsor_name", "sponsor_intro",
            "sponsor_intro_image", "cert_str"};

    static void register(Map<String, Api> r) {
        r.put("carousel-list", q -> {
            q.user();
            List<Map<String, Object>> b = state.banners.stream().filter(x -> toInt(x.get("status")) == 1)
                    .sorted(Comparator.comparingInt(x -> -toInt(x.get("order_num")))).collect(Collectors.toList());
            return lists(b, q, 0);
        });
        r.put("home-data", ActivityApi::homeData);
        r.put("activity-list", q -> lists(views(browse(q), q.user()), q, 0));
        r.put("activity-detail", ActivityApi::detail);
        r.put("submit-activity", ActivityApi::submit);
        r.put("my-published-activity-list", ActivityApi::myPublished);
        r.put("my-join-activity-list", ActivityApi::myJoined);
        r.put("cancel-activity", ActivityApi::cancel);
        r.put("submit-activity-order", ActivityApi::signUp);
        r.put("activity-join-list", ActivityApi::joinList);
        r.put("pass-activity-join", q -> review(q, 2));
        r.put("refuse-activity-join", q -> review(q, 9));
        r.put("upload-excel-activity", ActivityApi::export);
    }

    static Map<String, Object> newActivity(Map<String, Object> fields) {
        Map<String, Object> a = m();
        for (String k : FIELDS) a.put(k, "");
        a.putAll(m("id", state.nextId(), "is_backend", 0, "order_num", 0, "is_published", 1, "price_info", new ArrayList<>(),
                "created_at", now(), "updated_at", now()));
        a.putAll(fields);
        state.activities.add(a);
        return a;
    }

    /** "免费", "¥50.00" or "¥30.00起" from the tickets' prices. */
    static String priceStr(Map<String, Object> a) {
        List<Double> prices = tickets(a).stream().map(t -> toDouble(t.get("price"))).sorted().collect(Collectors.toList());
        if (prices.isEmpty() || prices.get(prices.size() - 1) <= 0) return "免费";
        return "¥" + money(prices.get(0)) + (prices.size() > 1 && !prices.get(0).equals(prices.get(prices.size() - 1)) ? "起" : "");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> tickets(Map<String, Object> a) {
        Object p = a.get("price_info");
        return p instanceof List ? (List<Map<String, Object>>) p : new ArrayList<>();
    }

    /** 1 报名未开始, 2 报名中, 3 报名结束, 4 进行中, 5 已结束 (from the times, now). */
    static int status(Map<String, Object> a) {
        LocalDateTime n = LocalDateTime.now(), js = time(a.get("join_start_at")), je = time(a.get("join_end_at")),
                st = time(a.get("start_at")), en = time(a.get("end_at"));
        if (js != null && n.isBefore(js)) return 1;
        if (je == null || !n.isAfter(je)) return 2;
        if (st == null || n.isBefore(st)) return 3;
        if (en == null || !n.isAfter(en)) return 4;
        return 5;
    }

    static List<Map<String, Object>> joinsOf(Map<String, Object> a, int published) {
        int id = toInt(a.get("id"));
        return state.joins.stream().filter(j -> toInt(j.get("activity_id")) == id && toInt(j.get("is_pay")) == 1
                && toInt(j.get("is_published")) == published).collect(Collectors.toList());
    }

    /** ActiveModel as the app reads it. */
    static Map<String, Object> view(Map<String, Object> a, Map<String, Object> viewer) {
        Map<String, Object> v = m();
        v.putAll(a);
        Map<String, Object> owner = state.byId(state.users, toInt(a.get("user_id")));
        Map<String, Object> team = owner == null ? null : TeamApi.teamOf(owner);
        v.putAll(m("id", str(a.get("id")), "user_id", str(a.get("user_id")), "status", status(a), "price_str", priceStr(a),
                "join_num", str(joinsOf(a, 2).size()), "is_show_tip", joinsOf(a, 1).size(),
                "is_captain", viewer != null && toInt(viewer.get("user_type")) == 1 ? 1 : 0,
                "city_config_name", CityApi.name(a.get("adcode")),
                "share_url", "klubrunforhtml://klubrunactive?id=" + a.get("id")));
        if (owner != null) v.putAll(m("published_name", owner.get("nickname"), "captain_mobile", owner.get("mobile"),
                "captain_name", team == null ? "" : team.get("captain_name")));
        return v;
    }

    private static List<Map<String, Object>> views(List<Map<String, Object>> list, Map<String, Object> viewer) {
        return list.stream().map(a -> view(a, viewer)).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> approved() {
        return state.activities.stream().filter(a -> toInt(a.get("is_published")) == 2)
                .sorted(Comparator.comparingInt((Map<String, Object> a) -> -toInt(a.get("order_num")))
                        .thenComparingInt(a -> -toInt(a.get("id"))))
                .collect(Collectors.toList());
    }

    /** type 1 全国 (all cities), type 2 推荐 (the adcode city); word searches name/address/detail everywhere. */
    private static List<Map<String, Object>> browse(Req q) {
        String word = q.p("word");
        boolean search = q.p.containsKey("word");
        return approved().stream().filter(a -> search
                ? (str(a.get("name")) + str(a.get("address")) + str(a.get("detail"))).contains(word)
                : !"2".equals(q.p("type")) || q.p("adcode").equals(a.get("adcode"))).collect(Collectors.toList());
    }

    private static Object homeData(Req q) {
        Map<String, Object> u = q.user();
        List<Map<String, Object>> all = approved();
        List<Map<String, Object>> local = all.stream().filter(a -> q.p("adcode").equals(a.get("adcode"))).collect(Collectors.toList());
        return m("lists1", views(all.subList(0, Math.min(4, all.size())), u),
                "lists2", views(local.subList(0, Math.min(4, local.size())), u));
    }

    private static Map<String, Object> activity(int id) {
        Map<String, Object> a = state.byId(state.activities, id);
        if (a == null) throw fail("活动不存在");
        return a;
    }

    private static Map<String, Object> own(Req q, int id) {
        Map<String, Object> u = q.user();
        Map<String, Object> a = activity(id);
        if (toInt(a.get("user_id")) != toInt(u.get("id"))) throw fail("无权操作该活动");
        return a;
    }

    private static Object detail(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> a = activity(q.i("id"));
        if (toInt(a.get("is_published")) != 2 && toInt(a.get("user_id")) != toInt(u.get("id"))) throw fail("活动不存在");
        return m("model", view(a, u));
    }

    private static Object submit(Req q) {
        Map<String, Object> u = q.user();
        if (toInt(u.get("user_type")) != 1) throw fail("仅队长可发布活动");
        if (str(u.get("adcode")).isEmpty()) throw fail("请先选择城市");
        if (q.p("name").isEmpty()) throw fail("请填写活动名称");
        List<?> tickets;
        try {
            tickets = q.p("price_info").isEmpty() ? new ArrayList<>() : GSON.fromJson(q.p("price_info"), List.class);
        } catch (RuntimeException e) {
            throw fail("费用信息格式错误");
        }
        Map<String, Object> fields = m();
        for (String k : EDITABLE) fields.put(k, q.p(k));
        fields.putAll(m("price_info", tickets, "is_published", 1, "refuse_reason", "", "updated_at", now()));
        Map<String, Object> a;
        if (!q.p("id").isEmpty()) {
            a = own(q, q.i("id"));
            a.putAll(fields);
        } else {
            fields.putAll(m("user_id", toInt(u.get("id")), "adcode", u.get("adcode")));
            a = newActivity(fields);
        }
        a.put("price_str", priceStr(a));
        return ok("提交成功，等待审核");
    }

    /** type 1 未开始 (incl. pending/refused), 2 进行中, 3 已结束 (incl. cancelled), 4 全部. */
    private static int tab(Map<String, Object> a) {
        int p = toInt(a.get("is_published"));
        if (p == 8) return 3;
        if (p != 2) return 1;
        int s = status(a);
        return s <= 3 ? 1 : s == 4 ? 2 : 3;
    }

    private static Object myPublished(Req q) {
        Map<String, Object> u = q.user();
        int type = q.i("type");
        List<Map<String, Object>> list = state.activities.stream()
                .filter(a -> toInt(a.get("user_id")) == toInt(u.get("id")) && (type == 4 || type == 0 || tab(a) == type))
                .sorted(Comparator.comparingInt(a -> -toInt(a.get("id")))).collect(Collectors.toList());
        return lists(views(list, u), q, 0);
    }

    static String joinLabel(Map<String, Object> j) {
        int p = toInt(j.get("is_published"));
        if (p == 8) return "已取消";
        if (toInt(j.get("is_pay")) != 1) return "待支付";
        return p == 2 ? "已通过" : p == 9 ? "未通过" : "待审核";
    }

    private static Object myJoined(Req q) {
        Map<String, Object> u = q.user();
        int type = q.i("type");
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = state.joins.size() - 1; i >= 0; i--) {
            Map<String, Object> j = state.joins.get(i);
            if (toInt(j.get("user_id")) != toInt(u.get("id"))) continue;
            Map<String, Object> a = activity(toInt(j.get("activity_id")));
            int s = status(a), tab = toInt(a.get("is_published")) == 8 ? 3 : s <= 3 ? 1 : s == 4 ? 2 : 3;
            if (type != 4 && type != 0 && tab != type) continue;
            Map<String, Object> v = m();
            v.putAll(j);
            v.putAll(m("activity", view(a, u), "activity_name", a.get("name"), "published_name", joinLabel(j)));
            out.add(v);
        }
        return lists(out, q, 0);
    }

    private static Object cancel(Req q) {
        Map<String, Object> a = own(q, q.i("id"));
        if (toInt(a.get("is_published")) != 1) throw fail("只能取消待审核的活动");
        a.putAll(m("is_published", 8, "updated_at", now()));
        for (Map<String, Object> j : state.joins) if (toInt(j.get("activity_id")) == toInt(a.get("id"))) j.put("is_published", 8);
        return ok("取消成功");
    }

    private static Object signUp(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> a = activity(q.i("activity_id"));
        if (toInt(u.get("is_valid")) != 1) throw new Fail(999, "请先完善资料");
        if (toInt(a.get("is_published")) != 2 || status(a) != 2) throw fail("当前不在报名时间");
        int uid = toInt(u.get("id")), aid = toInt(a.get("id"));
        for (Map<String, Object> j : state.joins) {
            if (toInt(j.get("user_id")) != uid || toInt(j.get("activity_id")) != aid) continue;
            int p = toInt(j.get("is_published"));
            if (toInt(j.get("is_pay")) == 1 && (p == 1 || p == 2)) throw fail("您已报名该活动");
            if (toInt(j.get("is_pay")) == 0 && p == 1) {
                if (q.p("price_info_item").equals(j.get("price_info_item")))  // same unpaid sign-up again: same order
                    return ok("下单成功", ShopApi.orderNumberModel(state.byId(state.orders, toInt(j.get("order_id")))));
                j.put("is_published", 8); // replaced by this sign-up
            }
        }
        Map<String, Object> ticket = null;
        for (Map<String, Object> t : tickets(a)) if (q.p("price_info_item").equals(str(t.get("name")))) ticket = t;
        if (ticket == null && !tickets(a).isEmpty()) throw fail("请选择报名费用");
        double price = 0;
        if (ticket != null) {
            boolean captain = toInt(u.get("user_type")) == 1 && !str(ticket.get("price1")).isEmpty();
            price = toDouble(ticket.get(captain ? "price1" : "price"));
        }
        Map<String, Object> j = m("id", state.nextId(), "activity_id", aid, "user_id", uid, "order_id", 0,
                "price", money(price), "price_info_item", q.p("price_info_item"), "cert_image", q.p("cert_image"),
                "is_pay", 0, "is_published", 1, "published_at", "", "created_at", now(), "updated_at", now());
        state.joins.add(j);
        Map<String, Object> o = ShopApi.newOrder("activity", u, price, aid, toInt(j.get("id")), "报名活动：" + a.get("name"));
        j.put("order_id", o.get("id"));
        return ok(price > 0 ? "下单成功" : "报名成功，等待审核", ShopApi.orderNumberModel(o));
    }

    /** ReviewModel of a sign-up or a team join request. */
    static Map<String, Object> reviewView(Map<String, Object> rec, String activityName, List<String> certs) {
        Map<String, Object> u = state.byId(state.users, toInt(rec.get("user_id")));
        return m("id", str(rec.get("id")), "activity_id", str(rec.get("activity_id")), "activity_name", activityName,
                "user_id", str(rec.get("user_id")), "user_name", u.get("nickname"), "user_avatar", u.get("avatar"),
                "user_mobile", u.get("mobile"), "city_config_name", CityApi.name(u.get("adcode")),
                "price", rec.get("price"), "price_info_item", str(rec.get("price_info_item")),
                "published_name", joinLabel(rec), "is_pay", str(rec.get("is_pay")), "is_published", str(rec.get("is_published")),
                "is_team_member", toInt(u.get("user_type")) == 2 ? "1" : "0", "cert_image", certs,
                "captain_name", "", "captain_mobile", "", "created_at", rec.get("created_at"), "updated_at", rec.get("updated_at"));
    }

    static List<String> split(Object joined) {
        List<String> out = new ArrayList<>();
        for (String s : str(joined).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** type 1 approved, type 2 pending (paid) sign-ups; no_published_num = pending count. */
    private static Object joinList(Req q) {
        Map<String, Object> a = own(q, q.i("activity_id"));
        List<Map<String, Object>> list = joinsOf(a, q.i("type") == 2 ? 1 : 2).stream()
                .map(j -> reviewView(j, str(a.get("name")), split(j.get("cert_image")))).collect(Collectors.toList());
        return lists(list, q, joinsOf(a, 1).size());
    }

    private static Object review(Req q, int to) {
        Map<String, Object> a = own(q, q.i("activity_id"));
        List<Integer> ids = ids(q.p("ids"));
        if (ids.isEmpty()) throw fail("请选择报名记录");
        for (Map<String, Object> j : joinsOf(a, 1))
            if (ids.contains(toInt(j.get("id")))) j.putAll(m("is_published", to, "published_at", now(), "updated_at", now()));
        return ok(to == 2 ? "审核通过" : "已拒绝");
    }

    /** The owner's sign-up sheet: tab-separated UTF-8 (with BOM), served as .xls. */
    private static Object export(Req q) {
        Map<String, Object> a = own(q, q.i("activity_id"));
        StringBuilder sb = new StringBuilder("\uFEFF姓名\t性别\t手机号\t身份证号\t血型\t身高\t体重\t上衣\t裤子\t鞋码\t邮箱\t城市\t地址\t紧急联系人\t紧急联系电话\t费用项\t金额\t状态\t报名时间\n");
        List<Map<String, Object>> list = new ArrayList<>(joinsOf(a, 2));
        list.addAll(joinsOf(a, 1));
        for (Map<String, Object> j : list) {
            Map<String, Object> d = AccountApi.memberData(state.byId(state.users, toInt(j.get("user_id"))));
            for (String k : new String[]{"name", "gender_name", "mobile", "id_number", "blood_type", "height", "weight",
                    "jacket_size", "trousers_size", "shoes_size", "email", "city_config_name", "address", "urgent_name", "urgent_mobile"})
                sb.append(str(d.get(k)).replace('\t', ' ').replace('\n', ' ')).append('\t');
            sb.append(j.get("price_info_item")).append('\t').append(j.get("price")).append('\t').append(joinLabel(j))
                    .append('\t').append(j.get("created_at")).append('\n');
        }
        return new FileBody(sb.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.ms-excel; charset=utf-8");
    }
}
