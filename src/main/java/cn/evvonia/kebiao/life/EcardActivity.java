/*
 * The campus card screen, built in code. Without a bound card it shows the bind form: the user
 * pastes the card service's page address (its openid= parameter is taken) or the openid itself,
 * and the service's home page is opened with it; a reply that is the binding page or an
 * authentication error stops there, otherwise the openid and the session cookie go to EcardStore.
 * With a card it shows the cached profile and balance, reads them again through queryUserMessage,
 * pays merchant codes returned by ScannerActivity through scanConsume, and unbinds. Requests run on
 * plain threads and post their results to the UI thread; results from before an unbind are dropped.
 */
package cn.evvonia.kebiao.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class EcardActivity extends Activity {
    private static final int TEAL = 0xff117f71;
    private static final int INK = 0xff19382f;
    private static final int MUTED = 0xff788a82;
    private static final int BG = 0xfff5f8f6;
    /**
     * Request code of the scanner; onActivityResult pays the payload it returns.
     */
    private static final int SCAN = 20;
    private static final Pattern OPENID = Pattern.compile("openid=([^&#\\s]+)");
    private EcardStore store;
    private LinearLayout body;
    private TextView status;
    /**
     * epoch goes up on every unbind (showBind), and results of requests started before are
     * dropped. pending counts requests in flight; while any is, the bind and refresh buttons do
     * nothing and the status line shows. reads numbers balance reads, so an older read that
     * returns after a newer one started is dropped.
     */
    private int epoch, pending, reads;

    /**
     * With scanNow and a bound card the scanner opens at once, posted so the first screen is
     * built first. Without a card scanNow is ignored and the bind form shows.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); store = new EcardStore(this);
        if (!store.bound()) { showBind(); return; }
        showCard(true);
        if (getIntent() != null && getIntent().getBooleanExtra("scanNow", false))
            getWindow().getDecorView().post(this::scan);
    }
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable box(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setLineSpacing(dp(3), 1); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    /**
     * Builds a fresh header, scrolling body and status line; the status line stays visible while
     * a request is pending.
     */
    private void start(String title, String subtitle) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL); head.setPadding(dp(24), dp(20), dp(24), dp(16));
        TextView kicker = text("LIFE / LITE", 11, TEAL, true); kicker.setLetterSpacing(.2f); head.addView(kicker);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = dp(10); head.addView(text(title, 30, INK, true), tp);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = dp(6); head.addView(text(subtitle, 13, MUTED, false), sp);
        root.addView(head);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(4), dp(20), dp(24)); sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text("正在连接校园卡服务…", 12, MUTED, false); status.setPadding(dp(24), dp(4), dp(24), dp(12)); status.setVisibility(pending > 0 ? View.VISIBLE : View.GONE); root.addView(status);
        setContentView(root);
    }
    private LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(20), dp(20), dp(20), dp(20)); c.setBackground(box(0xffffffff, 22)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(14); body.addView(c, p); return c; }
    private Button button(LinearLayout c, String value, boolean main, View.OnClickListener l) { Button b = new Button(this); b.setAllCaps(false); b.setText(value); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setTextColor(main ? 0xffffffff : TEAL); b.setBackground(box(main ? TEAL : 0xffe9f5f0, 14)); b.setOnClickListener(l); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(50)); p.topMargin = dp(10); c.addView(b, p); return b; }
    /**
     * Skips empty values, so profile fields the service did not send leave no row.
     */
    private void pair(LinearLayout c, String label, String value) { if (value == null || value.isEmpty()) return; LinearLayout r = new LinearLayout(this); r.setPadding(0, dp(8), 0, dp(8)); r.addView(text(label, 13, MUTED, false), new LinearLayout.LayoutParams(dp(92), -2)); TextView v = text(value, 14, INK, false); v.setTextIsSelectable(true); r.addView(v, new LinearLayout.LayoutParams(0, -2, 1)); c.addView(r); }
    private void alert(String title, String message) { if (isFinishing() || isDestroyed()) return; new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show(); }

    /**
     * Runs job on a new thread and hands its result to done on the UI thread, unless the activity
     * is gone or an unbind happened meanwhile.
     */
    private <T> void run(Supplier<T> job, Consumer<T> done) {
        int token = epoch; pending++; status.setVisibility(View.VISIBLE);
        new Thread(() -> { T result = job.get(); runOnUiThread(() -> {
            if (--pending == 0) status.setVisibility(View.GONE);
            if (!isFinishing() && !isDestroyed() && token == epoch) done.accept(result);
        }); }).start();
    }

    /**
     * The openid= parameter of a pasted address (URL-decoded), else the text itself; an address
     * without the parameter gives "".
     */
    private static String openid(String text) {
        String t = text.trim(); Matcher m = OPENID.matcher(t);
        if (m.find()) try { return URLDecoder.decode(m.group(1), "UTF-8"); } catch (Exception e) { return ""; }
        return t.contains("://") ? "" : t;
    }

    private void showBind() {
        epoch++; start("校园卡", "绑定后查看余额，并扫商户码付款。");
        LinearLayout c = card(); c.addView(text("绑定校园卡", 21, INK, true));
        c.addView(text("打开校园卡服务页面，复制它的地址粘贴到这里；也可以直接填写 openid。", 13, MUTED, false));
        EditText input = new EditText(this); input.setHint("校园卡页面地址或 openid"); input.setTextSize(15); input.setTextColor(INK); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); input.setPadding(dp(14), dp(12), dp(14), dp(12)); input.setBackground(box(BG, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52)); p.topMargin = dp(12); c.addView(input, p);
        button(c, "绑定", true, v -> { if (pending == 0) bind(openid(input.getText().toString())); });
    }
    /**
     * Opens the service's home page with the openid and no cookie. The binding page and the
     * authentication error page each stop with their message; any other page stores the openid
     * and the session cookie it set, then the card screen reads the balance.
     */
    private void bind(String openid) {
        if (openid.isEmpty()) { alert("请填写校园卡信息", "请粘贴带 openid 的校园卡页面地址，或直接填写 openid。"); return; }
        run(() -> EcardApi.homeHtml(openid, ""), r -> {
            if (!r.ok()) { alert("绑定未完成", "校园卡服务暂时无法访问（HTTP " + r.code + "），请稍后重试。"); return; }
            if (EcardApi.looksUnbound(r.body)) { alert("尚未绑定校园卡", "这个 openid 还没有在校园卡服务中绑定校园卡，请先在校园卡服务页面完成绑定。"); return; }
            if (EcardApi.looksAuthError(r.body)) { alert("认证错误", "校园卡页面地址已失效，请重新打开校园卡页面并复制新的地址。"); return; }
            store.setOpenid(openid); store.setCookie(r.cookie); store.setBound(true); showCard(true);
        });
    }
    /**
     * Shows the cached profile and balance (with the time it was read); fetch also reads them
     * again from the service.
     */
    private void showCard(boolean fetch) {
        start("校园卡", "余额以校园卡服务返回为准。");
        LinearLayout c = card(); String name = store.name();
        c.addView(text(name.isEmpty() ? "已绑定校园卡" : name, 23, INK, true));
        pair(c, "卡号", store.cardNo()); pair(c, "状态", store.accStatus());
        double balance = store.balance();
        c.addView(text(Double.isNaN(balance) ? "余额待读取" : String.format(Locale.ROOT, "¥%.2f", balance), 36, TEAL, true));
        if (store.balanceAt() > 0) c.addView(text("更新于 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(store.balanceAt())), 12, MUTED, false));
        button(c, "扫码付款", true, v -> scan());
        button(c, "刷新余额", false, v -> { if (pending == 0) refresh(); });
        button(c, "解除绑定", false, v -> new AlertDialog.Builder(this).setTitle("解除绑定？").setMessage("本机会清除校园卡信息，之后需要重新绑定。").setNegativeButton("取消", null).setPositiveButton("解除", (d, w) -> { store.clear(); showBind(); }).show());
        if (fetch) refresh();
    }
    /**
     * A reply without a numeric balance shows the service's message and changes nothing;
     * otherwise balance, profile (read from data, or the reply itself) and cookie are saved.
     */
    private void refresh() {
        String openid = store.openid(), cookie = store.cookie(); int read = ++reads;
        run(() -> EcardApi.queryUserMessage(openid, cookie), j -> {
            if (read != reads) return;
            double balance = EcardApi.findBalance(j);
            if (Double.isNaN(balance)) { alert("余额未更新", j.optString("message", "校园卡服务没有返回余额。")); return; }
            JSONObject d = j.optJSONObject("data") != null ? j.optJSONObject("data") : j;
            store.saveBalance(balance); store.saveProfile(d.optString("name", ""), d.optString("cardNo", ""), d.optString("accStatus", ""));
            store.setCookie(j.optString("_cookie", cookie)); showCard(false);
        });
    }
    private void scan() { startActivityForResult(new Intent(this, ScannerActivity.class), SCAN); }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        String payload = data == null ? null : data.getStringExtra("payload");
        if (code == SCAN && result == RESULT_OK && payload != null && !payload.isEmpty() && store.bound()) pay(payload);
    }
    /**
     * One payment request for the scanned code; its outcome is shown and the balance read again
     * either way.
     */
    private void pay(String qrcode) {
        String openid = store.openid(), cookie = store.cookie();
        run(() -> EcardApi.scanConsume(qrcode, openid, cookie), j -> {
            if (j.optBoolean("success", false)) alert("付款成功", j.optString("message", "已从校园卡扣款。"));
            else alert("付款未完成", j.optString("message", "校园卡服务没有确认这笔付款。"));
            refresh();
        });
    }
}
