/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt): AlipayBridge calls it by
 * reflection, and it always answers unpaid, as a cashier closed without paying.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "未完成付款");
        result.put("result", "");
        return result;
    }
}
