/*
 * The SMS login on login.m.taobao.com, one object per attempt: sendSms posts the phone, login
 * posts the code, and the answers' cookies collect in this attempt's own jar (the pending login
 * rides on it between the two steps). A login may end DONE (the jar holds the session),
 * NEED_SELECT (several accounts share the phone), RISK (detail is the security-check page) or
 * FAILED (detail is the message). After a check page, mergeWebviewCookie adds its cookies.
 */
package cn.evvonia.kebiao.life;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class TaobaoSmsLogin {
    enum Outcome { DONE, NEED_SELECT, RISK, FAILED }

    static final class Result {
        final Outcome outcome; final String detail; final TaobaoCookie cookie;
        Result(Outcome outcome, String detail, TaobaoCookie cookie) { this.outcome = outcome; this.detail = detail; this.cookie = cookie; }
    }

    private static final String BASE = "https://login.m.taobao.com/newlogin/sms/";
    private final TaobaoCookie jar = new TaobaoCookie();

    Result sendSms(String phone) {
        Result r = post("send.do", "phone=" + phone);
        return r != null ? r : new Result(Outcome.DONE, "", null);
    }

    Result login(String code) {
        Result r = post("login.do", "smsCode=" + code);
        if (r != null) return r;
        return jar.authenticated() ? new Result(Outcome.DONE, "", jar) : new Result(Outcome.FAILED, "登录没有返回会话，请重试。", null);
    }

    TaobaoCookie cookie() { return jar; }

    /** Adds the check page's cookies; true when the jar now holds a session the gateway accepts. */
    boolean mergeWebviewCookie(String header) {
        jar.merge(header);
        return TaobaoMtop.alive(jar);
    }

    /** Posts a form and keeps its cookies: null when the service answered ok, else the result to return. */
    private Result post(String path, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Cookie", jar.header());
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
            int code = c.getResponseCode();
            jar.absorb(c);
            if (code != 200) return new Result(Outcome.FAILED, "登录服务返回 " + code + "，稍后再试。", null);
            JSONObject j = new JSONObject(TaobaoMtop.read(c.getInputStream()));
            if (j.optBoolean("ok")) return null;
            String reason = j.optString("code");
            String message = j.optString("message", "登录失败");
            if ("RISK".equals(reason)) return new Result(Outcome.RISK, j.optString("url"), null);
            if ("NEED_SELECT".equals(reason)) return new Result(Outcome.NEED_SELECT, message, null);
            return new Result(Outcome.FAILED, message, null);
        } catch (Exception e) {
            return new Result(Outcome.FAILED, "网络请求失败（" + e.getClass().getSimpleName() + "），检查网络后重试。", null);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
