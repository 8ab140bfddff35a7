/*
 * A Taobao cookie jar kept as name -> value in arrival order. It is the app's Taobao credential:
 * the session is the pair unb (the account id) and sgcookie (the session key), with _nk_ holding
 * the nick. The gateway's _m_h5_tk token is kept here too, so a renewed token is reused.
 */
package cn.evvonia.kebiao.life;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TaobaoCookie {
    private final Map<String, String> jar = new LinkedHashMap<>();

    /** Reads "a=1; b=2"; a later value of the same name wins, and an empty value drops the name. */
    static TaobaoCookie parse(String header) {
        TaobaoCookie c = new TaobaoCookie();
        c.merge(header);
        return c;
    }

    synchronized void merge(String header) {
        if (header == null) return;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
    }

    synchronized void put(String name, String value) {
        if (value.isEmpty()) jar.remove(name); else jar.put(name, value);
    }

    synchronized String get(String name) {
        String v = jar.get(name);
        return v == null ? "" : v;
    }

    /** Takes each Set-Cookie of the answer (its first name=value, attributes ignored). */
    void absorb(HttpURLConnection conn) {
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(e.getKey()))
                for (String sc : e.getValue()) merge(sc.split(";", 2)[0]);
    }

    /** True when both halves of a logged-in session are present. */
    boolean authenticated() {
        return !get("unb").isEmpty() && !get("sgcookie").isEmpty();
    }

    synchronized String header() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet())
            sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        return sb.toString();
    }

    /** The nick, else the account id with its middle hidden (2200****5678). */
    String label() {
        try {
            String nick = URLDecoder.decode(get("_nk_"), "UTF-8");
            if (!nick.isEmpty()) return nick;
        } catch (Exception ignored) {
        }
        String id = get("unb");
        return id.length() < 8 ? "淘宝账号" : id.substring(0, 4) + "****" + id.substring(id.length() - 4);
    }

    /** First 12 hex digits of the SHA-256 of the account id; "" without one. */
    String fingerprint() {
        String id = get("unb");
        if (id.isEmpty()) return "";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.substring(0, 12);
        } catch (Exception e) {
            return "";
        }
    }
}
