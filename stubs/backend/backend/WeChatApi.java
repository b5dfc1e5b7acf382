// Stand-in for WeChat's web API (a sign-in service these machines cannot reach), served by the backend
// replacement under /sns/ in the form WeChat documents: a code gives an access_token and an openid, a token
// and its openid give the user's nickname and head image. Every answer is derived from what was sent.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.imageio.ImageIO;

import static backend.Backend.*;

final class WeChatApi {

    /** The JSON answer for sns/oauth2/access_token and sns/userinfo. */
    static Object handle(String path, Req q) {
        if (path.equals("sns/oauth2/access_token")) {
            if (q.p("code").isEmpty()) return error(40029, "invalid code");
            String openid = openid(q.p("code"));
            return m("access_token", token(openid), "expires_in", 7200, "refresh_token", hash("refresh:" + openid),
                    "openid", openid, "scope", "snsapi_userinfo");
        }
        if (path.equals("sns/userinfo")) {
            String openid = q.p("openid");
            if (openid.isEmpty() || !q.p("access_token").equals(token(openid))) return error(40001, "invalid credential");
            return m("openid", openid, "nickname", "微信用户" + openid.substring(openid.length() - 4), "sex", 0,
                    "province", "", "city", "", "country", "", "headimgurl", q.root + "sns/headimg/" + openid, "privilege", List.of());
        }
        return error(40066, "invalid url");
    }

    /** The head image of an openid: one colour taken from it. */
    static byte[] headImage(String openid) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(openid.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The same code always names the same user. */
    static String openid(String code) { return "o" + hash("openid:" + code).substring(0, 27); }

    static String token(String openid) { return hash("token:" + openid); }

    private static Object error(int code, String message) { return m("errcode", code, "errmsg", message); }

    private static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
