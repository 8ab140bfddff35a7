/*
 * Works out how many minutes remain on the user's current laundry order by making blocking calls
 * through ApiClient. remaining first checks for a login token, then lists up to five recent
 * orders. For each of the first three it fetches the detail when an id exists, skips finished
 * orders, and reports the first one with a parseable completeTime. Each call can block the calling
 * thread for up to 12 seconds, and one remaining() run can make up to four calls.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LaundryApi {
    private LaundryApi() {}

    /**
     * Turns the callback-based post into a blocking call: one-element arrays hold the callback's
     * outputs and the latch releases the waiting thread. A timeout or interrupt gives null, and
     * the interrupt flag is restored.
     */
    private static JSONObject callSync(ApiClient client, String path, Map<String, String> payload) {
        CountDownLatch latch = new CountDownLatch(1);
        final JSONObject[] result = new JSONObject[1];
        final String[] error = new String[1];
        client.post(path, payload, (json, message) -> {
            result[0] = json;
            error[0] = message;
            latch.countDown();
        });
        try {
            if (!latch.await(12, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return null;
        }
        // Returns the JSON when there is one, or when no error text came back; null JSON with an
        // error returns null. Example: (null, "timeout") gives null, while (json, "warn") still
        // gives json.
        return result[0] != null || error[0] == null || error[0].isEmpty() ? result[0] : null;
    }

    /**
     * Accepts "data" as the array itself, or as an object holding "items", "records" or "list",
     * checked in that order.
     */
    private static JSONArray listOf(JSONObject response) {
        if (response == null) return null;
        Object data = response.opt("data");
        if (data instanceof JSONArray) return (JSONArray) data;
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            for (String key : new String[]{"items", "records", "list"}) {
                JSONArray array = object.optJSONArray(key);
                if (array != null) return array;
            }
        }
        return null;
    }

    public static JSONObject remaining(Context context) {
        JSONObject result = new JSONObject();
        ApiClient client = null;
        try {
            SessionStore store = new SessionStore(context);
            if (store.token() == null || store.token().isEmpty()) {
                result.put("ok", false); result.put("error", "NO_LOGIN");
                return result;
            }
            client = new ApiClient(context, store);
            JSONObject list = callSync(client, "order/list", ApiClient.form(
                    "page", "1", "pageSize", "5", "displayTag", "0"));
            // A failed list call is an error; an empty list reports ok=true with 0 minutes left.
            if (list == null) {
                result.put("ok", false); result.put("error", "ORDER_LIST_FAILED");
                return result;
            }
            JSONArray orders = listOf(list);
            if (orders == null || orders.length() == 0) {
                result.put("ok", true); result.put("left", 0); result.put("name", "");
                return result;
            }

            long now = client.nowMillis();
            // Only the first three of the up to five listed orders are examined.
            for (int index = 0; index < Math.min(3, orders.length()); index++) {
                JSONObject order = orders.optJSONObject(index);
                if (order == null) continue;
                String id = order.optString("id", order.optString("orderId", ""));
                if (!id.isEmpty()) {
                    JSONObject detail = callSync(client, "order/detail", ApiClient.form("orderId", id));
                    JSONObject data = detail == null ? null : detail.optJSONObject("data");
                    // The detail payload replaces the summary when available; otherwise the
                    // summary's own fields are used.
                    if (data != null) order = data;
                }
                String finish = order.optString("finishTime", "");
                String complete = order.optString("completeTime", "");
                if (LaundryTiming.finished(finish, now)) continue;
                long completeAt = LaundryTiming.parse(complete);
                // An order without a parseable completion time is skipped rather than shown as 0.
                if (completeAt < 0) continue;
                long leftMs = LaundryTiming.remaining(completeAt, now);
                result.put("ok", true);
                // Rounds to the nearest minute: 90,000 ms is 1.5 and rounds to 2, while 29,000 ms
                // rounds to 0.
                result.put("left", Math.max(0L, Math.round(leftMs / 60000.0)));
                result.put("name", order.optString("machineName",
                        order.optString("goodsName", order.optString("name", ""))));
                return result;
            }
            // Every examined order was finished or had no usable completion time.
            result.put("ok", true); result.put("left", 0); result.put("name", "");
            return result;
        } catch (Throwable throwable) {
            try {
                result.put("ok", false);
                result.put("error", throwable.getMessage() == null
                        ? throwable.getClass().getSimpleName() : throwable.getMessage());
            } catch (Exception ignored) {}
            return result;
        } finally {
            // Closes the client on every path, including the early returns.
            if (client != null) try { client.close(); } catch (Throwable ignored) {}
        }
    }
}
