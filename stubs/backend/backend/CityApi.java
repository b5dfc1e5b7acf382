// Stand-in for the app's backend server: the city configuration (province -> city -> district
// tree with adcodes, a few built in as plain data) and the user's current city.
// The user's city is always a city-level adcode; district codes from location map to their city.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Backend.*;

final class CityApi {
    private static final String[][] SEED = {
            // adcode, name, parent adcode ("" = province)
            {"110000", "北京市", ""}, {"110100", "北京市", "110000"},
            {"110101", "东城区", "110100"}, {"110105", "朝阳区", "110100"}, {"110108", "海淀区", "110100"},
            {"310000", "上海市", ""}, {"310100", "上海市", "310000"},
            {"310101", "黄浦区", "310100"}, {"310104", "徐汇区", "310100"}, {"310115", "浦东新区", "310100"},
            {"330000", "浙江省", ""}, {"330100", "杭州市", "330000"},
            {"330102", "上城区", "330100"}, {"330106", "西湖区", "330100"}, {"330108", "滨江区", "330100"},
            {"330200", "宁波市", "330000"}, {"330203", "海曙区", "330200"}, {"330212", "鄞州区", "330200"},
            {"440000", "广东省", ""}, {"440100", "广州市", "440000"},
            {"440104", "越秀区", "440100"}, {"440106", "天河区", "440100"},
            {"440300", "深圳市", "440000"}, {"440304", "福田区", "440300"}, {"440305", "南山区", "440300"},
    };
    private static final String[] LEVELS = {"province", "city", "district"};

    static void register(Map<String, Api> r) {
        r.put("old-city-config-list", CityApi::list);
        r.put("update-city-config", CityApi::update);
        r.put("check-city-is-change", CityApi::check);
    }

    static void seed(Store s) { for (String[] c : SEED) add(s, c[2], c[0], c[1]); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> add(Store s, String parent, String adcode, String name) {
        Map<String, Object> p = parent.isEmpty() ? null : find(s.cities, parent);
        List<Map<String, Object>> siblings = p == null ? s.cities : (List<Map<String, Object>>) p.get("children");
        int depth = p == null ? 0 : List.of(LEVELS).indexOf(p.get("level")) + 1;
        Map<String, Object> n = m("adcode", adcode, "name", name, "level", LEVELS[Math.min(depth, 2)], "parent_id", parent,
                "children", new ArrayList<Map<String, Object>>());
        siblings.add(n);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<Map<String, Object>> nodes, String adcode) {
        for (Map<String, Object> n : nodes) {
            if (adcode.equals(n.get("adcode"))) return n;
            Map<String, Object> c = find((List<Map<String, Object>>) n.get("children"), adcode);
            if (c != null) return c;
        }
        return null;
    }

    /** Any node (province, city or district) by adcode, or null. */
    static Map<String, Object> node(String adcode) { return adcode.isEmpty() ? null : find(state.cities, adcode); }

    /** The city an adcode belongs to: a district maps to its city (also by the "xxxx00" rule), a province
     *  with a single city (municipality) to that city. Null if not configured. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> cityOf(String adcode) {
        Map<String, Object> n = node(adcode);
        if (n == null && adcode.length() == 6) n = node(adcode.substring(0, 4) + "00");
        if (n == null) return null;
        if ("district".equals(n.get("level"))) return node(str(n.get("parent_id")));
        if ("province".equals(n.get("level"))) {
            List<Map<String, Object>> c = (List<Map<String, Object>>) n.get("children");
            return c.size() == 1 ? c.get(0) : null;
        }
        return n;
    }

    /** CityModel without the subtree. */
    static Map<String, Object> view(Map<String, Object> n) {
        return m("adcode", n.get("adcode"), "name", n.get("name"), "level", n.get("level"), "parent_id", n.get("parent_id"),
                "children", new ArrayList<>());
    }

    /** Children of adcode ("" = provinces); a district is a leaf (empty list), so the app picks it. */
    @SuppressWarnings("unchecked")
    private static Object list(Req q) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> n = node(q.p("adcode"));
        List<Map<String, Object>> kids = q.p("adcode").isEmpty() ? state.cities
                : n != null ? (List<Map<String, Object>>) n.get("children") : List.of();
        for (Map<String, Object> c : kids) out.add(view(c));
        return m("cityConfigList", out);
    }

    private static Object update(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> city = cityOf(q.p("adcode"));
        if (city == null) throw fail("该城市暂未开通");
        u.put("adcode", city.get("adcode"));
        return ok("切换成功", m("city_config", view(city)));
    }

    private static Object check(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> city = cityOf(q.p("adcode"));
        boolean same = city == null || city.get("adcode").equals(u.get("adcode"));
        return m("is_same", same ? "1" : "0");
    }

    /** Display name of a city adcode ("" if unknown). */
    static String name(Object adcode) {
        Map<String, Object> n = node(str(adcode));
        return n == null ? "" : str(n.get("name"));
    }
}
