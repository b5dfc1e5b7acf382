// Stand-in for the app's backend server: community. Posts (images or a video with its cover) per
// city, post detail, comments with replies (a reply is a child of its top-level comment), the
// unread flags of comments received, and reports.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Backend.*;

final class CommunityApi {
    static void register(Map<String, Api> r) {
        r.put("submit-community", CommunityApi::submit);
        r.put("community-list", CommunityApi::list);
        r.put("community-detail", CommunityApi::detail);
        r.put("submit-comment", CommunityApi::comment);
        r.put("comment-list", CommunityApi::comments);
        r.put("reply-comment-list", q -> {
            q.user();
            int root = q.i("comment_id");
            return lists(state.comments.stream().filter(c -> toInt(c.get("root_id")) == root)
                    .map(c -> commentView(c, false)).collect(Collectors.toList()), q, 0);
        });
        r.put("set-read", q -> {
            Map<String, Object> u = q.user();
            Map<String, Object> c = state.byId(state.comments, q.i("comment_id"));
            if (c != null && toInt(c.get("target_user_id")) == toInt(u.get("id"))) c.put("is_read", 1);
            return ok("");
        });
        r.put("submit-report", CommunityApi::report);
    }

    private static Object submit(Req q) {
        Map<String, Object> u = q.user();
        List<String> images = ActivityApi.split(q.p("image"));
        if (q.p("content").isEmpty() && images.isEmpty() && q.p("video").isEmpty()) throw fail("请输入内容");
        String adcode = q.p("adcode").isEmpty() ? str(u.get("adcode")) : q.p("adcode");
        state.posts.add(m("id", state.nextId(), "user_id", toInt(u.get("id")), "adcode", adcode, "content", q.p("content"),
                "image", images, "video", q.p("video"), "is_published", 2, "created_at", now(), "updated_at", now()));
        return ok("发布成功");
    }

    private static long commentCount(Map<String, Object> p) {
        return state.comments.stream().filter(c -> toInt(c.get("community_id")) == toInt(p.get("id"))).count();
    }

    /** DynamicModel (list) or DynamicDetailModel (detail). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Map<String, Object> p, boolean detail) {
        Map<String, Object> u = state.byId(state.users, toInt(p.get("user_id")));
        List<String> images = new ArrayList<>((List<String>) p.get("image"));
        if (!detail && images.isEmpty()) images.add("");  // the list always reads image[0]
        Map<String, Object> v = m();
        v.putAll(p);
        v.putAll(m("id", str(p.get("id")), "user_id", str(p.get("user_id")), "image", images, "show_content", p.get("content"),
                "user_name", u.get("nickname"), "user_avatar", u.get("avatar"), "user_mobile", u.get("mobile"),
                "published_at", p.get("created_at"), "published_name", "",
                "adcode", detail ? str(p.get("adcode")) : toInt(p.get("adcode")),
                "comment_num", detail ? str(commentCount(p)) : (int) commentCount(p)));
        if (detail) v.put("share_url", "klubrunforhtml://klubruncommunity?ID=" + p.get("id"));
        return v;
    }

    /** The adcode city's posts, or the caller's own with is_self=1; newest first. */
    private static Object list(Req q) {
        Map<String, Object> u = q.user();
        boolean self = "1".equals(q.p("is_self"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = state.posts.size() - 1; i >= 0; i--) {
            Map<String, Object> p = state.posts.get(i);
            if (self ? toInt(p.get("user_id")) == toInt(u.get("id")) : q.p("adcode").isEmpty() || q.p("adcode").equals(p.get("adcode")))
                out.add(view(p, false));
        }
        return lists(out, q, 0);
    }

    private static Map<String, Object> post(int id) {
        Map<String, Object> p = state.byId(state.posts, id);
        if (p == null) throw fail("动态不存在");
        return p;
    }

    private static Object detail(Req q) {
        q.user();
        return m("model", view(post(q.i("community_id")), true));
    }

    /** A top-level comment (to the post author) or, with reply_comment_id, a reply (to that comment's author). */
    private static Object comment(Req q) {
        Map<String, Object> u = q.user();
        if (q.p("content").isEmpty()) throw fail("请输入评论内容");
        Map<String, Object> parent = q.p("reply_comment_id").isEmpty() ? null : state.byId(state.comments, q.i("reply_comment_id"));
        if (!q.p("reply_comment_id").isEmpty() && parent == null) throw fail("评论不存在");
        Map<String, Object> p = post(parent != null ? toInt(parent.get("community_id")) : q.i("community_id"));
        int target = toInt(parent != null ? parent.get("user_id") : p.get("user_id"));
        int root = parent == null ? 0 : toInt(parent.get("root_id")) > 0 ? toInt(parent.get("root_id")) : toInt(parent.get("id"));
        state.comments.add(m("id", state.nextId(), "community_id", toInt(p.get("id")), "user_id", toInt(u.get("id")),
                "content", q.p("content"), "reply_comment_id", parent == null ? 0 : toInt(parent.get("id")), "root_id", root,
                "target_user_id", target, "is_read", target == toInt(u.get("id")) ? 1 : 0, "is_published", 2,
                "created_at", now(), "updated_at", now()));
        return ok("评论成功");
    }

    /** CommentModel; top-level comments of a post carry their replies as children. */
    private static Map<String, Object> commentView(Map<String, Object> c, boolean withChildren) {
        Map<String, Object> u = state.byId(state.users, toInt(c.get("user_id")));
        Map<String, Object> p = state.byId(state.posts, toInt(c.get("community_id")));
        Map<String, Object> pu = state.byId(state.users, toInt(p.get("user_id")));
        Map<String, Object> parent = state.byId(state.comments, toInt(c.get("reply_comment_id")));
        List<Map<String, Object>> children = new ArrayList<>();
        if (withChildren) for (Map<String, Object> x : state.comments)
            if (toInt(x.get("root_id")) == toInt(c.get("id"))) children.add(commentView(x, false));
        return m("id", str(c.get("id")), "community_id", str(c.get("community_id")), "content", c.get("content"),
                "user_id", str(c.get("user_id")), "user_name", u.get("nickname"), "user_avatar", u.get("avatar"),
                "user_mobile", u.get("mobile"), "user_type", u.get("user_type"), "is_read", c.get("is_read"),
                "is_published", c.get("is_published"), "reply_comment_id", parent == null ? "" : str(parent.get("id")),
                "reply_comment_content", parent == null ? "" : parent.get("content"),
                "community_content", p.get("content"), "community_user_id", str(p.get("user_id")), "community_name", pu.get("nickname"),
                "community_mobile", pu.get("mobile"), "published_at", c.get("created_at"), "published_name", "",
                "created_at", c.get("created_at"), "updated_at", c.get("updated_at"), "children", children);
    }

    /** community_id: the post's top-level comments (oldest first); is_self=1: comments received by me (newest first). */
    private static Object comments(Req q) {
        Map<String, Object> u = q.user();
        List<Map<String, Object>> out = new ArrayList<>();
        if ("1".equals(q.p("is_self"))) {
            for (int i = state.comments.size() - 1; i >= 0; i--) {
                Map<String, Object> c = state.comments.get(i);
                if (toInt(c.get("target_user_id")) == toInt(u.get("id")) && toInt(c.get("user_id")) != toInt(u.get("id")))
                    out.add(commentView(c, false));
            }
        } else {
            int pid = toInt(post(q.i("community_id")).get("id"));
            for (Map<String, Object> c : state.comments)
                if (toInt(c.get("community_id")) == pid && toInt(c.get("root_id")) == 0) out.add(commentView(c, true));
        }
        return lists(out, q, 0);
    }

    private static Object report(Req q) {
        Map<String, Object> u = q.user();
        Map<String, Object> p = post(q.i("community_id"));
        boolean known = false;
        for (Object t : (List<?>) state.system.get("reportTypeList")) known |= q.p("report_type_id").equals(str(((Map<?, ?>) t).get("id")));
        if (!known) throw fail("请选择举报类型");
        state.reports.add(m("id", state.nextId(), "user_id", toInt(u.get("id")), "community_id", toInt(p.get("id")),
                "report_type_id", q.p("report_type_id"), "created_at", now()));
        return ok("举报成功");
    }
}
