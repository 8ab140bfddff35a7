/*
 * Sends the laundry service's requests: a form-encoded POST to the base address (the api_base_url
 * string resource) plus the path, run on one worker thread, with the stored token and any extra
 * headers as request headers. Replies use the envelope {"code":0,"msg":"...","data":...}; code 0
 * hands the whole JSON to the callback, any other code the server's message. HTTP failures and
 * HTML pages become ApiErrors.http reports. Every callback runs once, on the main thread.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    interface Callback { void done(JSONObject json, String error); }

    private final String base;
    private final SessionStore session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "api-client"); thread.setDaemon(true); return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Server clock minus device clock, taken from the Date header of the latest reply. */
    private volatile long skew;

    /** Throws IllegalStateException when the base address is blank, or the resource is missing. */
    ApiClient(Context context, SessionStore session) {
        String url = context.getString(R.string.api_base_url).trim();
        if (url.isEmpty()) throw new IllegalStateException("api_base_url is blank");
        base = url.endsWith("/") ? url : url + "/";
        this.session = session;
    }

    static LinkedHashMap<String, String> form(String... keysAndValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    void post(String path, Map<String, String> params, Callback callback) { post(path, params, new LinkedHashMap<>(), callback); }

    /** The maps are copied here, so callers may change them while the request waits in the queue. */
    void post(String path, Map<String, String> params, Map<String, String> headers, Callback callback) {
        Map<String, String> body = new LinkedHashMap<>(params), extra = new LinkedHashMap<>(headers);
        String token = session.token();
        worker.execute(() -> {
            JSONObject json = null;
            String error;
            try {
                json = send(path, body, extra, token);
                error = json.optInt("code", -1) == 0 ? null : failure(json);
            } catch (HttpFailure failure) {
                error = failure.getMessage();
            } catch (IOException | RuntimeException e) {
                error = "无法连接服务，请检查网络后重试。";
            }
            JSONObject result = error == null ? json : null;
            String message = error;
            main.post(() -> callback.done(result, message));
        });
    }

    /** The server's message, redacted; a failure without one still gives non-empty text. */
    private static String failure(JSONObject json) {
        String message = ApiErrors.safeMessage(json.isNull("msg") ? "" : json.optString("msg", ""));
        return message.isEmpty() ? "服务未完成请求（" + json.optString("code", "无状态") + "）。" : message;
    }

    /** A reply that is not a 2xx JSON object, already turned into the ApiErrors.http report. */
    private static final class HttpFailure extends Exception {
        HttpFailure(String report) { super(report); }
    }

    private JSONObject send(String path, Map<String, String> params, Map<String, String> headers, String token)
            throws IOException, HttpFailure {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("token", token);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            try (OutputStream out = connection.getOutputStream()) { out.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            long date = connection.getHeaderFieldDate("Date", 0L);
            if (date > 0L) skew = date - System.currentTimeMillis();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            String type = connection.getContentType();
            boolean html = (type != null && type.toLowerCase().contains("html")) || text.trim().startsWith("<");
            JSONObject json = null;
            if (!html) try { json = new JSONObject(text); } catch (JSONException ignored) {}
            if (status < 200 || status >= 300 || json == null) {
                String message = json == null ? text : json.isNull("msg") ? "" : json.optString("msg", "");
                throw new HttpFailure(ApiErrors.http(status, path, html, message,
                        connection.getHeaderField("Server"), connection.getHeaderField("Allow")));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** The device clock moved by the latest reply's Date header (whole seconds, as HTTP sends it). */
    long nowMillis() { return System.currentTimeMillis() + skew; }

    /** Stops the worker; requests still queued are dropped, so their callbacks never run. */
    void close() { worker.shutdownNow(); }
}
