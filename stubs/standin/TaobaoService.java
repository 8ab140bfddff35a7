/*
 * Stand-in for the Taobao sign-in service and its H5 gateway (a plain stand-in, all in memory):
 * - login.m.taobao.com: the SMS login (send.do prints the 4-digit code, login.do checks it and sets
 *   the session cookies unb, sgcookie, _nk_) and the web login page, whose form lands on
 *   www.taobao.com with a one-time ticket;
 * - passport.taobao.com/iv/check.htm and www.taobao.com: loading them with a ticket sets the
 *   session cookies of the login waiting on it (the security check, the end of a web login);
 * - h5api.m.taobao.com/h5/<api>/<v>/: the _m_h5_tk token and signature check, the session check,
 *   the user, identity-code and paged parcel APIs. Each phone has one account with its parcels.
 * Test code may ask for a security check, for several accounts on a phone or for an account that
 * has no pickup record, and read codes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaobaoService implements HttpHandler {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();      // phone -> SMS code
    private static final Map<String, String> PENDING = new ConcurrentHashMap<>();    // _login_sid -> phone
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();    // ticket -> phone
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();  // phone -> account
    private static final Map<String, Account> SESSIONS = new ConcurrentHashMap<>(); // sgcookie -> account
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> CHECK = ConcurrentHashMap.newKeySet();
    private static final Set<String> SEVERAL = ConcurrentHashMap.newKeySet();
    private static final Set<String> NO_RECORD = ConcurrentHashMap.newKeySet();

    /** Logins of this phone must pass the security check page. */
    public static void demandCheck(String phone) { CHECK.add(phone); }
    /** This phone is bound to several accounts, so the SMS login asks to pick one. */
    public static void severalAccounts(String phone) { SEVERAL.add(phone); }
    /** This phone's account never used the pickup service: its identity and parcel APIs fail. */
    public static void noPickupRecord(String phone) { NO_RECORD.add(phone); }
    /** The code last "sent" to the phone, or null. */
    public static String code(String phone) { return CODES.get(phone); }

    private static final class Account {
        final String id, phone, nick;
        final List<JSONObject> parcels = new ArrayList<>();

        Account(String phone) throws Exception {
            this.phone = phone;
            id = "2200" + phone.substring(3);
            nick = "tb_" + phone.substring(7);
            String[] names = {"图书", "耳机", "数据线", "洗发水"};
            // 22 parcels over two stations: every fourth from the second on is picked up, every
            // fourth from the third on is signed, the rest wait.
            for (int i = 0; i < 22; i++)
                parcels.add(new JSONObject().put("waybillNo", "YT" + phone.substring(7) + String.format("%03d", i))
                        .put("status", "3").put("station", i % 2 == 0 ? "东区菜鸟驿站" : "西区菜鸟驿站")
                        .put("pickedWaybill", i % 4 == 1 ? "true" : "false")
                        .put("signTime", i % 4 == 2 ? "2024-05-0" + (1 + i % 9) + " 12:00:00" : "")
                        .put("pickupCode", (1 + i % 3) + "-" + (1 + i % 5) + "-" + (1000 + i * 7))
                        .put("packageName", names[i % names.length]));
        }
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> f = StubServer.form(ex);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (host.startsWith("h5api.") && path.startsWith("/h5/")) gateway(ex, path, f);
            else if (path.equals("/newlogin/sms/send.do")) sendCode(ex, f.getOrDefault("phone", ""));
            else if (path.equals("/newlogin/sms/login.do")) smsLogin(ex, f.getOrDefault("smsCode", ""));
            else if (path.equals("/havanaone/login/login.htm") && post) webLogin(ex, f);
            else if (path.equals("/havanaone/login/login.htm")) page(ex, "登录淘宝", LOGIN_FORM);
            else if (f.containsKey("ticket") || f.containsKey("st")) redeem(ex, f.containsKey("ticket") ? f.get("ticket") : f.get("st"));
            else page(ex, "淘宝", "<p>淘宝网</p>");
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    private static final String LOGIN_FORM = "<form method=post action=/newlogin/sms/send.do>"
            + "<input name=phone placeholder=手机号><button>发验证码</button></form>"
            + "<form method=post action=/havanaone/login/login.htm><input name=phone placeholder=手机号>"
            + "<input name=smsCode placeholder=验证码><button>登录</button></form>";

    private static void page(HttpExchange ex, String title, String body) throws Exception {
        StubServer.send(ex, 200, "text/html", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static String random(int bits) { return new BigInteger(bits, RANDOM).toString(16); }

    private static void sendCode(HttpExchange ex, String phone) throws Exception {
        if (!phone.matches("1\\d{10}")) {
            StubServer.json(ex, new JSONObject().put("ok", false).put("message", "手机号格式不对"));
            return;
        }
        String code = String.format("%04d", RANDOM.nextInt(10000)), sid = random(64);
        CODES.put(phone, code);
        PENDING.put(sid, phone);
        System.out.println("[taobao] SMS code for " + phone + ": " + code);
        ex.getResponseHeaders().add("Set-Cookie", "_login_sid=" + sid + "; Path=/; Secure");
        StubServer.json(ex, new JSONObject().put("ok", true));
    }

    private static void smsLogin(HttpExchange ex, String code) throws Exception {
        String phone = PENDING.get(StubServer.cookies(ex).getOrDefault("_login_sid", ""));
        JSONObject out = new JSONObject().put("ok", false);
        if (phone == null) out.put("message", "请先获取验证码");
        else if (!code.equals(CODES.get(phone))) out.put("message", "验证码错误");
        else if (SEVERAL.contains(phone)) out.put("code", "NEED_SELECT").put("message", "该手机号绑定了 2 个账号");
        else if (CHECK.contains(phone)) {
            String ticket = random(96);
            TICKETS.put(ticket, phone);
            out.put("code", "RISK").put("url", "https://passport.taobao.com/iv/check.htm?ticket=" + ticket);
        } else {
            startSession(ex, phone);
            out.put("ok", true);
        }
        if (out.has("code") || out.optBoolean("ok")) CODES.remove(phone);  // a used code is spent
        StubServer.json(ex, out);
    }

    /** The web form: a right code sends the browser to www.taobao.com with a one-time ticket. */
    private static void webLogin(HttpExchange ex, Map<String, String> f) throws Exception {
        String phone = f.getOrDefault("phone", "");
        if (!f.getOrDefault("smsCode", "").equals(CODES.get(phone))) {
            page(ex, "登录淘宝", "<p>验证码错误</p>" + LOGIN_FORM);
            return;
        }
        CODES.remove(phone);
        String ticket = random(96);
        TICKETS.put(ticket, phone);
        ex.getResponseHeaders().set("Location", "https://www.taobao.com/?st=" + ticket);
        StubServer.send(ex, 302, "text/html", "");
    }

    private static void redeem(HttpExchange ex, String ticket) throws Exception {
        String phone = ticket == null ? null : TICKETS.remove(ticket);
        if (phone == null) { page(ex, "验证", "<p>链接已失效，请重新登录。</p>"); return; }
        startSession(ex, phone);
        page(ex, "淘宝", "<p>验证通过</p>");
    }

    private static void startSession(HttpExchange ex, String phone) throws Exception {
        Account a = ACCOUNTS.get(phone);
        if (a == null) ACCOUNTS.put(phone, a = new Account(phone));
        String sg = random(128);
        SESSIONS.put(sg, a);
        for (String c : new String[]{"unb=" + a.id, "sgcookie=" + sg, "_nk_=" + URLEncoder.encode(a.nick, "UTF-8")})
            ex.getResponseHeaders().add("Set-Cookie", c + "; Path=/; Domain=.taobao.com; Secure");
    }

    /** The H5 gateway: token, signature, session, then the API. */
    private static void gateway(HttpExchange ex, String path, Map<String, String> f) throws Exception {
        String[] parts = path.split("/");   // "", "h5", api, version
        String api = parts.length > 2 ? parts[2] : "", v = parts.length > 3 ? parts[3] : "";
        JSONObject out = new JSONObject().put("api", api).put("v", v);
        Map<String, String> ck = StubServer.cookies(ex);
        String[] tk = ck.getOrDefault("_m_h5_tk", "").split("_");
        String data = f.getOrDefault("data", "{}");
        if (tk[0].isEmpty() || tk.length < 2 || !TOKENS.contains(tk[0]) || Long.parseLong(tk[1]) < System.currentTimeMillis()) {
            String token = random(128);
            TOKENS.add(token);
            ex.getResponseHeaders().add("Set-Cookie", "_m_h5_tk=" + token + "_" + (System.currentTimeMillis() + 1_800_000) + "; Path=/; Domain=.taobao.com; Secure");
            ex.getResponseHeaders().add("Set-Cookie", "_m_h5_tk_enc=" + random(128) + "; Path=/; Domain=.taobao.com; Secure");
            ret(ex, out, tk[0].isEmpty() ? "FAIL_SYS_TOKEN_EMPTY::令牌为空" : "FAIL_SYS_TOKEN_EXOIRED::令牌过期");
            return;
        }
        if (!md5(tk[0] + "&" + f.get("t") + "&" + f.get("appKey") + "&" + data).equals(f.get("sign"))) {
            ret(ex, out, "FAIL_SYS_ILLEGAL_ACCESS::非法请求");
            return;
        }
        Account a = SESSIONS.get(ck.getOrDefault("sgcookie", ""));
        if (a == null || !a.id.equals(ck.get("unb"))) {
            ret(ex, out, "FAIL_SYS_SESSION_EXPIRED::Session过期");
            return;
        }
        JSONObject in = new JSONObject(data), result;
        if (NO_RECORD.contains(a.phone) && api.startsWith("mtop.cainiao.")) {
            ret(ex, out, "FAIL_BIZ_waybill-5026::手淘用户不存在");
            return;
        }
        if (api.equals("mtop.user.getusersimple")) result = new JSONObject().put("nick", a.nick).put("userNumId", a.id);
        else if (api.equals("mtop.cainiao.pickup.identity.getidentitymessage"))
            // The identity code turns over on every call, as a live pickup code does.
            result = new JSONObject().put("identityCode", "8" + a.id.substring(4) + String.format("%06d", RANDOM.nextInt(1_000_000))).put("phone", a.phone);
        else if (api.equals("mtop.cainiao.pickup.search.querymultistationpackages"))
            result = new JSONObject().put("stationPackageAssembleList", stations(a, in.optInt("pageNo", 1), in.optInt("pageSize", 20)));
        else {
            ret(ex, out, "FAIL_SYS_API_NOT_FOUNDED::API不存在");
            return;
        }
        out.put("data", new JSONObject().put("success", true).put("data", result));
        ret(ex, out, "SUCCESS::调用成功");
    }

    /** One page of the account's parcels, grouped by station. */
    private static JSONArray stations(Account a, int page, int size) throws Exception {
        Map<String, JSONArray> byStation = new java.util.LinkedHashMap<>();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(a.parcels.size(), page * size); i++) {
            JSONObject p = new JSONObject(a.parcels.get(i).toString());
            byStation.computeIfAbsent((String) p.remove("station"), k -> new JSONArray()).put(p);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byStation.entrySet())
            list.put(new JSONObject().put("stationMessageDTO", new JSONObject().put("stationName", e.getKey()))
                    .put("groupList", new JSONArray().put(new JSONObject().put("certainPickupWaybillList", e.getValue()))));
        return list;
    }

    private static void ret(HttpExchange ex, JSONObject out, String ret) throws Exception {
        if (!out.has("data")) out.put("data", new JSONObject());
        StubServer.json(ex, out.put("ret", new JSONArray().put(ret)));
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
