/*
 * Stand-in for the campus card web service (card.ntu.edu.cn): holds cards (openid, name, card
 * number, status, balance in cents) and merchant payment codes with their amounts in memory.
 * openHomePage answers the binding page for an openid with no card, or the card's home page with a
 * new JSESSIONID bound to that card; queryUserMessage answers the profile and balance of the card
 * behind a live session; scanningConsume takes a code's amount from that card's balance.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CardService implements HttpHandler {
    /** One card; balance is in cents and changes only under the card's lock. */
    static final class Card {
        final String openid, name, cardNo, status; long cents;
        Card(String openid, String name, String cardNo, String status, long cents) { this.openid = openid; this.name = name; this.cardNo = cardNo; this.status = status; this.cents = cents; }
    }
    private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> CODES = new ConcurrentHashMap<>();
    /** JSESSIONID value -> openid of the card it was opened for. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    // A demo card and merchant code for a person running the app.
    static { addCard("demo-openid", "演示用户", "20240001", "正常", 10000); addCode("https://card.ntu.edu.cn/pay/canteen-1", 1250); }

    /** Registers a card (balance in cents), replacing any card with the same openid. */
    public static void addCard(String openid, String name, String cardNo, String status, long cents) { CARDS.put(openid, new Card(openid, name, cardNo, status, cents)); }
    /** Registers a merchant payment code that charges the given cents each time it is paid. */
    public static void addCode(String code, long cents) { CODES.put(code, cents); }

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = StubServer.form(exchange);
            if (path.equals("/home/openHomePage")) { openHome(exchange, form.getOrDefault("openid", "")); return; }
            if (!path.equals("/home/queryUserMessage") && !path.equals("/scan/scanningConsume")) { StubServer.send(exchange, 404, "text/plain", "not found"); return; }
            String session = SESSIONS.get(StubServer.cookies(exchange).getOrDefault("JSESSIONID", ""));
            Card card = session == null ? null : CARDS.get(session);
            if (card == null || !card.openid.equals(form.getOrDefault("openid", ""))) { fail(exchange, "认证错误，请重新进入校园卡页面"); return; }
            if (path.equals("/home/queryUserMessage")) { StubServer.json(exchange, new JSONObject().put("success", true).put("data", profile(card))); return; }
            Long amount = CODES.get(form.getOrDefault("qrcode", ""));
            if (amount == null) { fail(exchange, "无效的付款码"); return; }
            synchronized (card) {
                if (card.cents < amount) { fail(exchange, "余额不足，当前余额 " + yuan(card.cents) + " 元"); return; }
                card.cents -= amount;
            }
            StubServer.json(exchange, new JSONObject().put("success", true).put("message", "支付成功，扣款 " + yuan(amount) + " 元"));
        } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private static void openHome(HttpExchange exchange, String openid) throws Exception {
        Card card = CARDS.get(openid);
        if (card == null) { StubServer.send(exchange, 200, "text/html", "<html><head><title>校园卡绑定</title></head><body><form>学号 <input name=\"sno\"> 密码 <input name=\"pwd\" type=\"password\"></form></body></html>"); return; }
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        SESSIONS.put(id, openid);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        StubServer.send(exchange, 200, "text/html", "<html><head><title>校园卡</title></head><body>" + card.name + " " + card.cardNo + "</body></html>");
    }

    private static JSONObject profile(Card card) throws Exception {
        synchronized (card) { return new JSONObject().put("name", card.name).put("cardNo", card.cardNo).put("accStatus", card.status).put("balance", yuan(card.cents)); }
    }

    private static String yuan(long cents) { return String.format("%d.%02d", cents / 100, cents % 100); }

    private static void fail(HttpExchange exchange, String message) throws Exception {
        StubServer.json(exchange, new JSONObject().put("success", false).put("message", message));
    }
}
