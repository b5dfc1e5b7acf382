// Stand-in for the app's backend server: running. Saved runs (with their track segments), the
// run list per period with totals, the run detail, and the personal / team ranks computed from the
// saved runs of the period.
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Backend.*;

final class RunApi {
    static void register(Map<String, Api> r) {
        r.put("submit-run-record", RunApi::submit);
        r.put("run-record-list", RunApi::list);
        r.put("run-record-detail", q -> {
            Map<String, Object> x = state.byId(state.runs, q.i("id"));
            if (x == null) throw fail("记录不存在");
            return m("model", view(x));
        });
        r.put("rank-list", RunApi::rank);
        r.put("captain-rank-list", RunApi::captainRank);
    }

    /** RunRecordModel. */
    static Map<String, Object> view(Map<String, Object> x) {
        Map<String, Object> v = m();
        v.putAll(x);
        Map<String, Object> u = state.byId(state.users, toInt(x.get("user_id")));
        v.putAll(m("id", str(x.get("id")), "user_name", u.get("nickname"), "avatar_url", u.get("avatar"), "user_mobile", u.get("mobile"),
                "share_url", "klubrunforhtml://klubrunrecorddetail?id=" + x.get("id")));
        return v;
    }

    private static Object submit(Req q) {
        Map<String, Object> u = q.user();
        if (toInt(u.get("is_valid")) != 1) throw new Fail(999, "请先完善资料");
        if (q.i("distance") <= 0) throw fail("距离无效");
        List<?> items;
        try {
            items = q.p("items").isEmpty() ? new ArrayList<>() : GSON.fromJson(q.p("items"), List.class);
        } catch (RuntimeException e) {
            throw fail("轨迹格式错误");
        }
        Map<String, Object> x = m("id", state.nextId(), "user_id", toInt(u.get("id")), "activity_id", 0, "activity_name", "",
                "type", 0, "type_name", "", "travel_image", "", "second", q.i("second"), "distance", q.i("distance"),
                "speed", q.p("speed"), "items", items == null ? new ArrayList<>() : items, "consume_quantity", q.p("consume_quantity"),
                "step_count", q.p("step_count"), "step_speed", q.p("step_speed"),
                "step_length", q.p("step_length").isEmpty() ? "0" : q.p("step_length"),
                "start_at", q.p("start_at"), "created_at", now(), "updated_at", now());
        state.runs.add(x);
        return ok("保存成功", m("model", view(x)));
    }

    /** Start of the period: type 3 日, 2 周, 1 月, 4 年 (anything else: all time). */
    private static LocalDateTime since(int type) {
        LocalDate d = LocalDate.now();
        switch (type) {
            case 3: return d.atStartOfDay();
            case 2: return d.with(DayOfWeek.MONDAY).atStartOfDay();
            case 1: return d.withDayOfMonth(1).atStartOfDay();
            case 4: return d.withDayOfYear(1).atStartOfDay();
            default: return LocalDateTime.MIN;
        }
    }

    private static List<Map<String, Object>> runsSince(int type) {
        LocalDateTime from = since(type);
        return state.runs.stream().filter(x -> !time(x.get("created_at")).isBefore(from)).collect(Collectors.toList());
    }

    private static Object list(Req q) {
        Map<String, Object> u = q.user();
        int uid = q.p("user_id").isEmpty() ? toInt(u.get("id")) : q.i("user_id");
        List<Map<String, Object>> mine = runsSince(q.i("type")).stream().filter(x -> toInt(x.get("user_id")) == uid)
                .sorted(Comparator.comparingInt(x -> -toInt(x.get("id")))).collect(Collectors.toList());
        long metres = mine.stream().mapToLong(x -> toInt(x.get("distance"))).sum();
        long seconds = mine.stream().mapToLong(x -> toInt(x.get("second"))).sum();
        return m("lists", page(mine.stream().map(RunApi::view).collect(Collectors.toList()), q),
                "total_count", str(mine.size()), "total_kilo", metres, "total_time", seconds);
    }

    /** Users in the adcode city, or in team captain_id (members and captain), by distance of the period. */
    private static Object rank(Req q) {
        q.user();
        Map<String, Object> team = q.p("captain_id").isEmpty() ? null : state.byId(state.captains, q.i("captain_id"));
        List<Map<String, Object>> periodRuns = runsSince(q.i("type"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : state.users) {
            boolean in = team == null ? q.p("adcode").equals(u.get("adcode"))
                    : toInt(u.get("id")) == toInt(team.get("user_id"))
                    || toInt(u.get("user_type")) == 2 && toInt(u.get("team_id")) == toInt(team.get("id"));
            if (!in) continue;
            List<Map<String, Object>> own = periodRuns.stream().filter(x -> toInt(x.get("user_id")) == toInt(u.get("id"))).collect(Collectors.toList());
            long metres = own.stream().mapToLong(x -> toInt(x.get("distance"))).sum();
            if (metres <= 0) continue;
            Map<String, Object> t = TeamApi.teamOf(u);
            rows.add(m("id", str(u.get("id")), "user_id", str(u.get("id")), "user_name", u.get("nickname"), "user_avatar", u.get("avatar"),
                    "user_mobile", u.get("mobile"), "city_config_name", CityApi.name(u.get("adcode")),
                    "captain_id", t == null ? "" : str(t.get("id")), "captain_name", t == null ? "" : t.get("captain_name"),
                    "metres", metres, "total_kilo", String.format("%.2f", metres / 1000.0), "activity_num", str(own.size())));
        }
        return lists(sorted(rows), q, 0);
    }

    /** Approved teams of the adcode city by the distance of captain and members in the period. */
    private static Object captainRank(Req q) {
        q.user();
        List<Map<String, Object>> periodRuns = runsSince(q.i("type"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : state.captains) {
            if (toInt(c.get("is_published")) != 2 || !q.p("adcode").equals(str(c.get("adcode")))) continue;
            int cid = toInt(c.get("id")), leader = toInt(c.get("user_id"));
            List<Map<String, Object>> own = periodRuns.stream().filter(x -> {
                Map<String, Object> u = state.byId(state.users, toInt(x.get("user_id")));
                return toInt(u.get("id")) == leader || toInt(u.get("user_type")) == 2 && toInt(u.get("team_id")) == cid;
            }).collect(Collectors.toList());
            long metres = own.stream().mapToLong(x -> toInt(x.get("distance"))).sum();
            if (metres <= 0) continue;
            Map<String, Object> lu = state.byId(state.users, leader);
            rows.add(m("id", str(cid), "captain_id", str(cid), "captain_name", c.get("captain_name"),
                    "city_config_name", CityApi.name(c.get("adcode")), "user_id", str(leader), "user_name", lu.get("nickname"),
                    "user_avatar", lu.get("avatar"), "user_mobile", lu.get("mobile"),
                    "metres", metres, "total_kilo", String.format("%.2f", metres / 1000.0), "activity_num", str(own.size())));
        }
        return lists(sorted(rows), q, 0);
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        rows.sort(Comparator.comparingLong(x -> -((Long) x.get("metres"))));
        for (Map<String, Object> x : rows) x.remove("metres");
        return rows;
    }
}
