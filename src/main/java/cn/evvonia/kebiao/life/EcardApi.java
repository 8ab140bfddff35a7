/*
 * Talks to the campus card web service over HttpURLConnection and hands back either raw responses
 * or JSON objects. Every call goes through request, which sends a GET or a URL-encoded form POST
 * without following redirects and reads the body from the normal or error stream. It carries the
 * JSESSIONID cookie from each reply forward, or keeps the cookie it sent if the reply sets none.
 * The public calls turn bodies that are not a JSON object into a {success:false, message} object,
 * so callers always get JSON to inspect. findBalance then searches such a reply for a numeric
 * balance field.
 */
package cn.evvonia.kebiao.life;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EcardApi {
    /**
     * Prefixed to every relative path and also used to build the Referer header on each request.
     */
    static final String BASE = "https://card.ntu.edu.cn";
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 18000;

    /**
     * Result of one request; code -1 marks a request that threw before a status was read. ok()
     * accepts 3xx because redirects are never followed, so a redirect reply is returned as is.
     */
    public static final class Resp {
        public final int code; public final String body; public final String cookie;
        Resp(int code, String body, String cookie) { this.code = code; this.body = body; this.cookie = cookie; }
        public boolean ok() { return code >= 200 && code < 400 && body != null; }
    }

    private EcardApi() {}

    /**
     * Scans only Set-Cookie headers, matched case-insensitively, and keeps the part before the
     * first ';'. Example: "JSESSIONID=AB; Path=/" yields "JSESSIONID=AB". The length test requires
     * at least two characters after "JSESSIONID=". If no header qualifies, the fallback is
     * returned, so the session cookie survives replies that don't set one.
     */
    private static String cookieFrom(Map<String, List<String>> headers, String fallback) {
        if (headers == null) return fallback;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String value : entry.getValue()) {
                if (value == null) continue;
                String cookie = value.split(";")[0].trim();
                if (cookie.startsWith("JSESSIONID=") && cookie.length() > 12) return cookie;
            }
        }
        return fallback;
    }

    /**
     * Never throws: any exception becomes a Resp with code -1, a small JSON failure body and the
     * unchanged input cookie. A form of null means no request body.
     */
    private static Resp request(String path, String method, String cookie, String form) {
        HttpURLConnection connection = null;
        try {
            // Absolute URLs are used unchanged; anything else is treated as a path under BASE.
            String urlText = path.startsWith("http") ? path : BASE + path;
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_MS);
            connection.setReadTimeout(READ_MS);
            // Redirects are not followed, so a 3xx status and its Set-Cookie header come back to
            // the caller instead of being replaced by the target page.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty("Accept", "application/json, text/html, */*");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setRequestProperty("Referer", BASE + "/home/openHomePage");
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // A non-null form, even an empty one, switches on output and writes the body before
            // the status is read.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream output = connection.getOutputStream();
                output.write(form.getBytes(StandardCharsets.UTF_8));
                output.close();
            }
            int code = connection.getResponseCode();
            // The error stream can be null for a 4xx/5xx reply; the loop is then skipped and the
            // body becomes an empty string.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (input != null) {
                int read = input.read(buffer);
                if (read == -1) break;
                output.write(buffer, 0, read);
            }
            if (input != null) input.close();
            return new Resp(code, output.toString("UTF-8"), cookieFrom(connection.getHeaderFields(), cookie));
        } catch (Exception exception) {
            // Double quotes in the message become apostrophes so they don't end the JSON string
            // value early.
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return new Resp(-1, "{\"success\":false,\"message\":\"" + message.replace("\"", "'") + "\"}", cookie);
        } finally {
            // Runs on both the success and the failure path.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds an x-www-form-urlencoded body in the map's iteration order. Entries with null values
     * are dropped, and '&' goes only between pairs that were written. Example: {openid=null,
     * qrcode="a b"} gives "qrcode=a+b".
     */
    private static String encode(Map<String, String> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null) continue;
            if (builder.length() > 0) builder.append('&');
            try {
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return builder.toString();
    }

    /**
     * Returns the raw HTML response, which callers can check with looksUnbound and looksAuthError.
     */
    public static Resp homeHtml(String openid, String cookie) {
        return request("/home/openHomePage?openid=" + url(openid), "GET", cookie, null);
    }

    /**
     * Always returns a JSONObject. A non-JSON reply becomes success=false with a message carrying
     * the HTTP status. "_cookie" is added with the session cookie, or an empty string if there is
     * none, so the caller can store it for later calls.
     */
    public static JSONObject queryUserMessage(String openid, String cookie) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("openid", openid);
        Resp response = request("/home/queryUserMessage", "POST", cookie, encode(values));
        JSONObject json = parse(response.body);
        if (json == null) {
            json = new JSONObject();
            try { json.put("success", false); json.put("message", "余额接口返回了非 JSON 内容（HTTP " + response.code + "）"); } catch (Exception ignored) {}
        }
        try { json.put("_cookie", response.cookie == null ? "" : response.cookie); } catch (Exception ignored) {}
        return json;
    }

    /**
     * Sends one POST per call, with no retry. Unlike queryUserMessage, the reply carries no
     * "_cookie" field. A non-JSON reply gives a network message when the code is -1 and an
     * HTTP-status message otherwise.
     */
    public static JSONObject scanConsume(String qrcode, String openid, String cookie) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("openid", openid);
        values.put("qrcode", qrcode);
        // The device clock in epoch milliseconds at the moment of the call.
        values.put("paytime", String.valueOf(System.currentTimeMillis()));
        Resp response = request("/scan/scanningConsume", "POST", cookie, encode(values));
        JSONObject json = parse(response.body);
        if (json == null) {
            json = new JSONObject();
            try {
                json.put("success", false);
                json.put("message", response.code == -1 ? "网络不可用" : "扣款接口返回了非 JSON 内容（HTTP " + response.code + "）");
            } catch (Exception ignored) {}
        }
        return json;
    }

    /**
     * Plain substring checks on the raw body; a null body gives false.
     */
    public static boolean looksUnbound(String body) { return body != null && body.contains("校园卡绑定"); }
    public static boolean looksAuthError(String body) { return body != null && body.contains("认证错误"); }

    /**
     * Returns NaN when no balance is found, so callers must test with Double.isNaN rather than
     * comparing to zero.
     */
    public static double findBalance(Object value) {
        Double number = findBalanceNode(value, 0);
        return number == null ? Double.NaN : number;
    }

    /**
     * At each object it first checks the direct keys whose lowercase form contains "balance" and
     * returns the first numeric one. Only then does it recurse into the children, down to depth 4.
     * Example: {"data":{"cardBalance":"12.50"}} has no match at depth 0, then matches
     * "cardbalance" at depth 1 and returns 12.5. A matching key with a non-numeric value, such as
     * "low", is skipped.
     */
    private static Double findBalanceNode(Object value, int depth) {
        if (value == null || depth > 4) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                if (key != null && key.toLowerCase(Locale.ROOT).contains("balance")) {
                    Double number = toNumber(child);
                    if (number != null) return number;
                }
            }
            keys = object.keys();
            while (keys.hasNext()) {
                Double number = findBalanceNode(object.opt(keys.next()), depth + 1);
                if (number != null) return number;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                Double number = findBalanceNode(array.opt(index), depth + 1);
                if (number != null) return number;
            }
        }
        return null;
    }

    /**
     * Accepts JSON numbers or numeric strings after trimming; anything unparsable gives null, so
     * the search keeps looking.
     */
    private static Double toNumber(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try { return Double.parseDouble(((String) value).trim()); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Returns null for a null body, a body not starting with '{' (HTML or arrays), or malformed
     * JSON.
     */
    private static JSONObject parse(String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        if (!trimmed.startsWith("{")) return null;
        try { return new JSONObject(trimmed); } catch (Exception exception) { return null; }
    }

    /**
     * A null value is encoded as an empty string, so the query parameter is still sent.
     */
    private static String url(String value) {
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); } catch (Exception exception) { return ""; }
    }
}
