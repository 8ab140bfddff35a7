/*
 * Robolectric tests that drive EcardActivity through its bind form and its scan-to-pay flow, using
 * card data seeded in CardService. Each test checks both the screen text and what EcardPublic
 * reports through bound and infoJson. Each test seeds its own openid, so the cards and payment
 * codes of one test do not collide with another's. Balances are seeded in cents and read back in
 * yuan, as the balance assertions show.
 */
package cn.evvonia.kebiao.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CardService;

@RunWith(RobolectricTestRunner.class)
public class EcardActivityTest {
    private static final String FIELD = "校园卡页面地址或 openid";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() creates, starts and resumes the activity from the given intent before the test
     * touches it.
     */
    private Activity open(Intent intent) {
        return Robolectric.buildActivity(EcardActivity.class, intent).setup().get();
    }

    /** Binds through the form and waits for the balance the service holds. */
    private Activity bind(String text, String balance) {
        Activity activity = open(EcardPublic.intent(app));
        Ui.type(activity, FIELD, text);
        Ui.click(activity, "绑定");
        Ui.untilShown(activity, balance);
        return activity;
    }

    @Test public void bindsAPastedAddressShowsTheCardAndUnbindClearsIt() throws Exception {
        // 5230 is the balance in cents, so the screen must show ¥52.30 and infoJson must report
        // value 52.3.
        CardService.addCard("t-bind-1", "林晓", "20230101", "正常", 5230);
        // A full page address is pasted here rather than a bare openid. The test passes only if
        // the card seeded under the address's openid parameter, t-bind-1, gets bound.
        Activity activity = bind("https://card.ntu.edu.cn/home/openHomePage?openid=t-bind-1&state=wx", "¥52.30");
        String screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("林晓") && screen.contains("20230101") && screen.contains("正常") && screen.contains("更新于"));
        assertTrue(EcardPublic.bound(app));
        JSONObject info = new JSONObject(EcardPublic.infoJson(app));
        assertTrue(info.getBoolean("ok"));
        assertEquals(52.3, info.getDouble("value"), 1e-9);
        assertEquals("林晓", info.getString("name"));
        assertEquals("20230101", info.getString("cardNo"));

        Ui.click(activity, "解除绑定");
        // Unbinding asks for confirmation first. The test presses the dialog's positive button and
        // idles the main looper before it checks that the binding and the info are gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EcardPublic.bound(app));
        assertFalse(new JSONObject(EcardPublic.infoJson(app)).getBoolean("ok"));
        assertTrue(Ui.screen(activity).contains(FIELD));
    }

    @Test public void refusesAnEmptyFieldAndAnOpenidWithoutCard() {
        Activity activity = open(EcardPublic.intent(app));
        // The field is left untouched, and the dialog is checked right after the click.
        Ui.click(activity, "绑定");
        assertTrue(Ui.dialog(), Ui.dialog().contains("请填写校园卡信息"));

        // t-no-card was never added to CardService, so nothing is bound and the bind form stays on
        // screen.
        Ui.type(activity, FIELD, "t-no-card");
        Ui.click(activity, "绑定");
        Ui.until(() -> Ui.dialog().contains("尚未绑定校园卡"));
        assertFalse(EcardPublic.bound(app));
        assertTrue(Ui.screen(activity).contains("绑定校园卡"));
    }

    @Test public void scanNowPaysAMerchantCodeAndAShortBalanceIsRefused() throws Exception {
        CardService.addCard("t-pay-1", "周宁", "20230202", "正常", 3000);
        // There are two merchant codes. The first, 1250, fits the ¥30.00 balance; the second,
        // 2000, then exceeds the ¥17.50 left.
        CardService.addCode("https://card.ntu.edu.cn/pay/t-pay-1-noodles", 1250);
        CardService.addCode("https://card.ntu.edu.cn/pay/t-pay-1-books", 2000);
        bind("t-pay-1", "¥30.00");

        // Opening through intentScan starts ScannerActivity for a result once the main looper
        // runs. The test answers it with a payload extra, the way the scanner would.
        Activity activity = open(EcardPublic.intentScan(app));
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("payload", "https://card.ntu.edu.cn/pay/t-pay-1-noodles"));
        // 3000 − 1250 = 1750 cents, shown as ¥17.50.
        Ui.untilShown(activity, "¥17.50");
        assertTrue(Ui.dialog(), Ui.dialog().contains("付款成功"));

        Ui.click(activity, "扫码付款");
        scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("payload", "https://card.ntu.edu.cn/pay/t-pay-1-books"));
        // 2000 cents is more than the 1750 left, so this payment is refused and both the screen
        // and infoJson stay at 17.5.
        Ui.until(() -> Ui.dialog().contains("余额不足"));
        Ui.untilShown(activity, "¥17.50");
        assertEquals(17.5, new JSONObject(EcardPublic.infoJson(app)).optDouble("value"), 1e-9);
    }
}
