/*
 * Robolectric tests of LifeActivity against LaundryService. They cover phone login, scanning
 * device codes, choosing wash and dry programmes, paying and confirming, shower and water unlocks,
 * the orders list with its countdown, login errors, and the tabs shown before login. Scans are
 * answered by feeding a payload back as the activity's result, and location comes from the shadow
 * LocationManager, so no camera or GPS is involved. The static login helper is also used by
 * PickupActivityTest to bring a LifeActivity into a logged-in state.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LaundryService;

@RunWith(RobolectricTestRunner.class)
public class LifeActivityTest {
    /**
     * Each login path clicks this consent line's text before it asks for a code.
     */
    private static final String CONSENT = "我同意将手机号和验证码提交至胖乖生活服务，用于登录现有账号。";
    private LifeActivity activity;

    @Before public void open() { activity = Robolectric.buildActivity(LifeActivity.class).setup().get(); }

    /** From the account tab: phone, consent, code from the stand-in's SMS, 登录. */
    private void login(String phone) { login(activity, phone); }

    /**
     * Ends once 打开相机 is on screen, the control the other tests click to start a scan.
     */
    static void login(LifeActivity activity, String phone) {
        Ui.click(activity, "我的");
        Ui.click(activity, "手机号登录");
        Ui.type(activity, "手机号", phone);
        Ui.click(activity, CONSENT);
        Ui.click(activity, "获取验证码");
        Ui.until(() -> Ui.dialog().startsWith("验证码已请求"));
        Ui.type(activity, "短信验证码", LaundryService.smsCode(phone));
        Ui.click(activity, "登录");
        Ui.untilShown(activity, "打开相机");
    }

    /** Hands a scanned code back from the scanner the button opened. */
    private void scan(String button, String payload) {
        Ui.click(activity, button);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // Every scanner launch from this activity is expected to use request code 10. The result
        // goes back with the same intent that was sent.
        assertEquals(10, sent.requestCode);
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("payload", payload));
    }

    private void locationAt(double lat, double lng) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // The GPS provider is enabled and given a fix stamped with the current time, before the
        // activity asks for a location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat); here.setLongitude(lng); here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Clicks the button inside the card whose title is the given text. */
    private void clickIn(String title, int index) {
        // The card is the title view's parent. index counts only Button children: 0 clicks the
        // first button in the card, while 1 is decremented past the first button and clicks the
        // second.
        ViewGroup card = (ViewGroup) Ui.find(activity, title).getParent();
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof Button && index-- == 0) { child.performClick(); break; }
        }
        // Idling the main looper runs whatever the click posted before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void washerFromLoginToPaidAndStartedThenLogout() {
        login("13900000101");
        // The washer's device address, which the screen is expected to name 7号楼 洗衣机 A.
        scan("打开相机", "https://localhost/d/860100000000001");
        Ui.untilShown(activity, "选择洗护服务");
        assertTrue(Ui.screen(activity).contains("7号楼 洗衣机 A"));
        Ui.click(activity, "选择洗护服务");
        Ui.untilShown(activity, "快速洗");
        // This washer's menu lists 快速洗 but must leave out 大件洗.
        assertFalse(Ui.screen(activity).contains("大件洗"));
        clickIn("标准洗", 0);
        Ui.untilShown(activity, "应付 ¥ 4.00");

        Ui.click(activity, "支付宝支付");
        // Paying first requests permissions with code 22. The test grants fine location, sets a
        // position, and then delivers the result itself with two grant codes of 0, which is
        // PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(22, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationAt(31.98, 120.89);
        activity.onRequestPermissionsResult(22, asked.requestedPermissions, new int[]{0, 0});
        Ui.untilShown(activity, "核对付款状态");
        // The trade number on screen, matched as TR followed by digits, is the one marked paid
        // further down.
        Matcher trade = Pattern.compile("TR[0-9]+").matcher(Ui.screen(activity));
        assertTrue(trade.find());
        Ui.until(() -> {
            // Each try advances the main looper clock by 2.5 s. This lets delayed status checks
            // run until the screen settles on 付款状态待确认 while the trade is still unpaid.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            return Ui.screen(activity).contains("付款状态待确认");
        });

        // The trade is paid only at this point, so 重新查询 must move the screen to 付款已确认 and then to
        // 设备已启动.
        LaundryService.markPaid(trade.group());
        Ui.click(activity, "重新查询");
        Ui.untilShown(activity, "付款已确认");
        Ui.untilShown(activity, "设备已启动");
        Ui.click(activity, "查询设备启动状态");
        Ui.until(() -> Ui.dialog().startsWith("设备已启动"));

        Ui.click(activity, "我的");
        Ui.click(activity, "退出登录");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.untilShown(activity, "还未登录");
        // Logging out must leave an empty token in SessionStore.
        assertEquals("", new SessionStore(activity).token());
    }

    @Test public void dryerDurationShowerUnlockWaterAndUnknownDevice() {
        login("13900000102");
        // Location is granted and placed up front here, whereas the washer test grants it only
        // when asked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationAt(31.98, 120.89);
        scan("打开相机", "https://localhost/d/860100000000002");
        Ui.untilShown(activity, "选择洗护服务");
        Ui.click(activity, "选择洗护服务");
        Ui.untilShown(activity, "选一个烘干时长");
        // The dryer offers a 30-minute duration and no 90-minute one. The 60-minute choice costs
        // ¥5.50.
        assertTrue(Ui.screen(activity).contains("烘干 · 时长 30分钟"));
        assertFalse(Ui.screen(activity).contains("时长 90"));
        clickIn("烘干 · 时长 60分钟", 0);
        Ui.untilShown(activity, "应付 ¥ 5.50");

        Ui.click(activity, "扫一扫");
        // A bare device number, not a URL, must still be accepted and lead to the shower unlock.
        scan("打开相机", "860100000000008");
        Ui.untilShown(activity, "启动设备（洗澡）");
        Ui.click(activity, "启动设备（洗澡）");
        Ui.until(() -> Ui.dialog().startsWith("解锁请求已提交"));

        scan("重新扫码", "https://localhost/d/860100000000004");
        Ui.untilShown(activity, "启动设备（饮水）");
        assertTrue(Ui.screen(activity).contains("7号楼 饮水机"));

        // An unknown device number must end in the error dialog 未找到该设备.
        scan("重新扫码", "https://localhost/d/999999999");
        Ui.until(() -> Ui.dialog().equals("未能完成\n未找到该设备"));
    }

    @Test public void ordersPageAndDetailCountsDown() throws Exception {
        login("13900000103");
        ApiClient api = new ApiClient(activity, new SessionStore(activity));
        // One running order is created first, then 20 newer unpaid ones. The running order is
        // expected to show only after paging on with 下一页.
        LaundryApiTest.runningOrder(api);
        for (int i = 0; i < 20; i++) LaundryApiTest.order(api);
        api.close();
        Ui.click(activity, "订单");
        Ui.untilShown(activity, "下一页");
        Ui.click(activity, "下一页");
        Ui.untilShown(activity, "上一页");
        assertTrue(Ui.screen(activity).contains("运行中"));
        Ui.click(activity, "查看详情");
        Ui.untilShown(activity, "预计剩余");
        // The countdown must read 40:00 or a time within the 39th minute, since seconds pass
        // between syncing the order and opening its detail.
        assertTrue(Ui.screen(activity), Ui.screen(activity).matches("(?s).*预计剩余\n(40:00|39:[0-5][0-9])\n.*预计洗完.*"));
    }

    @Test public void loginErrorsShowTheirMessages() {
        Ui.click(activity, "我的");
        Ui.click(activity, "手机号登录");
        Ui.type(activity, "手机号", "13900000104");
        Ui.click(activity, CONSENT);
        // Only the next sendCode request is refused. The dialog must carry the HTTP status and
        // method, the response kind, the service name and the allowed methods.
        LaundryService.refuseNext("common/sms/sendCode");
        Ui.click(activity, "获取验证码");
        Ui.until(() -> Ui.dialog().startsWith("获取验证码未完成"));
        String refused = Ui.dialog();
        assertTrue(refused, refused.contains("HTTP 405 · POST\n响应：网页，非正常业务 JSON\n服务标识：laundry-standin\n服务器允许的方法：GET"));

        // The code field is still empty. The exact message is checked right after the click.
        Ui.click(activity, "登录");
        assertEquals("检查登录信息\n请输入手机号和短信验证码。", Ui.dialog());

        Ui.click(activity, "获取验证码");
        Ui.until(() -> Ui.dialog().startsWith("验证码已请求"));
        // The test types whichever of 000000 and 111111 differs from the real code, so the code
        // entered is always wrong.
        Ui.type(activity, "短信验证码", "000000".equals(LaundryService.smsCode("13900000104")) ? "111111" : "000000");
        Ui.click(activity, "登录");
        Ui.until(() -> Ui.dialog().startsWith("账号登录未完成"));
        assertTrue(Ui.dialog().endsWith("验证码错误或已过期"));
        // A failed login must store no token.
        assertEquals("", new SessionStore(activity).token());
    }

    @Test public void homeTabExtrasAndAccountScreens() {
        Ui.click(activity, "打开相机");
        assertTrue(Ui.dialog().startsWith("先登录，再使用设备"));
        // Before login, the camera button only shows a dialog and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        Ui.click(activity, "打开菜鸟身份码");
        assertEquals(PickupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The tab extra picks the starting tab at launch. newIntent then switches the already
        // created activity to the account tab.
        ActivityController<LifeActivity> opened = Robolectric.buildActivity(LifeActivity.class,
                new Intent(activity, LifeActivity.class).putExtra("tab", "orders")).setup();
        assertTrue(Ui.screen(opened.get()).contains("登录查看订单"));
        opened.newIntent(new Intent().putExtra("tab", "account"));
        Ui.untilShown(opened.get(), "还未登录");
        Ui.click(opened.get(), "支付宝 · 默认付款方式");
        Ui.untilShown(opened.get(), "下单时选择支付宝完成付款。");
        Ui.click(opened.get(), "返回我的");
        Ui.click(opened.get(), "数据与隐私");
        assertTrue(Ui.dialog().startsWith("数据与隐私\n手机号、验证码"));
    }
}
