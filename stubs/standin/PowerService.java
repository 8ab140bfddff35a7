/*
 * Stand-in for the dormitory electricity service (pay.ntu.edu.cn): POST /querybuildingList,
 * /queryRoomList and /querySydl answer from an in-memory table of buildings, rooms and remaining
 * balances. A request without a session cookie (JSESSIONID, left by the web login) gets the HTML
 * login page instead, as the real service does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PowerService implements HttpHandler {
    private static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><title>统一身份认证</title></head>"
            + "<body><form method=\"post\" action=\"/login\">用户名 <input name=\"username\"> 密码 <input name=\"password\" type=\"password\"></form></body></html>";
    private final Map<String, String> buildings = new LinkedHashMap<>();
    /** Rooms by building id, each room id mapping to {name, balance}. */
    private final Map<String, Map<String, Object[]>> rooms = new LinkedHashMap<>();

    PowerService() {
        building("11", "东区1号楼", "101", 56.3, "102", 0.8);
        building("12", "东区2号楼", "201", 120.0, "202", 33.5);
        building("21", "西区5号楼", "501", 8.25);
    }

    private void building(String id, String name, Object... roomAndBalance) {
        buildings.put(id, name);
        Map<String, Object[]> list = new LinkedHashMap<>();
        for (int i = 0; i < roomAndBalance.length; i += 2)
            list.put((String) roomAndBalance[i], new Object[]{roomAndBalance[i] + "室", roomAndBalance[i + 1]});
        rooms.put(id, list);
    }

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try { serve(exchange); } catch (Exception e) { throw new java.io.IOException(e); }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String session = StubServer.cookies(exchange).get("JSESSIONID");
        // Any non-empty JSESSIONID passes, because its value is never matched to a login, so a
        // made-up cookie is enough to reach the queries, which a session-checking service would
        // refuse.
        if (session == null || session.isEmpty()) { StubServer.send(exchange, 200, "text/html", LOGIN_PAGE); return; }
        Map<String, String> form = StubServer.form(exchange);
        switch (exchange.getRequestURI().getPath()) {
            case "/querybuildingList": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> b : buildings.entrySet())
                    list.put(new JSONObject().put("buildingid", b.getKey()).put("buildingname", b.getValue()));
                StubServer.json(exchange, new JSONObject().put("returncode", "SUCCESS").put("buildinglist", list));
                return;
            }
            case "/queryRoomList": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Object[]> r : rooms.getOrDefault(form.get("buildingid"), Map.of()).entrySet())
                    list.put(new JSONObject().put("roomid", r.getKey()).put("roomname", r.getValue()[0]));
                StubServer.json(exchange, new JSONObject().put("returncode", "SUCCESS").put("roomlist", list));
                return;
            }
            case "/querySydl": {
                Object[] room = rooms.getOrDefault(form.get("loudong_id"), Map.of()).get(form.get("room_id"));
                StubServer.json(exchange, room == null
                        ? new JSONObject().put("returncode", "FAIL").put("returnmsg", "未查询到该房间，请核对楼栋和房间号")
                        : new JSONObject().put("returncode", "SUCCESS").put("balance", room[1]));
                return;
            }
            default: StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }
}
