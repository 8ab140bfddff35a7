/*
 * Stand-in for the laundry service (it commands washers, dryers, showers and water taps): answers
 * the app's form POSTs from a small in-memory catalogue and the state it builds, SMS codes (printed,
 * checked at user/reg), tokens, trades and orders, pay status, device start and unlock records.
 * Replies use the envelope {"code":0,"msg":"...","data":...}; failures carry code 1 (401 without
 * a valid token). Test code may mark a trade paid and make the next request to a path answer 405.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle. It strips leading slashes from the path, serves a pending 405
 * refusal, maps the token header to a phone, and asks answer for the body under the class lock
 * before wrapping the result in the envelope. markPaid takes the same lock, so the shared trade
 * list and its orders change only under it. SEQ numbers trades, orders and unlock codes alike. A
 * trade from trade/create becomes paid only through markPaid, and then becomes started through
 * order/sync.
 */
public final class LaundryService implements HttpHandler {
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    /** Devices with their SKUs; a dryer SKU's perPrice goes out as the extAttr JSON string. */
    private static final JSONArray DEVICES = parse("["
            + "{goodsId:'G1001',imei:'860100000000001',categoryCode:'00',name:'7号楼 洗衣机 A',orgId:'ORG7',shopName:'7号楼洗衣房',positionName:'7号楼一层',"
            + " skus:[{skuId:'S1001',name:'标准洗',price:'4.00',feature:'约40分钟',minutes:40},{skuId:'S1002',name:'快速洗',price:'3.00',feature:'约25分钟',minutes:25},"
            + "  {skuId:'S1003',name:'大件洗',price:'6.00',minutes:60,scanAvailable:false}]},"
            + "{goodsId:'G1002',imei:'860100000000002',categoryCode:'02',name:'7号楼 烘干机 B',orgId:'ORG7',shopName:'7号楼洗衣房',positionName:'7号楼一层',"
            + " skus:[{skuId:'S2001',name:'烘干',unit:'分钟',perPrice:[{time:30,price:'3.00',status:true,ad:false,desc:'轻薄衣物'},"
            + "  {time:60,price:'5.50',status:true,ad:false,desc:'厚衣物'},{time:90,price:'7.00',status:false,ad:false,desc:''}]}]},"
            + "{goodsId:'G1004',imei:'860100000000004',categoryCode:'04',name:'7号楼 饮水机',orgId:'ORG7',shopName:'7号楼',positionName:'7号楼二层',skus:[{skuId:'S4001',name:'饮水'}]},"
            + "{goodsId:'G1008',imei:'860100000000008',categoryCode:'08',name:'7号楼 淋浴 3',orgId:'ORG7',shopName:'7号楼浴室',positionName:'7号楼浴室',skus:[{skuId:'S8001',name:'洗澡'}]}]");
    private static final Map<String, String> CODES = new ConcurrentHashMap<>(), TOKENS = new ConcurrentHashMap<>();
    /** Unlock numbers handed out with shower and water details, mapped to their device's imei. */
    private static final Map<String, String> UNLOCKS = new ConcurrentHashMap<>();
    private static final Set<String> REFUSE = ConcurrentHashMap.newKeySet();
    private static final List<Trade> TRADES = new ArrayList<>();
    private static final AtomicInteger SEQ = new AtomicInteger(100000);

    private static final class Trade {
        final String owner, tradeNo;
        final JSONObject order = new JSONObject();
        int minutes;
        boolean paid, started;
        Trade(String owner, String tradeNo) { this.owner = owner; this.tradeNo = tradeNo; }
    }

    private static final class Fail {
        final int code; final String msg;
        Fail(int code, String msg) { this.code = code; this.msg = msg; }
    }

    /** The code last "sent" to the phone, or null. */
    public static String smsCode(String phone) { return CODES.get(phone); }

    /** Marks the trade paid, as the payment provider's notice would. */
    public static synchronized void markPaid(String tradeNo) {
        Trade trade = trade(tradeNo, null);
        if (trade == null) throw new IllegalArgumentException("no trade " + tradeNo);
        trade.paid = true;
        put(trade.order, "payTime", now(), "orderStatusName", "待启动");
    }

    /** The next request to this path answers 405 with an HTML page and an Allow header. */
    public static void refuseNext(String path) { REFUSE.add(path); }

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            exchange.getResponseHeaders().set("Server", "laundry-standin");
            if (REFUSE.remove(path)) {
                exchange.getResponseHeaders().set("Allow", "GET");
                StubServer.send(exchange, 405, "text/html", "<html><body><h1>405 Method Not Allowed</h1></body></html>");
                return;
            }
            Map<String, String> form = StubServer.form(exchange);
            String token = exchange.getRequestHeaders().getFirst("token");
            String user = token == null ? null : TOKENS.get(token);
            Object data;
            synchronized (LaundryService.class) {
                if (user == null && !path.equals("common/sms/sendCode") && !path.equals("user/reg"))
                    data = new Fail(401, "登录已失效，请重新登录");
                else data = answer(path, form, exchange.getRequestHeaders(), user);
            }
            JSONObject reply = new JSONObject();
            if (data instanceof Fail) put(reply, "code", ((Fail) data).code, "msg", ((Fail) data).msg);
            else put(reply, "code", 0, "msg", "成功", "data", data == null ? JSONObject.NULL : data);
            StubServer.json(exchange, reply);
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    private static Object answer(String path, Map<String, String> f, Headers h, String user) throws Exception {
        switch (path) {
            case "common/sms/sendCode": {
                String phone = f.getOrDefault("phone", "");
                if (!phone.matches("1[0-9]{10}")) return new Fail(1, "手机号格式不正确");
                // The six-digit code comes from Math.random and no message goes out; smsCode lets
                // test code read the code that user/reg will expect.
                String code = String.format("%06d", (int) (Math.random() * 1_000_000));
                CODES.put(phone, code);
                System.out.println("[laundry stand-in] SMS to " + phone + ": 验证码 " + code);
                return null;
            }
            case "user/reg": {
                String phone = f.getOrDefault("phone", ""), code = CODES.get(phone);
                if (code == null || !code.equals(f.get("verify"))) return new Fail(1, "验证码错误或已过期");
                CODES.remove(phone);
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, phone);
                return put(new JSONObject(), "token", token, "phone", phone);
            }
            case "goods/scan/v2": {
                String imei = f.get("imei");
                if (f.containsKey("qrCode")) {
                    Matcher m = Pattern.compile("^https?://[^/]+/d/([0-9]{6,20})/?$").matcher(f.get("qrCode"));
                    imei = m.find() ? m.group(1) : null;
                }
                JSONObject device = device("imei", imei);
                if (device == null) return new Fail(1, "未找到该设备");
                return put(new JSONObject(), "id", device.get("goodsId"), "categoryCode", device.get("categoryCode"),
                        "name", device.get("name"), "jumpToAlipayFlag", false);
            }
            case "goods/normal/details": {
                JSONObject device = device("goodsId", f.get("goodsId"));
                if (device == null) return new Fail(1, "未找到该设备");
                JSONObject out = new JSONObject(device.toString());
                JSONArray skus = (JSONArray) out.remove("skus");
                String category = device.getString("categoryCode");
                if (category.equals("04") || category.equals("08")) {
                    String unlock = "B" + SEQ.incrementAndGet();
                    UNLOCKS.put(unlock, device.getString("imei"));
                    put(out, "skuId", skus.getJSONObject(0).get("skuId"), "iotBOrderNo", unlock);
                }
                return put(out, "id", device.get("goodsId"));
            }
            case "goods/normal/skus": {
                JSONObject device = device("goodsId", f.get("goodsId"));
                if (device == null) return new Fail(1, "未找到该设备");
                JSONArray skus = new JSONArray(device.getJSONArray("skus").toString());
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject sku = skus.getJSONObject(i);
                    Object options = sku.remove("perPrice");
                    if (options != null) sku.put("extAttr", put(new JSONObject(), "perPrice", options).toString());
                }
                return skus;
            }
            case "trade/preview/v4": {
                Object priced = price(f.get("items"));
                return priced instanceof Fail ? priced : put(new JSONObject(), "realPrice", ((Object[]) priced)[0], "tradeType", 1);
            }
            case "payChannelRoute/prePay": {
                JSONObject device = device("goodsId", f.get("goodsId"));
                if (device == null || !device.getString("orgId").equals(f.get("shopId"))) return new Fail(1, "机构信息不匹配");
                return new JSONArray().put(put(new JSONObject(), "method", 13, "name", "支付宝", "canChecked", true,
                                "thirdChannel", "AliPay", "thirdMethod", 0, "defaultFlag", true, "confirmSelectedStatus", false))
                        .put(put(new JSONObject(), "method", 6, "name", "余额", "canChecked", false, "defaultFlag", false));
            }
            case "trade/create": {
                if (h.getFirst("lat") == null || h.getFirst("lng") == null) return new Fail(1, "需要位置信息");
                Object priced = price(f.get("items"));
                if (priced instanceof Fail) return priced;
                Object[] p = (Object[]) priced;
                JSONObject device = (JSONObject) p[1], sku = (JSONObject) p[2];
                if (!device.getString("imei").equals(h.getFirst("imei"))) return new Fail(1, "设备与订单不符");
                int n = SEQ.incrementAndGet();
                Trade trade = new Trade(user, "TR" + n);
                trade.minutes = (Integer) p[3];
                put(trade.order, "id", "O" + n, "orderNo", "D" + n, "tradeNo", trade.tradeNo, "machineName", device.get("name"),
                        "imei", device.get("imei"), "shopName", device.get("shopName"), "machineFunctionName", sku.get("name"),
                        "payPrice", p[0], "payTypeName", "支付宝", "createTime", now(), "orderStatusName", "待支付", "orderType", 1);
                TRADES.add(trade);
                return put(new JSONObject(), "tradeNo", trade.tradeNo, "orderId", "O" + n);
            }
            case "pay/unify/prePay": {
                Trade trade = trade(f.get("orderNo"), user);
                if (trade == null || !"13".equals(f.get("payType"))) return new Fail(1, "订单不存在或不支持该支付方式");
                return put(new JSONObject(), "prepayParam", "out_trade_no=" + trade.tradeNo + "&total_amount=" + trade.order.get("payPrice"));
            }
            case "order/pay_status": {
                Trade trade = trade(f.get("orderNo"), user);
                // No payment provider is asked; this turns true only after markPaid, or at once
                // for unlock records.
                return trade == null ? new Fail(1, "订单不存在") : (Object) trade.paid;
            }
            case "order/sync": {
                Trade trade = trade(f.get("orderNo"), user);
                if (trade == null) return new Fail(1, "订单不存在");
                if (!trade.paid) return put(new JSONObject(), "msg", "订单尚未支付");
                if (!trade.started) {
                    trade.started = true;
                    LocalDateTime now = LocalDateTime.now(ZONE);
                    put(trade.order, "beginTime", now.format(TIME), "completeTime", now.plusMinutes(trade.minutes).format(TIME),
                            "orderStatusName", "运行中");
                }
                return put(new JSONObject(), "msg", "设备已启动");
            }
            case "order/detail": {
                for (Trade trade : TRADES)
                    if (trade.owner.equals(user) && trade.order.getString("id").equals(f.get("orderId"))) return view(trade);
                return new Fail(1, "订单不存在");
            }
            case "machine/device_is_start": {
                for (Trade trade : TRADES)
                    if (trade.owner.equals(user) && trade.order.getString("orderNo").equals(f.get("orderNo"))) return trade.started;
                return new Fail(1, "订单不存在");
            }
            case "goods/shower/unlock": case "goods/water/unlock": {
                String imei = h.getFirst("imei");
                JSONObject device = device("imei", imei);
                if (device == null || h.getFirst("lat") == null) return new Fail(1, "需要设备与位置信息");
                if (!imei.equals(UNLOCKS.get(f.getOrDefault("iotBOrderNo", "")))
                        || !device.getJSONArray("skus").getJSONObject(0).getString("skuId").equals(f.get("skuId"))
                        || !path.equals(device.getString("categoryCode").equals("08") ? "goods/shower/unlock" : "goods/water/unlock"))
                    return new Fail(1, "解锁信息不匹配，请重新扫码");
                UNLOCKS.remove(f.get("iotBOrderNo"));
                int n = SEQ.incrementAndGet();
                Trade trade = new Trade(user, "TR" + n);
                trade.paid = trade.started = true;
                put(trade.order, "id", "O" + n, "orderNo", "D" + n, "machineName", device.get("name"), "imei", imei,
                        "shopName", device.get("shopName"), "createTime", now(), "beginTime", now(), "orderStatusName", "使用中", "orderType", 3);
                TRADES.add(trade);
                return put(new JSONObject(), "orderId", "O" + n);
            }
            case "order/list": {
                int page = Math.max(1, Integer.parseInt(f.getOrDefault("page", "1")));
                int size = Math.max(1, Integer.parseInt(f.getOrDefault("pageSize", "20")));
                List<JSONObject> mine = new ArrayList<>();
                for (int i = TRADES.size() - 1; i >= 0; i--) if (TRADES.get(i).owner.equals(user)) mine.add(view(TRADES.get(i)));
                JSONArray items = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) items.put(mine.get(i));
                return put(new JSONObject(), "items", items, "total", mine.size(), "page", page);
            }
            default:
                return new Fail(404, "接口不存在");
        }
    }

    /**
     * Prices the order lines: {total, device, sku of the first line, minutes of the first line}. A
     * dryer line's amount is a perPrice time; other lines cost the SKU price times num.
     */
    private static Object price(String items) throws Exception {
        JSONArray lines = new JSONArray(items == null ? "[]" : items);
        if (lines.length() == 0) return new Fail(1, "请选择服务");
        Object[] out = {null, null, null, 0};
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), device = device("goodsId", line.optString("goodsId")), sku = null;
            JSONArray skus = device == null ? new JSONArray() : device.getJSONArray("skus");
            for (int k = 0; k < skus.length(); k++)
                if (skus.getJSONObject(k).getString("skuId").equals(line.optString("skuId"))) sku = skus.getJSONObject(k);
            if (sku == null || !sku.optBoolean("scanAvailable", true)) return new Fail(1, "服务不存在或不可用");
            int minutes = sku.optInt("minutes", 0);
            BigDecimal cost = null;
            JSONArray options = sku.optJSONArray("perPrice");
            if (options == null && sku.has("price")) cost = new BigDecimal(sku.getString("price")).multiply(new BigDecimal(line.optString("num", "1")));
            for (int k = 0; options != null && k < options.length(); k++) {
                JSONObject option = options.getJSONObject(k);
                if (option.optBoolean("status") && option.optString("time").equals(line.optString("amount"))) {
                    cost = new BigDecimal(option.getString("price"));
                    minutes = option.getInt("time");
                }
            }
            if (cost == null) return new Fail(1, "所选时长不可用");
            total = total.add(cost);
            if (i == 0) { out[1] = device; out[2] = sku; out[3] = minutes; }
        }
        out[0] = total.setScale(2).toPlainString();
        return out;
    }

    /** The order as the app sees it; a started order past its completeTime gets its finishTime. */
    private static JSONObject view(Trade trade) throws Exception {
        String complete = trade.order.optString("completeTime", "");
        if (!complete.isEmpty() && !trade.order.has("finishTime")
                && !LocalDateTime.parse(complete, TIME).isAfter(LocalDateTime.now(ZONE)))
            put(trade.order, "finishTime", complete, "orderStatusName", "已完成");
        return new JSONObject(trade.order.toString());
    }

    /** The trade by its number; with an owner given, only that user's trade. */
    private static Trade trade(String tradeNo, String owner) {
        for (Trade trade : TRADES)
            if (trade.tradeNo.equals(tradeNo) && (owner == null || trade.owner.equals(owner))) return trade;
        return null;
    }

    private static JSONObject device(String key, String value) throws Exception {
        for (int i = 0; i < DEVICES.length(); i++)
            if (DEVICES.getJSONObject(i).getString(key).equals(value)) return DEVICES.getJSONObject(i);
        return null;
    }

    private static JSONArray parse(String json) {
        try { return new JSONArray(json); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String now() { return LocalDateTime.now(ZONE).format(TIME); }

    private static JSONObject put(JSONObject object, Object... keysAndValues) {
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) { throw new IllegalStateException(e); }
        return object;
    }
}
