/*
 * Calls the Taobao H5 gateway (https://h5api.m.taobao.com/h5/<api>/<version>/) with a cookie
 * credential. Each request is signed with the token from the _m_h5_tk cookie ("token_expiry"):
 * sign = md5(token&t&appKey&data). A token-empty or token-expired answer carries a new token
 * cookie, which is kept in the credential; with retryOnToken the call is then signed and sent once
 * more. ret is the gateway's first ret entry, "NET:<reason>" without a connection, or
 * "HTTP_<code>" for an HTTP failure.
 */
package cn.evvonia.kebiao.life;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class TaobaoMtop {
    enum Status { OK, RELOGIN, RISK, LIMIT, FAILED }

    static final class Result {
        final String ret; final JSONObject json; final Status status;
        Result(String ret, JSONObject json, Status status) { this.ret = ret; this.json = json; this.status = status; }
        boolean ok() { return status == Status.OK; }
    }

    private static final String GATEWAY = "https://h5api.m.taobao.com/h5/";
    private static final String APP_KEY = "12574478";
    /** A light API that answers only for a live session. */
    private static final String API_USER = "mtop.user.getUserSimple";

    /** True when the credential is a session the gateway still accepts. */
    static boolean alive(TaobaoCookie cookie) {
        return cookie != null && cookie.authenticated() && call(cookie, API_USER, "1.0", "{}", true).ok();
    }

    static Result call(TaobaoCookie cookie, String api, String version, String dataJson, boolean retryOnToken) {
        Result r = once(cookie, api, version, dataJson);
        // TOKEN_EMPTY, TOKEN_EXPIRED and the gateway's own spelling TOKEN_EXOIRED.
        if (retryOnToken && r.ret.contains("TOKEN_E")) r = once(cookie, api, version, dataJson);
        return r;
    }

    private static Result once(TaobaoCookie cookie, String api, String version, String data) {
        HttpURLConnection c = null;
        try {
            // One snapshot gives both the Cookie header and the signing token, so a token that
            // another call renews meanwhile cannot split them.
            String header = cookie.header();
            String token = TaobaoCookie.parse(header).get("_m_h5_tk").split("_")[0];
            String t = String.valueOf(System.currentTimeMillis());
            String sign = md5(token + "&" + t + "&" + APP_KEY + "&" + data);
            c = (HttpURLConnection) new URL(GATEWAY + api.toLowerCase() + "/" + version + "/?jsv=2.7.2&appKey="
                    + APP_KEY + "&t=" + t + "&sign=" + sign + "&api=" + api + "&v=" + version
                    + "&type=originaljson&dataType=json").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Cookie", header);
            c.setRequestProperty("Referer", "https://h5.m.taobao.com/");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            cookie.absorb(c);
            if (code != 200) return new Result("HTTP_" + code, null, Status.FAILED);
            JSONObject json = new JSONObject(read(c.getInputStream()));
            JSONArray ret = json.optJSONArray("ret");
            String r = ret == null ? "" : ret.optString(0, "");
            return new Result(r, json, status(r));
        } catch (java.io.IOException e) {
            return new Result("NET:" + e.getClass().getSimpleName(), null, Status.FAILED);
        } catch (Exception e) {
            return new Result("", null, Status.FAILED);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static Status status(String ret) {
        if (ret.startsWith("SUCCESS")) return Status.OK;
        if (ret.contains("SESSION_EXPIRED") || ret.contains("SESSION_EXOIRED")) return Status.RELOGIN;
        if (ret.contains("RGV587") || ret.contains("USER_VALIDATE")) return Status.RISK;
        if (ret.contains("LIMIT")) return Status.LIMIT;
        return Status.FAILED;
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream i = in) { i.transferTo(out); }
        return out.toString("UTF-8");
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
