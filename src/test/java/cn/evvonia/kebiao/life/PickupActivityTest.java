/*
 * Robolectric tests of PickupActivity against TaobaoService. They cover SMS login, the identity
 * code and its barcode, waiting parcels, the risk check page, web login, cached codes with timed
 * refreshes, and keeping the Taobao session apart from the laundry one. Most tests log in with
 * smsLogin, then wait in renewed until a new code and a refresh status appear together. WebView
 * traffic is replayed by load instead of a browser engine: it fetches pages over
 * HttpURLConnection, stores their cookies in CookieManager, and calls the client's onPageFinished.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TaobaoService;

@RunWith(RobolectricTestRunner.class)
public class PickupActivityTest {
    private static final String PHONE_HINT = "淘宝绑定手机号", CODE_HINT = "4 位验证码";

    private static ActivityController<PickupActivity> open() {
        return Robolectric.buildActivity(PickupActivity.class).setup();
    }

    /** Sends the code to the phone and types it in; the screen then goes on by itself. */
    private static void smsLogin(PickupActivity a, String phone) {
        Ui.type(a, PHONE_HINT, phone);
        Ui.click(a, "发验证码");
        Ui.untilShown(a, "验证码已发到");
        Ui.type(a, CODE_HINT, TaobaoService.code(phone));
        Ui.click(a, "登录");
    }

    /** The identity code on screen (15 digits), or "". */
    private static String code(PickupActivity a) {
        // Matches a line of exactly 15 digits that starts with 8. (?m) lets ^ and $ match at every
        // line of the screen text.
        Matcher m = Pattern.compile("(?m)^8\\d{14}$").matcher(Ui.screen(a));
        return m.find() ? m.group() : "";
    }

    private static String loggedIn(PickupActivity a) {
        // Passing "" as the old code means any non-empty code counts as new.
        renewed(a, "");
        return code(a);
    }

    /** Waits for a new code on screen, with the status telling the code or the parcels refreshed. */
    private static void renewed(PickupActivity a, String old) {
        // All three must hold at once: a code is on screen, it differs from old, and the status
        // text says that the code or the parcel list was refreshed.
        Ui.until(() -> !code(a).isEmpty() && !code(a).equals(old) && Ui.screen(a).matches("(?s).*(身份码|待取件)已刷新.*"));
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // Searches depth-first, checking a view before its children and the children in order.
        // Returns the first match, or null when the tree has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    /**
     * What the WebView would do with a page: fetch it (a POST when form is given), keep its cookies
     * for its origin, then report the page finished. Returns the redirect target, if any.
     */
    private static String load(WebView web, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be handed back and the test can
        // load the target itself as the next page.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        }
        // Sends the request and reads the headers before the cookies are gathered.
        c.getResponseCode();
        // Cookies are stored for the https origin of the page's host, whatever path the page had.
        String origin = "https://" + new URL(url).getHost();
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(e.getKey()))
                for (String sc : e.getValue()) CookieManager.getInstance().setCookie(origin, sc);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Tells the activity's WebViewClient that the page finished, as a real WebView would after
        // a load.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return location;
    }

    @Test public void smsLoginShowsTheIdentityCodeAndItsBarcode() {
        PickupActivity a = open().get();
        smsLogin(a, "13800000001");
        assertFalse(loggedIn(a).isEmpty());
        // The signed-in phone is shown masked, keeping the first three and last four digits.
        assertTrue(Ui.screen(a).contains("138****0001"));
        ImageView qr = first(a.getWindow().getDecorView(), ImageView.class);
        // The first ImageView in the window must hold a bitmap drawable, which is the barcode for
        // the code.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test public void waitingParcelsLeaveOutPickedAndSignedOnes() {
        PickupActivity a = open().get();
        smsLogin(a, "13800000002");
        loggedIn(a);
        Ui.click(a, "查看待取件");
        // Of the parcels TaobaoService holds for this phone, 11 are still waiting.
        Ui.untilShown(a, "待取件 · 11 件");
        String screen = Ui.screen(a);
        // YT0002020 sits on the second page; 001 was picked up and 002 signed for.
        for (String waiting : new String[]{"YT0002000", "YT0002003", "YT0002020"})
            assertTrue(screen, screen.contains("运单号 " + waiting));
        assertFalse(screen.contains("YT0002001"));
        assertFalse(screen.contains("YT0002002"));
        assertTrue(screen.contains("东区菜鸟驿站 · 待取件"));
    }

    @Test public void loginMeetingRiskCompletesOnceTheCheckPageSetsItsCookies() throws Exception {
        // demandCheck makes this phone's SMS login answer with a security check, so the activity
        // loads the check page in its WebView.
        TaobaoService.demandCheck("13800000003");
        PickupActivity a = open().get();
        smsLogin(a, "13800000003");
        Ui.untilShown(a, "淘宝要求过一次安全验证，正在打开验证页…");
        WebView web = first(a.getWindow().getDecorView(), WebView.class);
        String check = shadowOf(web).getLastLoadedUrl();
        assertTrue(check, check.startsWith("https://passport.taobao.com/"));
        // Fetching the check page sets its cookies and finishes the page. After that, the login is
        // expected to complete and show a code.
        load(web, check, null);
        assertFalse(loggedIn(a).isEmpty());
    }

    @Test public void webLoginCompletesWhenAPageFinishesWithALiveSession() throws Exception {
        PickupActivity a = open().get();
        Ui.click(a, "换号登录（在淘宝网页里输手机号）");
        WebView web = first(a.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        load(web, page, null);
        load(web, "https://login.m.taobao.com/newlogin/sms/send.do", "phone=13800000004");
        String landing = load(web, page, "phone=13800000004&smsCode=" + TaobaoService.code("13800000004"));
        // There is no code yet: the login completes only once the landing page finishes loading.
        assertEquals("", code(a));
        assertTrue(landing, landing.startsWith("https://www.taobao.com/"));
        load(web, landing, null);
        assertFalse(loggedIn(a).isEmpty());
    }

    @Test public void reopeningShowsTheCachedCodeThenRefreshesAlsoAfterResumeAndWhenAged() {
        ActivityController<PickupActivity> first = open();
        smsLogin(first.get(), "13800000005");
        String cached = loggedIn(first.get());
        // Destroying the first screen leaves its code in the taobao preferences for the next
        // screen to read.
        first.pause().stop().destroy();

        ActivityController<PickupActivity> second = open();
        PickupActivity a = second.get();
        // The cached code is on screen at once, before any refresh has run.
        assertEquals(cached, code(a));
        Ui.untilShown(a, "待取件已刷新");
        // Advancing the main looper 181 s must bring a code different from the cached one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        renewed(a, cached);

        // Leaving the screen stops the timer; coming back arms it again.
        String shown = code(a);
        second.pause().resume();
        Ui.untilShown(a, "待取件已刷新");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        renewed(a, shown);
        second.pause().stop().destroy();

        // A cache older than 170 s: the session check and the code fetch run together.
        a.getSharedPreferences("taobao", 0).edit().putLong("id_at", System.currentTimeMillis() - 200_000).commit();
        String aged = a.getSharedPreferences("taobao", 0).getString("id_code", "");
        PickupActivity b = open().get();
        renewed(b, aged);
    }

    @Test public void taobaoAndLaundryLoginsStayApartAndSwitchingAccountSignsOutOfTaobaoOnly() throws Exception {
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        LifeActivityTest.login(life, "13900000106");
        // A laundry order is created so the laundry orders tab has something to show. The test
        // checks that tab before and after the Taobao account switch.
        ApiClient api = new ApiClient(life, new SessionStore(life));
        LaundryApiTest.order(api);
        api.close();
        ActivityController<PickupActivity> first = open();
        smsLogin(first.get(), "13800000006");
        loggedIn(first.get());
        Ui.click(life, "订单");
        Ui.untilShown(life, "查看详情");

        // 换号 signs out of Taobao only. The code leaves the screen and the TAOBAO session token is
        // emptied, while the laundry orders still load.
        Ui.click(first.get(), "换号");
        assertTrue(Ui.screen(first.get()).contains("已退出当前淘宝账号"));
        assertEquals("", code(first.get()));
        assertEquals("", new SessionStore(RuntimeEnvironment.getApplication(), SessionStore.TAOBAO).token());
        Ui.click(life, "我的");
        Ui.click(life, "订单");
        Ui.untilShown(life, "查看详情");
        first.pause().stop().destroy();

        ActivityController<PickupActivity> again = open();
        Ui.untilShown(again.get(), "用淘宝手机号登录一次，之后打开就是身份码。");
        smsLogin(again.get(), "13800000006");
        String code = loggedIn(again.get());
        again.pause().stop().destroy();
        Ui.click(life, "我的");
        Ui.click(life, "退出登录");
        // Logging out of laundry must not touch Taobao. A reopened PickupActivity still shows the
        // same code and then refreshes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.untilShown(life, "还未登录");
        PickupActivity reopened = open().get();
        assertEquals(code, code(reopened));
        Ui.untilShown(reopened, "待取件已刷新");
    }

    @Test public void switchingToAnAccountWithoutACodeNeverShowsTheOldAccountsCode() {
        ActivityController<PickupActivity> first = open();
        smsLogin(first.get(), "13800000009");
        loggedIn(first.get());
        Ui.click(first.get(), "换号");
        // The second phone has no pickup record. After the switch, and again after reopening, the
        // screen must report that and show neither the old code nor the old masked phone.
        TaobaoService.noPickupRecord("13800000010");
        smsLogin(first.get(), "13800000010");
        Ui.untilShown(first.get(), "还没有档案");
        first.pause().stop().destroy();

        PickupActivity reopened = open().get();
        Ui.untilShown(reopened, "还没有档案");
        assertEquals("", code(reopened));
        assertFalse(Ui.screen(reopened).contains("138****0009"));
    }

    @Test public void refusesATenDigitPhoneAndAFiveDigitCode() {
        PickupActivity a = open().get();
        // A ten-digit phone is refused with a message right after the click.
        Ui.type(a, PHONE_HINT, "1380000000");
        Ui.click(a, "发验证码");
        assertTrue(Ui.screen(a).contains("手机号要 11 位。"));
        Ui.type(a, "1380000000", "13800000008");
        Ui.click(a, "发验证码");
        Ui.untilShown(a, "验证码已发到");
        // A five-digit code is refused. The last check shows the earlier send reached
        // TaobaoService, which holds a code for this phone.
        Ui.type(a, CODE_HINT, "12345");
        Ui.click(a, "登录");
        assertTrue(Ui.screen(a).contains("验证码是 4 位数字。"));
        assertNotEquals(null, TaobaoService.code("13800000008"));
    }
}
