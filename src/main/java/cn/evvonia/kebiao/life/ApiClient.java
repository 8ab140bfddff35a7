/* Skeleton: filled in by its issue. */
package cn.evvonia.kebiao.life;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class ApiClient {
    interface Callback { void done(JSONObject json, String error); }

    ApiClient(Context context, SessionStore session) {}

    static LinkedHashMap<String, String> form(String... keysAndValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    void post(String path, Map<String, String> params, Callback callback) { post(path, params, new LinkedHashMap<>(), callback); }
    void post(String path, Map<String, String> params, Map<String, String> headers, Callback callback) {}
    long nowMillis() { return System.currentTimeMillis(); }
    void close() {}
}
