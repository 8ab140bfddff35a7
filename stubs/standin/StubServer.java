/*
 * Stand-in for the remote hosts the app talks to: one HTTPS server on 127.0.0.1:443 (stubs/hosts
 * points the host names here) that hands each request to a service by its Host header. The key
 * comes from the keystore that the build makes with keytool. Started once per JVM by HostApp.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Map<String, HttpHandler> SERVICES = new ConcurrentHashMap<>();
    private static final Map<HttpExchange, String> BODIES = Collections.synchronizedMap(new WeakHashMap<>());

    private StubServer() {}

    static synchronized void startOnce() {
        if (System.getProperty("stubs.started") != null) return;
        SERVICES.put("localhost", new LaundryService());
        SERVICES.put("card.ntu.edu.cn", new CardService());
        SERVICES.put("pay.ntu.edu.cn", new PowerService());
        HttpHandler taobao = new TaobaoService();
        for (String host : new String[]{"login.m.taobao.com", "login.taobao.com", "passport.taobao.com",
                "www.taobao.com", "h5api.m.taobao.com", "market.m.taobao.com", "h5.m.taobao.com"})
            SERVICES.put(host, taobao);
        try {
            char[] password = System.getProperty("stubs.password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            server.start();
            System.setProperty("stubs.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start: " + e, e);
        }
    }

    private static void dispatch(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            HttpHandler service = SERVICES.get(host);
            if (service == null) send(exchange, 404, "text/plain", "no service for " + host);
            else service.handle(exchange);
        } catch (Throwable t) {
            // Any exception or error thrown by a service becomes a 500 reply whose body is the
            // exception's text, where the JDK server, left to itself, would only log it and close
            // the connection.
            try { send(exchange, 500, "text/plain", String.valueOf(t)); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    /** The query parameters and, for a form POST, the body's fields (the body wins). */
    public static Map<String, String> form(HttpExchange exchange) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), values);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) decode(body(exchange), values);
        return values;
    }

    /** The request body, read once per exchange (the JDK server's exchange attributes are shared). */
    public static String body(HttpExchange exchange) {
        return BODIES.computeIfAbsent(exchange, e -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { e.getRequestBody().transferTo(out); } catch (java.io.IOException ignored) {}
            return out.toString(StandardCharsets.UTF_8);
        });
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The request's cookies by name; a later one of the same name wins. */
    public static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new LinkedHashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return cookies;
        for (String header : headers)
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        return cookies;
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void json(HttpExchange exchange, Object json) throws Exception {
        send(exchange, 200, "application/json", json.toString());
    }
}
