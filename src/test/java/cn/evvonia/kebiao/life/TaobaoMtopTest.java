/*
 * Exercises TaobaoSmsLogin, TaobaoMtop and TaobaoCookie against TaobaoService. An SMS login yields
 * a cookie, and Mtop calls renew an expired _m_h5_tk in that cookie, sending the call once more
 * only when asked. Token changes from another thread must not break signing, and an altered
 * sgcookie must lead to RELOGIN. Cookie parsing, labels and fingerprints are checked on their own.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TaobaoService;

@RunWith(RobolectricTestRunner.class)
public class TaobaoMtopTest {
    private static final String API = "mtop.cainiao.pickup.identity.getIdentityMessage";

    private static TaobaoSmsLogin.Result login(String phone) {
        TaobaoSmsLogin l = new TaobaoSmsLogin();
        assertEquals(TaobaoSmsLogin.Outcome.DONE, l.sendSms(phone).outcome);
        // TaobaoService.code gives the code issued for that phone, so this login always uses the
        // right one.
        return l.login(TaobaoService.code(phone));
    }

    @Test public void expiredTokenIsRenewedAndTheCallSignedAndSentOnceMore() {
        TaobaoCookie c = login("13900000001").cookie;
        c.put("_m_h5_tk", "deadbeef_1000");
        // With retry false, the expired-token reply comes back as is, yet the cookie's token has
        // already been replaced.
        TaobaoMtop.Result once = TaobaoMtop.call(c, API, "1.0", "{}", false);
        assertEquals("FAIL_SYS_TOKEN_EXOIRED::令牌过期", once.ret);
        assertFalse(once.ok());
        assertNotEquals("deadbeef_1000", c.get("_m_h5_tk"));

        c.put("_m_h5_tk", "deadbeef_1000");
        TaobaoMtop.Result retried = TaobaoMtop.call(c, API, "1.0", "{}", true);
        assertTrue(retried.ret, retried.ok());
        assertEquals("13900000001", retried.json.optJSONObject("data").optJSONObject("data").optString("phone"));

        // Another call renewing the token mid-request must not split the signature from the cookie.
        TaobaoCookie other = TaobaoCookie.parse(c.header());
        other.put("_m_h5_tk", "deadbeef_1000");
        TaobaoMtop.call(other, API, "1.0", "{}", false);
        String[] tokens = {c.get("_m_h5_tk"), other.get("_m_h5_tk")};
        Thread renewing = new Thread(() -> {
            // Keeps flipping the cookie's token between two valid values while the calls below
            // run. Each call must send the same token it signed with, or its signature would not
            // match.
            for (int i = 0; !Thread.currentThread().isInterrupted(); i++) c.put("_m_h5_tk", tokens[i % 2]);
        });
        renewing.start();
        try {
            for (int i = 0; i < 20; i++) assertEquals("SUCCESS::调用成功", TaobaoMtop.call(c, API, "1.0", "{}", false).ret);
        } finally {
            renewing.interrupt();
        }

        TaobaoCookie forged = TaobaoCookie.parse(c.header() + "; sgcookie=forged");
        assertEquals(TaobaoMtop.Status.RELOGIN, TaobaoMtop.call(forged, API, "1.0", "{}", true).status);
        assertFalse(TaobaoMtop.alive(forged));
    }

    @Test public void smsLoginOutcomes() {
        TaobaoSmsLogin l = new TaobaoSmsLogin();
        l.sendSms("13900000002");
        String right = TaobaoService.code("13900000002");
        // Picks a code that always differs from the right one.
        TaobaoSmsLogin.Result wrong = l.login(right.equals("0000") ? "1111" : "0000");
        assertEquals(TaobaoSmsLogin.Outcome.FAILED, wrong.outcome);
        assertEquals("验证码错误", wrong.detail);
        TaobaoService.severalAccounts("13900000003");
        assertEquals(TaobaoSmsLogin.Outcome.NEED_SELECT, login("13900000003").outcome);
    }

    @Test public void cookieSessionLabelAndFingerprint() {
        // unb appears twice and the later value counts, as the label and fingerprint checks below
        // show.
        TaobaoCookie c = TaobaoCookie.parse("unb=1; sgcookie=s; unb=2200012345678; _nk_=tb%5Fabc");
        assertTrue(c.authenticated());
        assertEquals("tb_abc", c.label());
        TaobaoCookie bare = TaobaoCookie.parse("unb=2200012345678; sgcookie=");
        assertFalse(bare.authenticated());
        // Without _nk_, the label masks the middle of unb and keeps its first and last four
        // digits.
        assertEquals("2200****5678", bare.label());
        assertEquals(12, c.fingerprint().length());
        // The fingerprint does not depend on sgcookie or _nk_; only a different unb changes it.
        assertEquals(c.fingerprint(), bare.fingerprint());
        assertNotEquals(c.fingerprint(), TaobaoCookie.parse("unb=2200012345679").fingerprint());
    }
}
