/*
 * Tests LaundryApi.remaining against LaundryService, and holds helpers that the other test classes
 * reuse. call posts through ApiClient and returns the JSON reply, order creates a washer trade,
 * and runningOrder pays and syncs one. Without a token saved in SessionStore, remaining reports
 * NO_LOGIN. Once logged in, it reports the running order's device and the minutes it has left.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LaundryService;

@RunWith(RobolectricTestRunner.class)
public class LaundryApiTest {
    static final String WASH = "[{\"goodsId\":\"G1001\",\"skuId\":\"S1001\",\"amount\":\"1\",\"soldType\":\"1\",\"num\":\"1\",\"price\":\"\"}]";

    /** Posts through the client and waits for its callback; fails on an error reply. */
    static JSONObject call(ApiClient api, String path, Map<String, String> params, Map<String, String> headers) {
        // The callback writes into an array because a lambda cannot assign locals. out[1] becomes
        // "" on success or the error otherwise, so it stays null only until the callback has run.
        Object[] out = new Object[2];
        api.post(path, params, headers, (json, error) -> { out[0] = json; out[1] = error == null ? "" : error; });
        Ui.until(() -> out[1] != null);
        // The path serves as the failure message, naming which call came back with an error.
        assertEquals(path, "", out[1]);
        return (JSONObject) out[0];
    }

    /** Creates a washer order (40 minutes) and returns its trade number. */
    static String order(ApiClient api) throws Exception {
        return call(api, "trade/create", ApiClient.form("items", WASH, "promotions", "[]"), ApiClient.form("imei",
                "860100000000001", "categoryCode", "00", "lat", "31.98", "lng", "120.89")).getJSONObject("data").getString("tradeNo");
    }

    /** A paid and synced order: its machine is running. */
    static void runningOrder(ApiClient api) throws Exception {
        String trade = order(api);
        LaundryService.markPaid(trade);
        call(api, "order/sync", ApiClient.form("orderNo", trade, "payType", "13"), ApiClient.form());
    }

    private static JSONObject remaining(Context context) throws Exception {
        // remaining runs on its own thread, and get() is called only after isDone, so the calling
        // thread never blocks inside get().
        FutureTask<JSONObject> task = new FutureTask<>(() -> LaundryApi.remaining(context));
        new Thread(task).start();
        Ui.until(task::isDone);
        return task.get();
    }

    @Test public void remainingReportsTheRunningOrderAndNeedsALogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject none = remaining(app);
        assertFalse(none.getBoolean("ok"));
        assertEquals("NO_LOGIN", none.getString("error"));

        SessionStore store = new SessionStore(app);
        ApiClient api = new ApiClient(app, store);
        String phone = "13900000201";
        call(api, "common/sms/sendCode", ApiClient.form("phone", phone, "template", "reg"), ApiClient.form());
        JSONObject login = call(api, "user/reg", ApiClient.form("channel", "android_app", "phone", phone,
                "verify", LaundryService.smsCode(phone)), ApiClient.form());
        store.save(login.getJSONObject("data").getString("token"));
        // Only the next order/list request is refused, so this one call must report
        // ORDER_LIST_FAILED instead of an order.
        LaundryService.refuseNext("order/list");
        assertEquals("ORDER_LIST_FAILED", remaining(app).getString("error"));
        runningOrder(api);
        order(api); // newer, unpaid: no completion time, so it is passed over
        JSONObject left = remaining(app);
        assertTrue(left.toString(), left.getBoolean("ok"));
        assertEquals("7号楼 洗衣机 A", left.getString("name"));
        long minutes = left.getLong("left");
        // The order runs 40 minutes. If a minute passes between creating it and asking, the value
        // read can be 39.
        assertTrue("left " + minutes, minutes == 40 || minutes == 39);
        // nowMillis must agree with the device clock to within 2 s.
        assertTrue(Math.abs(api.nowMillis() - System.currentTimeMillis()) < 2_000);
        api.close();
    }
}
