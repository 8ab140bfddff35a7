/*
 * Queries an HTTPS service for building lists, room lists and a remaining balance. It sends
 * form-encoded POSTs that reuse the session cookies the WebView CookieManager holds for HOST.
 * post() is the single transport: it attaches the cookie and request headers, reads the body and
 * turns empty, HTML or error responses into IllegalStateException. buildings() and rooms() map the
 * server's lists into {id, name} objects, and balance() takes a school, building and room id, such
 * as ones taken from those lists. All calls block on network I/O, so they have to run off the main
 * thread.
 */
package cn.evvonia.kebiao.life;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PowerApi {
    static final int DEFAULT_SCHOOL = 4;
    static final String FACTORY = "E017";
    static final String ELETYPE = "4";
    static final String SIGN = "qixiu";
    static final String HOST = "https://pay.ntu.edu.cn";
    static final String PAGE = HOST + "/elecdetails5118E017";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private PowerApi() {
    }

    /**
     * The empty string stands in for no cookie, so callers never need a null check.
     */
    public static String cookie() {
        String cookie = CookieManager.getInstance().getCookie(HOST);
        return cookie == null ? "" : cookie;
    }

    /**
     * This only checks that a session-looking cookie exists, not that the server still accepts it.
     * A stale session shows up later as NO_LOGIN from post().
     */
    public static boolean loggedIn() {
        String cookie = cookie();
        return !cookie.isEmpty() && (cookie.contains("JSESSIONID") || cookie.contains("SESSION"));
    }

    public static String post(String path, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(HOST + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setRequestProperty("Referer", PAGE);
            connection.setRequestProperty("Cookie", cookie());
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");

            // The body goes out as UTF-8 bytes, matching the charset declared in Content-Type.
            OutputStream output = connection.getOutputStream();
            output.write(body.getBytes(UTF8));
            output.close();

            int code = connection.getResponseCode();
            // For status 400 and above the error stream is read instead, so a failure body can
            // still be checked. If that stream is null, the buffer stays empty.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] temp = new byte[8192];
            int read;
            while (stream != null && (read = stream.read(temp)) != -1) {
                buffer.write(temp, 0, read);
            }
            if (stream != null) {
                stream.close();
            }
            String text = buffer.toString("UTF-8");
            String contentType = connection.getContentType();

            // An empty reply, or an HTML page of any status, is reported as NO_LOGIN before the
            // status check. For example, a 500 with an HTML body gives NO_LOGIN, while a 404 with
            // a JSON body gives HTTP_404.
            if (text.trim().isEmpty()) {
                throw new IllegalStateException("NO_LOGIN");
            }
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                throw new IllegalStateException("NO_LOGIN");
            }
            if (code >= 400) {
                throw new IllegalStateException("HTTP_" + code);
            }
            return text;
        } finally {
            // The connection is released on every path, including the thrown NO_LOGIN and HTTP_
            // errors.
            connection.disconnect();
        }
    }

    /**
     * UTF-8 is a charset Java requires every platform to support, so the fallback to the raw value
     * is not expected to run.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static JSONArray buildings(int school) throws Exception {
        // Only the constant fields are sent here.
        String body = "eletype=" + enc(ELETYPE) + "&factorycode=" + enc(FACTORY) + "&sign=" + enc(SIGN);
        JSONObject json = new JSONObject(post("/querybuildingList", body));
        JSONArray source = json.optJSONArray("buildinglist");
        JSONArray result = new JSONArray();
        // A missing list yields an empty array. Entries that are not objects are skipped, and
        // missing keys become empty strings.
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                JSONObject mapped = new JSONObject();
                mapped.put("id", item.optString("buildingid", ""));
                mapped.put("name", item.optString("buildingname", ""));
                result.put(mapped);
            }
        }
        return result;
    }

    public static JSONArray rooms(int school, int building) throws Exception {
        // The integer ids are appended without encoding, because their decimal text needs none.
        String body = "buildingid=" + building
                + "&schoolid=" + school
                + "&factorycode=" + enc(FACTORY)
                + "&sign=" + enc(SIGN);
        JSONObject json = new JSONObject(post("/queryRoomList", body));
        // Shaped the same way as buildings(): a missing list gives an empty array, and missing
        // fields become "".
        JSONArray source = json.optJSONArray("roomlist");
        JSONArray result = new JSONArray();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                JSONObject mapped = new JSONObject();
                mapped.put("id", item.optString("roomid", ""));
                mapped.put("name", item.optString("roomname", ""));
                result.put(mapped);
            }
        }
        return result;
    }

    public static double balance(int school, int building, int room) throws Exception {
        String body = "room_id=" + room
                + "&loudong_id=" + building
                + "&xiaoqu_id=" + school
                + "&factorycode=" + enc(FACTORY)
                + "&sign=" + enc(SIGN);
        JSONObject json = new JSONObject(post("/querySydl", body));
        String code = json.optString("returncode", "");
        // Any returncode other than SUCCESS throws, with the server's returnmsg, or the code
        // itself if there is no message.
        if (!"SUCCESS".equals(code)) {
            throw new IllegalStateException(json.optString("returnmsg", code));
        }
        // A successful reply that has no balance field gives NaN rather than throwing, so callers
        // have to check for NaN.
        return json.optDouble("balance", Double.NaN);
    }
}
