// Stand-in for the app's backend server: the in-memory store (plain maps and lists) and the
// test-facing API to seed data and to do what admins or payment providers do outside the app
// (approve activities and captains, mark orders paid, read the SMS codes that were sent).
package backend;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.Backend.m;
import static backend.Backend.toInt;

public final class Store {
    public final Map<String, String> smsCodes = new HashMap<>();       // mobile -> last code sent
    public final Map<String, Integer> tokens = new HashMap<>();        // access_token -> user id
    public final Map<String, byte[]> files = new HashMap<>();          // uploads/<name> -> bytes
    public final List<Map<String, Object>> cities = new ArrayList<>(); // province -> city -> district tree
    public final List<Map<String, Object>> users = new ArrayList<>();
    public final List<Map<String, Object>> banners = new ArrayList<>();
    public final List<Map<String, Object>> activities = new ArrayList<>();
    public final List<Map<String, Object>> joins = new ArrayList<>();       // activity sign-ups
    public final List<Map<String, Object>> captains = new ArrayList<>();    // teams (captain applications)
    public final List<Map<String, Object>> memberships = new ArrayList<>(); // team join requests
    public final List<Map<String, Object>> orders = new ArrayList<>();
    public final List<Map<String, Object>> bills = new ArrayList<>();
    public final List<Map<String, Object>> materials = new ArrayList<>();
    public final List<Map<String, Object>> runs = new ArrayList<>();
    public final List<Map<String, Object>> posts = new ArrayList<>();
    public final List<Map<String, Object>> comments = new ArrayList<>();
    public final List<Map<String, Object>> reports = new ArrayList<>();
    public final Map<String, Object> system = new LinkedHashMap<>();
    public final Map<String, Object> ad = new LinkedHashMap<>();
    /** Team membership fee (join and renewal) for captains created without their own fee. */
    public double memberFee = 99;
    private int seq;

    Store() { reset(); }

    public synchronized void reset() {
        for (Map<?, ?> x : new Map<?, ?>[]{smsCodes, tokens, files, system, ad}) x.clear();
        for (List<?> x : List.of(cities, users, banners, activities, joins, captains, memberships, orders, bills,
                materials, runs, posts, comments, reports)) x.clear();
        memberFee = 99;
        seq = 0;
        CityApi.seed(this);
        AccountApi.seedSystem(system);
        ad.putAll(m("start_image", "", "start_second", 0, "start_url", ""));
    }

    synchronized int nextId() { return ++seq; }

    Map<String, Object> byId(List<Map<String, Object>> list, int id) {
        for (Map<String, Object> x : list) if (toInt(x.get("id")) == id) return x;
        return null;
    }

    Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> x : list) if (String.valueOf(value).equals(String.valueOf(x.get(key)))) return x;
        return null;
    }

    String issueToken(Map<String, Object> user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, toInt(user.get("id")));
        return t;
    }

    // ------------------------------------------------------------------ test-facing API

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String smsCode(String mobile) { return smsCodes.get(mobile); }

    /** The user with this mobile, or null. */
    public synchronized Map<String, Object> user(String mobile) { return find(users, "mobile", mobile); }

    /** Creates a user (no city, no member profile). */
    public synchronized Map<String, Object> addUser(String mobile, String password) {
        return AccountApi.newUser(mobile, password);
    }

    /** A fresh access_token for the user with this mobile (created with password "123456" if missing). */
    public synchronized String tokenFor(String mobile) {
        Map<String, Object> u = user(mobile);
        return issueToken(u != null ? u : addUser(mobile, "123456"));
    }

    /** Adds a node under parentAdcode ("" = a province). */
    public synchronized Map<String, Object> addCity(String parentAdcode, String adcode, String name) {
        return CityApi.add(this, parentAdcode, adcode, name);
    }

    /** A carousel banner; kv overrides fields (type, href_id, content, order_num...). */
    public synchronized Map<String, Object> addBanner(String name, String image, Object... kv) {
        Map<String, Object> b = m("id", nextId(), "name", name, "image", image, "type", "1", "type_name", "",
                "href_id", "", "content", "", "order_num", 0, "status", 1, "created_at", Backend.now(), "updated_at", Backend.now());
        b.putAll(m(kv));
        banners.add(b);
        return b;
    }

    /**
     * An approved activity in a city, open for sign-up now (starts in 8 days) with one free ticket.
     * kv overrides any field, e.g. "price_info", List.of(Map.of("name","A","price","50","price1","40")),
     * "user_id" (owner), "is_published", the times ("yyyy-MM-dd HH:mm").
     */
    public synchronized Map<String, Object> addActivity(String adcode, String name, Object... kv) {
        LocalDateTime n = LocalDateTime.now();
        java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        Map<String, Object> a = ActivityApi.newActivity(m(
                "name", name, "adcode", adcode, "is_backend", 1, "is_published", 2, "published_name", "官方",
                "join_start_at", n.minusDays(1).format(f), "join_end_at", n.plusDays(7).format(f),
                "start_at", n.plusDays(8).format(f), "end_at", n.plusDays(8).plusHours(4).format(f),
                "price_info", new ArrayList<>(List.of(m("name", "普通票", "price", "0", "price1", "0")))));
        a.putAll(m(kv));
        a.put("price_str", ActivityApi.priceStr(a));
        return a;
    }

    public synchronized void approveActivity(int id) { byId(activities, id).putAll(m("is_published", 2, "published_at", Backend.now())); }

    public synchronized void refuseActivity(int id, String reason) { byId(activities, id).putAll(m("is_published", 9, "refuse_reason", reason)); }

    /** The splash ad (start-ad). */
    public synchronized void setAd(String image, int seconds, String url) {
        ad.putAll(m("start_image", image, "start_second", seconds, "start_url", url));
    }

    /** A material (matter-list item) with a deposit price. */
    public synchronized Map<String, Object> addMaterial(String name, String image, double price) {
        Map<String, Object> x = m("id", nextId(), "name", name, "image", image, "price", price, "detail", "",
                "status", "1", "status_name", "上架", "num", 1, "created_at", Backend.now(), "updated_at", Backend.now());
        materials.add(x);
        return x;
    }

    /** An approved captain (team) in a city; creates the user if needed. Returns the team record. */
    public synchronized Map<String, Object> addCaptain(String mobile, String teamName, String adcode) {
        Map<String, Object> u = user(mobile);
        if (u == null) u = addUser(mobile, "123456");
        Map<String, Object> c = TeamApi.newCaptain(u, m("name", u.get("nickname"), "captain_name", teamName, "adcode", adcode,
                "mobile", mobile, "gender", "1"));
        approveCaptain(toInt(c.get("id")));
        return c;
    }

    /** Approves a captain application: the user becomes a captain (user_type 1). */
    public synchronized void approveCaptain(int id) {
        Map<String, Object> c = byId(captains, id);
        c.putAll(m("is_published", 2, "published_at", Backend.now(), "published_name", "已通过"));
        byId(users, toInt(c.get("user_id"))).put("user_type", 1);
    }

    /** The order with this order_number, or null. */
    public synchronized Map<String, Object> order(String orderNumber) { return find(orders, "order_number", orderNumber); }

    /** What the payment provider's notification would do: marks the order paid and activates what it pays for. */
    public synchronized void markOrderPaid(String orderNumber) { ShopApi.paid(order(orderNumber)); }
}
