// Stand-in for the app's backend server: teams. Captain applications (approved from test code,
// see Store.approveCaptain), the city's team list, join requests with a membership-fee order,
// and the captain's review of paid join requests (pass -> member for 365 days).
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Backend.*;

final class TeamApi {
    private static final String[] FIELDS = {"name", "mobile", "age", "wx_name", "address", "captain_name", "run_group",
            "organization_activity", "run_group_intro", "reason"};

    static void register(Map<String, Api> r) {
        r.put("submit-captain", TeamApi::submitCaptain);
        r.put("captain-list", TeamApi::captainList);
        r.put("join-captain", TeamApi::join);
        r.put("team-member-list", TeamApi::memberList);
        r.put("pass-join-captain", q -> review(q, 2));
        r.put("refuse-join-captain", q -> review(q, 9));
    }

    static Map<String, Object> newCaptain(Map<String, Object> u, Map<String, Object> fields) {
        Map<String, Object> c = m();
        for (String k : FIELDS) c.put(k, "");
        c.putAll(m("id", state.nextId(), "user_id", toInt(u.get("id")), "gender", 0, "adcode", "", "is_published", 1,
                "published_at", "", "published_name", "待审核", "created_at", now(), "updated_at", now()));
        c.putAll(fields);
        state.captains.add(c);
        return c;
    }

    /** The team a user leads (approved captain) or belongs to (member); null otherwise. */
    static Map<String, Object> teamOf(Map<String, Object> u) {
        int type = toInt(u.get("user_type"));
        if (type == 1) {
            for (Map<String, Object> c : state.captains)
                if (toInt(c.get("user_id")) == toInt(u.get("id")) && toInt(c.get("is_published")) == 2) return c;
        }
        return type == 2 ? state.byId(state.captains, toInt(u.get("team_id"))) : null;
    }

    static double fee(Map<String, Object> team) { return team.containsKey("fee") ? toDouble(team.get("fee")) : state.memberFee; }

    /** Paid join requests of a team with this is_published (1 pending, 2 passed). */
    static List<Map<String, Object>> members(Map<String, Object> team, int published) {
        int id = toInt(team.get("id"));
        return state.memberships.stream().filter(x -> toInt(x.get("captain_id")) == id && toInt(x.get("is_pay")) == 1
                && toInt(x.get("is_published")) == published).collect(Collectors.toList());
    }

    /** JoinTeamModel: name is the team's name, user_name its captain's. */
    static Map<String, Object> view(Map<String, Object> c) {
        Map<String, Object> v = m();
        v.putAll(c);
        Map<String, Object> u = state.byId(state.users, toInt(c.get("user_id")));
        int gender = toInt(c.get("gender"));
        long acts = state.activities.stream().filter(a -> toInt(a.get("user_id")) == toInt(c.get("user_id"))
                && toInt(a.get("is_published")) == 2).count();
        v.putAll(m("id", str(c.get("id")), "adcode", toInt(c.get("adcode")), "gender", gender,
                "gender_name", AccountApi.genderName(str(gender)), "city_config_name", CityApi.name(c.get("adcode")),
                "team_member_count", members(c, 2).size(), "activity_num", (int) acts,
                "user_avatar", u.get("avatar"), "user_name", u.get("nickname"), "user_mobile", u.get("mobile"),
                "name", c.get("captain_name")));  // the team's title in the app
        v.remove("fee");
        return v;
    }

    private static Object submitCaptain(Req q) {
        Map<String, Object> u = q.user();
        if (toInt(u.get("user_type")) == 1) throw fail("您已是队长");
        if (q.p("name").isEmpty() || q.p("mobile").isEmpty()) throw fail("请填写姓名和手机号");
        if (q.p("captain_name").isEmpty()) throw fail("请填写战队名称");
        Map<String, Object> fields = m();
        for (String k : FIELDS) fields.put(k, q.p(k));
        fields.putAll(m("gender", toInt(q.p("gender")), "adcode", q.p("adcode").isEmpty() ? u.get("adcode") : q.p("adcode"),
                "updated_at", now()));
        for (Map<String, Object> c : state.captains)
            if (toInt(c.get("user_id")) == toInt(u.get("id")) && toInt(c.get("is_published")) == 1) {
                c.putAll(fields);
                return ok("提交成功，等待审核");
            }
        newCaptain(u, fields);
        return ok("提交成功，等待审核");
    }

    private static Object captainList(Req q) {
        q.user();
        List<Map<String, Object>> list = state.captains.stream()
                .filter(c -> toInt(c.get("is_published")) == 2 && q.p("adcode").equals(str(c.get("adcode"))))
                .map(TeamApi::view).collect(Collectors.toList());
        return lists(list, q, 0);
    }

    private static Object join(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> c = state.byId(state.captains, q.i("captain_id"));
        if (c == null || toInt(c.get("is_published")) != 2) throw fail("战队不存在");
        if (toInt(u.get("is_valid")) != 1) throw new Fail(999, "请先完善资料");
        if (toInt(u.get("user_type")) == 1) throw fail("队长不能加入其他战队");
        if (toInt(u.get("user_type")) == 2 && AccountApi.memberDays(u) >= 0) throw fail("您已加入战队");
        for (Map<String, Object> x : state.memberships) {
            if (toInt(x.get("user_id")) != toInt(u.get("id")) || toInt(x.get("is_published")) != 1) continue;
            if (toInt(x.get("is_pay")) == 1) throw fail("已申请加入战队，等待审核");
            if (toInt(x.get("captain_id")) == toInt(c.get("id")))  // same unpaid request again: same order
                return ok("下单成功", ShopApi.orderNumberModel(state.byId(state.orders, toInt(x.get("order_id")))));
            x.put("is_published", 8);
        }
        double price = fee(c);
        Map<String, Object> x = m("id", state.nextId(), "user_id", toInt(u.get("id")), "captain_id", toInt(c.get("id")),
                "activity_id", "", "price", money(price), "is_pay", 0, "is_published", 1, "created_at", now(), "updated_at", now());
        state.memberships.add(x);
        Map<String, Object> o = ShopApi.newOrder("member", u, price, toInt(c.get("id")), toInt(x.get("id")), "加入战队：" + c.get("captain_name"));
        x.put("order_id", o.get("id"));
        return ok(price > 0 ? "下单成功" : "报名成功，等待审核", ShopApi.orderNumberModel(o));
    }

    private static Map<String, Object> ownTeam(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> c = toInt(u.get("user_type")) == 1 ? teamOf(u) : null;
        if (c == null) throw fail("您还不是队长");
        return c;
    }

    /** type 1 members, type 2 paid requests waiting for review; no_published_num = waiting count. */
    private static Object memberList(Req q) {
        Map<String, Object> c = ownTeam(q);
        List<Map<String, Object>> list = members(c, q.i("type") == 2 ? 1 : 2).stream()
                .map(x -> ActivityApi.reviewView(x, str(c.get("captain_name")), new ArrayList<>())).collect(Collectors.toList());
        return lists(list, q, members(c, 1).size());
    }

    private static Object review(Req q, int to) {
        Map<String, Object> c = ownTeam(q);
        List<Integer> ids = ids(q.p("ids"));
        if (ids.isEmpty()) throw fail("请选择申请记录");
        for (Map<String, Object> x : members(c, 1)) {
            if (!ids.contains(toInt(x.get("id")))) continue;
            x.putAll(m("is_published", to, "updated_at", now()));
            if (to != 2) continue;
            for (Map<String, Object> old : state.memberships)  // an earlier team of this user ends
                if (old != x && toInt(old.get("user_id")) == toInt(x.get("user_id")) && toInt(old.get("is_published")) == 2) old.put("is_published", 8);
            state.byId(state.users, toInt(x.get("user_id"))).putAll(m("user_type", 2, "team_id", toInt(c.get("id")),
                    "member_until", LocalDate.now().plusDays(365).toString()));
        }
        return ok(to == 2 ? "审核通过" : "已拒绝");
    }
}
