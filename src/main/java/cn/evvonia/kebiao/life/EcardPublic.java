/*
 * Offers other screens a small surface over the e-card feature: a bound check, a JSON snapshot of
 * the cached balance from EcardStore, and intents that open EcardActivity. Nothing here touches
 * the network, and failures are turned into "not bound" or ok=false.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class EcardPublic {
    private EcardPublic() {}

    public static boolean bound(Context context) {
        // Any failure, including a keystore error while decrypting the openid, reports not bound.
        try { return new EcardStore(context).bound(); } catch (Throwable throwable) { return false; }
    }

    /**
     * Example outputs: bound with a cached balance gives ok=true plus value, at, name and cardNo.
     * Bound with no balance yet gives {"ok":false,"bound":true,"at":0}. Not bound gives just
     * ok=false. "at" is the epoch milliseconds of the last saved balance.
     */
    public static String infoJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            EcardStore store = new EcardStore(context);
            double value = store.balance();
            boolean ok = store.bound() && !Double.isNaN(value);
            json.put("ok", ok);
            if (ok) {
                json.put("value", value);
                json.put("at", store.balanceAt());
                json.put("name", store.name());
                json.put("cardNo", store.cardNo());
            } else if (store.bound()) {
                json.put("bound", true);
                json.put("at", store.balanceAt());
            }
        } catch (Exception ignored) {
            try { json.put("ok", false); } catch (Exception ignored2) {}
        }
        return json.toString();
    }

    /**
     * Opens the e-card screen with no extras.
     */
    public static Intent intent(Context context) { return new Intent(context, EcardActivity.class); }

    // 直达“扫码校园卡”
    public static Intent intentScan(Context context) {
        Intent intent = new Intent(context, EcardActivity.class);
        intent.putExtra("scanNow", true);
        return intent;
    }
}
