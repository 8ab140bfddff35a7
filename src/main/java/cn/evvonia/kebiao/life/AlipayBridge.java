/*
 * Calls the Alipay SDK's PayTask.payV2 through reflection, so the app still builds and runs
 * without the SDK. The blocking payment call runs on one background thread, and its outcome is
 * posted back to the main thread. Callers check available() before pay(). close() stops the worker
 * once queued payments finish, and any pay() after that is rejected by the executor.
 */
package cn.evvonia.kebiao.life;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AlipayBridge {

    interface Callback {
        void returned(String status, String message);
    }

    static boolean available(Activity activity) {
        try {
            // Passing initialize=false means the probe never runs the SDK's static initializers;
            // only a missing class counts as unavailable.
            Class.forName("com.alipay.sdk.app.PayTask", false, activity.getClassLoader());
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    /**
     * A single thread runs queued payments one at a time, in call order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    void pay(Activity activity, String orderInfo, Callback callback) {
        // Bad input gets an immediate reply on the caller's own thread, not the main thread, with
        // an empty status. Bad input means null, blank, or longer than 131072 chars.
        if (orderInfo == null || orderInfo.trim().isEmpty() || orderInfo.length() > 128 * 1024) {
            callback.returned("", "支付参数暂不兼容，请先核对订单。");
            return;
        }
        worker.execute(() -> {
            String status = "";
            String message = "暂时无法调用支付宝，请先核对已有订单。";
            try {
                Class<?> taskClass = Class.forName("com.alipay.sdk.app.PayTask");
                Object task = taskClass.getConstructor(Activity.class).newInstance(activity);
                // This call blocks the worker thread until the SDK returns.
                Object result = taskClass.getMethod("payV2", String.class, boolean.class)
                        .invoke(task, orderInfo, true);
                // A Map result clears the message, so the callback receives (resultStatus, null);
                // a missing key gives status "".
                if (result instanceof Map) {
                    Object value = ((Map<?, ?>) result).get("resultStatus");
                    status = value == null ? "" : value.toString();
                    message = null;
                } else {
                    message = "未收到支付宝返回结果，请先核对订单。";
                }
            } catch (Exception ignored) {
                // 反射调用失败时保留默认提示。
            }
            String finalStatus = status;
            String finalMessage = message;
            // Queued payments always report on the main looper.
            main.post(() -> callback.returned(finalStatus, finalMessage));
        });
    }

    void close() {
        worker.shutdown();
    }
}
