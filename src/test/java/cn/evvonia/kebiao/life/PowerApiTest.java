/*
 * Checks PowerApi against a cookie session. With a JSESSIONID set for PowerApi.HOST, loggedIn is
 * true and the building list leads to a room list and then to that room's balance. With no
 * session, or for a room the server does not know, the calls throw IllegalStateException.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerApiTest {
    private static void session(String cookie) {
        CookieManager cookies = CookieManager.getInstance();
        // Clears every cookie first so a session from an earlier test cannot carry over. A null
        // cookie leaves the manager empty, which is the no-login case.
        cookies.removeAllCookies(null);
        if (cookie != null) cookies.setCookie(PowerApi.HOST, cookie);
    }

    @Test public void readsTheBalanceOfARoomPickedFromTheLists() throws Exception {
        session("JSESSIONID=power-1");
        assertTrue(PowerApi.loggedIn());
        JSONObject building = PowerApi.buildings(PowerApi.DEFAULT_SCHOOL).getJSONObject(0);
        assertEquals("东区1号楼", building.getString("name"));
        JSONArray rooms = PowerApi.rooms(PowerApi.DEFAULT_SCHOOL, building.getInt("id"));
        assertEquals("102室", rooms.getJSONObject(1).getString("name"));
        assertEquals(0.8, PowerApi.balance(PowerApi.DEFAULT_SCHOOL, building.getInt("id"), rooms.getJSONObject(1).getInt("id")), 1e-9);
    }

    @Test public void noSessionAndUnknownRoomAreErrors() {
        session(null);
        assertEquals("NO_LOGIN", assertThrows(IllegalStateException.class, () -> PowerApi.buildings(PowerApi.DEFAULT_SCHOOL)).getMessage());
        session("JSESSIONID=power-2");
        Exception e = assertThrows(IllegalStateException.class, () -> PowerApi.balance(PowerApi.DEFAULT_SCHOOL, 11, 999));
        // Only containment of the room-not-found phrase is checked, so other server wording around
        // it does not fail the test.
        assertTrue(e.getMessage(), e.getMessage().contains("未查询到该房间"));
    }
}
