// Stand-in for the app's backend server: accounts (SMS codes, register, login, code login,
// WeChat binding, logout), the user record (UserModel), profile edits, member data
// (team-member / submit-team-member), system info and the splash ad.
package backend;

import java.util.List;
import java.util.Map;
import java.util.Random;

import static backend.Backend.*;

/**
 * Handles the account and profile actions it puts into the route map: each handler reads request
 * parameters through q.p, keeps its data in the shared in-memory state (users, SMS codes, tokens),
 * and answers with ok(...) or throws fail(...). get-mobile-code stores a random six-digit code per
 * mobile and prints it to standard output. register, update-pwd and code-login then pass
 * checkCode, which removes the code on a match, so a code serves one call. Each successful login
 * issues a token and returns userModel, which gathers the user's post, sign-up, run and comment
 * counts and team data into one map.
 */
final class AccountApi {
    private static final Random RANDOM = new Random();
    static final String[] MEMBER_FIELDS = {"name", "gender", "mobile", "id_number", "blood_type", "height", "weight",
            "jacket_size", "trousers_size", "shoes_size", "email", "adcode", "address", "urgent_name", "urgent_mobile"};

    static void register(Map<String, Api> r) {
        r.put("get-mobile-code", AccountApi::mobileCode);
        r.put("register", AccountApi::register);
        r.put("update-pwd", AccountApi::updatePwd);
        r.put("login", AccountApi::login);
        r.put("code-login", AccountApi::codeLogin);
        r.put("wx-login", AccountApi::wxLogin);
        r.put("back-login", q -> { q.user(); state.tokens.remove(q.token()); return ok("退出成功"); });
        r.put("user-info", q -> userModel(q.user(), q.token()));
        r.put("update-username", AccountApi::updateUsername);
        r.put("update-user-head", AccountApi::updateHead);
        r.put("update-gender", AccountApi::updateGender);
        r.put("submit-shop-url", AccountApi::shopUrl);
        r.put("team-member", AccountApi::teamMember);
        r.put("submit-team-member", AccountApi::submitTeamMember);
        r.put("system-info", q -> state.system);
        r.put("start-ad", q -> state.ad);
    }

    static final String PRIVACY = "<h3>隐私协议</h3><p>我们只收集报名、跑步记录和支付所需的信息，仅用于提供本应用的服务。</p>";
    static final String ABOUT = "<h3>关于我们</h3><p>KlubRun：跑团的活动报名、跑步记录、排行和社区。</p>";

    static void seedSystem(Map<String, Object> s) {
        s.putAll(m("boold_type", List.of("A型", "B型", "O型", "AB型", "其他"),
                "jacket_type", List.of("XS", "S", "M", "L", "XL", "XXL", "XXXL"),
                "trousers_type", List.of("XS", "S", "M", "L", "XL", "XXL", "XXXL"),
                "shoes_type", List.of("36", "37", "38", "39", "40", "41", "42", "43", "44", "45"),
                "hide_rule", PRIVACY, "own_url", "http://127.0.0.1:" + PORT + "/about", "captain_url", "", "service_phone", "400-000-0000",
                "reportTypeList", List.of(m("id", "1", "name", "色情低俗"), m("id", "2", "name", "广告骚扰"),
                        m("id", "3", "name", "政治敏感"), m("id", "4", "name", "违法犯罪"), m("id", "5", "name", "其他"))));
    }

    static Map<String, Object> newUser(String mobile, String password) {
        Map<String, Object> u = m("id", state.nextId(), "mobile", mobile, "password", password,
                "nickname", "跑友" + (mobile.length() >= 4 ? mobile.substring(mobile.length() - 4) : mobile),
                "avatar", "", "gender", "", "adcode", "", "wx_code", "", "weight", 0, "is_valid", 0, "user_type", 0,
                "team_id", 0, "member_until", "", "shop_url", "", "created_at", now());
        state.users.add(u);
        return u;
    }

    // ------------------------------------------------------------------ UserModel

    static Object userModel(Map<String, Object> u, String token) {
        int id = toInt(u.get("id"));
        Map<String, Object> city = CityApi.node(str(u.get("adcode")));
        Map<String, Object> team = TeamApi.teamOf(u);
        Map<String, Object> captainUser = team == null ? null : state.byId(state.users, toInt(team.get("user_id")));
        long posts = state.posts.stream().filter(p -> toInt(p.get("user_id")) == id).count();
        long joined = state.joins.stream().filter(j -> toInt(j.get("user_id")) == id && toInt(j.get("is_published")) != 8).count();
        long published = state.activities.stream().filter(a -> toInt(a.get("user_id")) == id).count();
        long runs = state.runs.stream().filter(x -> toInt(x.get("user_id")) == id).count();
        long metres = state.runs.stream().filter(x -> toInt(x.get("user_id")) == id).mapToLong(x -> toInt(x.get("distance"))).sum();
        long unread = state.comments.stream().filter(c -> toInt(c.get("target_user_id")) == id && toInt(c.get("is_read")) == 0).count();
        int type = toInt(u.get("user_type"));
        Map<String, Object> own = type == 1 ? TeamApi.teamOf(u) : null;
        long members = own == null ? 0 : TeamApi.members(own, 2).size();
        long pending = own == null ? 0 : TeamApi.members(own, 1).size();
        return m("access_token", token, "id", str(id), "user_phone", u.get("mobile"), "nickname", u.get("nickname"),
                "avatar", u.get("avatar"), "gender", genderName(str(u.get("gender"))), "adcode", u.get("adcode"),
                "cityConfig", city == null ? m() : CityApi.view(city),
                "captain_name", team == null ? "" : team.get("captain_name"),
                "captain_city_name", team == null ? "" : CityApi.name(team.get("adcode")),
                "shop_url", captainUser == null ? u.get("shop_url") : captainUser.get("shop_url"),
                "community_num", str(posts), "join_activity_num", str(joined), "published_activity_count", str(published),
                "join_captain_count", str(members), "run_record_num", str(runs), "kilo_num", String.format("%.2fkm", metres / 1000.0),
                "is_show_read", (int) unread, "is_show_red_join_captain", (int) pending, "is_valid", u.get("is_valid"),
                "member_days", memberDays(u), "weight", u.get("weight"), "user_type", type, "is_user", 1,
                "price", money(team == null ? state.memberFee : TeamApi.fee(team)));
    }

    static int memberDays(Map<String, Object> u) {
        if (toInt(u.get("user_type")) != 2) return 9999;
        java.time.LocalDateTime until = time(u.get("member_until"));
        if (until == null) return 9999;
        return (int) java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), until.toLocalDate());
    }

    static String genderName(String g) { return "1".equals(g) ? "男" : "2".equals(g) ? "女" : ""; }

    // ------------------------------------------------------------------ login family

    private static Object mobileCode(Req q) {
        String mobile = q.p("mobile");
        if (!mobile.matches("1\\d{10}")) throw fail("请输入正确的手机号");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        state.smsCodes.put(mobile, code);
        System.out.println("[backend] SMS code for " + mobile + ": " + code);
        return ok("验证码已发送");
    }

    private static void checkCode(Req q) {
        String sent = state.smsCodes.get(q.p("mobile"));
        if (sent == null || !sent.equals(q.p("code"))) throw fail("验证码错误");
        state.smsCodes.remove(q.p("mobile"));
    }

    private static void checkPassword(Req q) {
        if (q.p("password").length() < 6) throw fail("密码至少6位");
        if (!q.p("password").equals(q.p("repassword"))) throw fail("两次输入的密码不一致");
    }

    /** Binds the WeChat id and avatar sent by the bind-mode screens. */
    private static void bind(Map<String, Object> u, Req q) {
        if (!q.p("wx_code").isEmpty()) {
            for (Map<String, Object> o : state.users) if (q.p("wx_code").equals(o.get("wx_code"))) o.put("wx_code", "");
            u.put("wx_code", q.p("wx_code"));
        }
        if (!q.p("avatar").isEmpty() && str(u.get("avatar")).isEmpty()) u.put("avatar", q.p("avatar"));
    }

    private static Object register(Req q) {
        if (state.find(state.users, "mobile", q.p("mobile")) != null) throw fail("该手机号已注册");
        checkPassword(q);
        checkCode(q);
        Map<String, Object> u = newUser(q.p("mobile"), q.p("password"));
        bind(u, q);
        return ok("注册成功", userModel(u, state.issueToken(u)));
    }

    private static Object updatePwd(Req q) {
        Map<String, Object> u = state.find(state.users, "mobile", q.p("mobile"));
        if (u == null) throw fail("该手机号未注册");
        checkPassword(q);
        checkCode(q);
        u.put("password", q.p("password"));
        return ok("密码修改成功");
    }

    private static Object login(Req q) {
        Map<String, Object> u = state.find(state.users, "mobile", q.p("mobile"));
        if (u == null || q.p("password").isEmpty() || !q.p("password").equals(u.get("password"))) throw fail("手机号或密码错误");
        bind(u, q);
        return ok("登录成功", userModel(u, state.issueToken(u)));
    }

    /** SMS login; an unknown mobile gets a new account (without password). */
    private static Object codeLogin(Req q) {
        checkCode(q);
        Map<String, Object> u = state.find(state.users, "mobile", q.p("mobile"));
        if (u == null) u = newUser(q.p("mobile"), "");
        return ok("登录成功", userModel(u, state.issueToken(u)));
    }

    private static Object wxLogin(Req q) {
        Map<String, Object> u = q.p("wx_code").isEmpty() ? null : state.find(state.users, "wx_code", q.p("wx_code"));
        if (u == null) return ok("请绑定手机号", m("is_user", 0));
        return ok("登录成功", userModel(u, state.issueToken(u)));
    }

    // ------------------------------------------------------------------ profile

    private static Object updateUsername(Req q) {
        Map<String, Object> u = q.user();
        if (q.p("username").isEmpty()) throw fail("请输入昵称");
        u.put("nickname", q.p("username"));
        return ok("修改成功");
    }

    private static Object updateHead(Req q) {
        Map<String, Object> u = q.user();
        if (q.p("avatar").isEmpty()) throw fail("请上传头像");
        u.put("avatar", q.p("avatar"));
        return ok("修改成功");
    }

    private static Object updateGender(Req q) {
        Map<String, Object> u = q.user();
        if (!q.p("gender").matches("[12]")) throw fail("请选择性别");
        u.put("gender", q.p("gender"));
        return ok("修改成功");
    }

    private static Object shopUrl(Req q) {
        Map<String, Object> u = q.user();
        if (toInt(u.get("user_type")) != 1) throw fail("仅队长可设置店铺");
        u.put("shop_url", q.p("shop_url"));
        return ok("设置成功");
    }

    /** Member data (MemberDataModel), own or of user_id; empty strings when not filled. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> memberData(Map<String, Object> u) {
        Map<String, Object> d = m();
        for (String k : MEMBER_FIELDS) d.put(k, "");
        Object saved = u.get("member");
        if (saved != null) d.putAll((Map<String, Object>) saved);
        Map<String, Object> city = CityApi.node(str(d.get("adcode")));
        d.putAll(m("gender_name", genderName(str(d.get("gender"))), "city_config_name", city == null ? "" : city.get("name"),
                "user_id", str(u.get("id")), "user_name", u.get("nickname"), "user_mobile", u.get("mobile")));
        d.putIfAbsent("created_at", "");
        d.putIfAbsent("updated_at", "");
        return d;
    }

    private static Object teamMember(Req q) {
        Map<String, Object> u = q.user();
        if (!q.p("user_id").isEmpty()) {
            u = state.byId(state.users, q.i("user_id"));
            if (u == null) throw fail("用户不存在");
        }
        return m("model", memberData(u));
    }

    private static Object submitTeamMember(Req q) {
        Map<String, Object> u = q.user();
        if (q.p("name").isEmpty()) throw fail("请填写姓名");
        if (q.p("mobile").isEmpty()) throw fail("请填写手机号");
        Map<String, Object> d = m();
        for (String k : MEMBER_FIELDS) d.put(k, q.p(k));
        Object old = u.get("member");
        d.put("created_at", old == null ? now() : ((Map<?, ?>) old).get("created_at"));
        d.put("updated_at", now());
        u.put("member", d);
        u.put("is_valid", 1);
        u.put("weight", toInt(q.p("weight")));
        return ok("提交成功");
    }
}
