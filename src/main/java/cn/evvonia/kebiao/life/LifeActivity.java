/*
 * Runs a single-activity client whose screens (scan home, login, device, service choice, checkout,
 * payment status, orders and account) are all built in code. Every screen goes through start(),
 * which bumps the screen counter, clears busy, cancels timers, polling and location requests, and
 * builds a fresh header, scrolling body, status line and tab bar. Requests go through call(),
 * which allows one at a time and drops replies whose captured screen number no longer matches. A
 * purchase runs scan, device details, service list, trade preview, payment-route lookup, location,
 * trade creation, Alipay prepay, the SDK payment and status polling. Each step leaves its result
 * in fields such as currentDevice, selectedItems, quote, tradeNo and orderId for the next step to
 * read.
 */
package cn.evvonia.kebiao.life;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LifeActivity extends Activity {
    private static final int TEAL = 0xff117f71;
    private static final int INK = 0xff19382f;
    private static final int MUTED = 0xff788a82;
    private static final int BG = 0xfff5f8f6;
    private SessionStore session;
    private ApiClient api;
    private LocationProvider locations;
    private LinearLayout root, body, nav;
    private TextView status;
    /**
     * page is the tab highlighted by the last start() call (0 scan, 1 orders, 2 account) and is
     * read by onBackPressed. screen goes up by one on every start(), and async callbacks compare
     * it with the value they captured to tell whether their screen is still showing.
     */
    private int page, screen;
    /**
     * busy makes the screen run one request at a time, and start() clears it. foreground is set by
     * onStart/onStop and gates the countdown ticker. paymentSent turns true once a valid prepay
     * parameter arrives and stops a second payment for the same trade. combinedTrade comes from
     * the preview's tradeType.
     */
    private boolean busy, foreground, paymentSent, combinedTrade;
    /**
     * The action to run again after the location permission dialog. It is taken and cleared in
     * onRequestPermissionsResult so it runs at most once per request.
     */
    private Runnable afterLocationPermission;
    /**
     * The laundry countdown runnable of the order detail screen. It is kept so onStart can restart
     * it, and start() drops it when the screen changes.
     */
    private Runnable progressTask;
    private String currentGoods = "";
    private JSONObject currentDevice;
    /**
     * paymentRoutes starts as an empty array so findPayRoute can loop safely before the first
     * prePay reply arrives. Each successful route lookup replaces it.
     */
    private JSONArray selectedItems, paymentRoutes = new JSONArray();
    private JSONObject selectedRoute;
    private String pendingScan = "", selectedName = "", quote = "", tradeNo = "", orderId = "";
    /**
     * The pay type sent to prepay, pay_status and order/sync. payAlipay sets it to the same value
     * that findPayRoute is called with.
     */
    private String selectedPayType = "13";
    private CountDownTimer smsTimer;
    private final AlipayBridge alipay = new AlipayBridge();
    /**
     * Two main-thread handlers let start() and onStop clear the payment polling and the countdown
     * ticks separately.
     */
    private final Handler polling = new Handler(Looper.getMainLooper());
    private final Handler progressTicker = new Handler(Looper.getMainLooper());
    /**
     * Counts pay_status attempts in the current series. Every entry point sets it to 0 before
     * calling pollPayment.
     */
    private int payChecks;

    /**
     * SessionStore and LocationProvider are built before the try. If ApiClient construction
     * throws, api stays null, no screen is built, and a non-cancelable dialog finishes the
     * activity. onDestroy checks api for null for this reason. The payload and scanNow extras are
     * posted to the decor view, so they run after onCreate has built the first screen and call()
     * has a status view to use.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); session = new SessionStore(this); locations = new LocationProvider(this);
        try { api = new ApiClient(this, session);
            String tab = getIntent() == null ? null : getIntent().getStringExtra("tab");
            if (tab != null && !tab.isEmpty()) openTab(tab); else showHome();
            String payload = getIntent() == null ? null : getIntent().getStringExtra("payload");
            if (payload != null && !payload.isEmpty())
                getWindow().getDecorView().post(() -> requireLogin(() -> scan(payload)));
            // Request code 10 is the one onActivityResult matches to hand the scanner result to
            // scan().
            if (getIntent() != null && getIntent().getBooleanExtra("scanNow", false))
                getWindow().getDecorView().post(() -> requireLogin(() -> startActivityForResult(new Intent(this, ScannerActivity.class), 10)));
        } catch (Exception e) {
            new AlertDialog.Builder(this).setTitle("无法启动").setMessage("应用配置不完整，请使用重新构建后的安装包。")
                    .setPositiveButton("关闭", (dialog, which) -> finish()).setCancelable(false).show();
        }
    }
    /**
     * Converts dp to whole pixels using the display density. For example, dp(20) at density 2.75
     * gives Math.round(55.0) = 55.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private boolean logged() { return !session.token().isEmpty(); }
    private GradientDrawable box(int color, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g;
    }
    /**
     * Adds 3dp of extra line spacing, and only sets a bold typeface when asked, so non-bold text
     * keeps the default style.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setLineSpacing(dp(3), 1); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    /**
     * The order matters: incrementing screen first makes every in-flight callback fail its token
     * check. busy is then cleared so the new screen can issue requests. Polling, countdown ticks,
     * location lookups and the SMS timer are stopped because their views are about to be
     * discarded. body and status are reassigned here, so card() and call() always work on the
     * newest screen.
     */
    private void start(String title, String subtitle, int tab) {
        screen++; busy = false; page = tab; polling.removeCallbacksAndMessages(null);
        progressTicker.removeCallbacksAndMessages(null); progressTask = null; locations.cancel();
        if (smsTimer != null) { smsTimer.cancel(); smsTimer = null; }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the system window insets and consumes them, so the header and tab bar
        // stay clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL); head.setPadding(dp(24), dp(20), dp(24), dp(16));
        TextView kicker = text("LIFE / LITE", 11, TEAL, true); kicker.setLetterSpacing(.2f); head.addView(kicker);
        TextView ttl = text(title, 30, INK, true); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1,-2); tp.topMargin=dp(10); head.addView(ttl,tp);
        if (!subtitle.isEmpty()) { TextView sub = text(subtitle, 13, MUTED, false); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(6); head.addView(sub,lp); }
        root.addView(head);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setClipToPadding(false);
        // A zero height with weight 1 lets the scroll view take all the space between the header
        // and the status line plus tab bar.
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(4), dp(20), dp(24)); sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
        // Hidden until call() or another async step shows a progress message, and hidden again
        // when the reply arrives.
        status = text("", 12, MUTED, false); status.setPadding(dp(24),dp(4),dp(24),dp(4)); status.setVisibility(View.GONE); root.addView(status);
        nav = new LinearLayout(this); nav.setBackgroundColor(0xffffffff); nav.setPadding(dp(12),dp(8),dp(12),dp(8));
        String[] labels = {"扫一扫", "订单", "我的"};
        // Each tab gets equal width through weight 1. The tab matching the tab argument is drawn
        // bold and teal on a tinted box. Tab 1 always opens order page 1.
        for (int i=0;i<labels.length;i++) { final int target=i; TextView b=text(labels[i],14,i==tab?TEAL:MUTED,i==tab); b.setGravity(Gravity.CENTER); b.setPadding(0,dp(12),0,dp(12)); if(i==tab) b.setBackground(box(0xffe9f5f0,14)); b.setOnClickListener(v -> { if (target == 0) showHome(); else if (target == 1) showOrders(1); else showAccount(); }); nav.addView(b, new LinearLayout.LayoutParams(0,dp(48),1)); }
        root.addView(nav); setContentView(root);
    }
    /**
     * Appends the card to the current body, so it must be called after start() for the target
     * screen.
     */
    private LinearLayout card() { LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(20),dp(20),dp(20),dp(20)); c.setBackground(box(0xffffffff,22)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(14); body.addView(c,p); return c; }
    /**
     * A 1px-wide spacer of the given height in dp.
     */
    private void gap(LinearLayout c,int h) { c.addView(new View(this), new LinearLayout.LayoutParams(1,dp(h))); }
    /**
     * Returns the button so callers can swap its background, disable it or attach a listener
     * later. A null listener gives a button that does nothing until one is set.
     */
    private Button button(LinearLayout c,String value,boolean main,View.OnClickListener l) { Button b=new Button(this); b.setAllCaps(false); b.setText(value); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setTextColor(main?0xffffffff:TEAL); b.setBackground(box(main?TEAL:0xffe9f5f0,14)); b.setOnClickListener(l); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(50)); p.topMargin=dp(10); c.addView(b,p); return b; }
    private EditText input(LinearLayout c,String hint,int type) { EditText e=new EditText(this); e.setHint(hint); e.setTextSize(16); e.setTextColor(INK); e.setSingleLine(true); e.setInputType(type); e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(box(BG,12)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(52)); p.topMargin=dp(12); c.addView(e,p); return e; }
    /**
     * Skips rows whose value is null, empty or the literal "null". org.json's optString returns
     * that literal for JSON null fields, so absent data never shows as text.
     */
    private void pair(LinearLayout c,String label,String value) { if (value == null || value.isEmpty() || "null".equals(value)) return; LinearLayout r=new LinearLayout(this); r.setPadding(0,dp(8),0,dp(8)); TextView l=text(label,13,MUTED,false); r.addView(l,new LinearLayout.LayoutParams(dp(92),-2)); TextView v=text(value,14,INK,false); v.setTextIsSelectable(true); r.addView(v,new LinearLayout.LayoutParams(0,-2,1)); c.addView(r); }
    /**
     * Does nothing once the activity is finishing or destroyed, because a dialog cannot be shown
     * on a dead window.
     */
    private void alert(String title,String message) { if (isFinishing() || isDestroyed()) return; new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show(); }
    /**
     * Used only for the SMS and login paths. The dialog text is built once, and the same report
     * string is what the copy button puts on the clipboard.
     */
    private void loginError(String path,String message) {
        if (isFinishing() || isDestroyed()) return;
        String report = "生活轻享 0.2.5\n" + message;
        new AlertDialog.Builder(this).setTitle(ApiErrors.operation(path) + "未完成").setMessage(report)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制诊断", (d,w) -> {
                    ClipboardManager cm=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    if(cm!=null) cm.setPrimaryClip(ClipData.newPlainText("生活轻享登录诊断", report));
                }).show();
    }
    /**
     * A success handler may throw. call() turns any exception from it into the compatibility alert
     * instead of treating the step as done.
     */
    interface Success { void accept(JSONObject json) throws Exception; }
    /**
     * Sends with no extra headers. The four-argument form returns silently when busy, so a second
     * tap is dropped, not queued. A reply that arrives after start() leaves busy untouched,
     * because the new screen already cleared it. Errors from the SMS and login paths go to
     * loginError, and all others to alert.
     */
    private void call(String path,Map<String,String> params,Success success) { call(path,params,new LinkedHashMap<String,String>(),success); }
    // Responses that arrive after the screen has changed are dropped.
    private void call(String path,Map<String,String> params,Map<String,String> headers,Success success) { if(busy)return; busy=true; int token=screen; status.setText("正在连接服务…"); status.setVisibility(View.VISIBLE); api.post(path,params,headers,(json,error)->{ if(isFinishing()||isDestroyed()||screen!=token)return; busy=false; status.setVisibility(View.GONE); if(error!=null){ if("common/sms/sendCode".equals(path)||"user/reg".equals(path)) loginError(path,error); else alert("未能完成",error); return; } try{ success.accept(json);}catch(Exception e){ alert("暂不兼容","服务返回了尚未适配的数据。这次操作未被标记为成功，请查看原应用确认状态。"); } }); }
    /**
     * A null or unknown tab falls back to the home screen.
     */
    private void openTab(String tab) { if ("orders".equals(tab)) showOrders(1); else if ("account".equals(tab)) showAccount(); else showHome(); }
    /**
     * Only the tab extra of a new intent is used here. payload and scanNow are read only in
     * onCreate.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent != null) openTab(intent.getStringExtra("tab")); }
    /**
     * When logged out, the dialog only opens the login screen. The action is not kept, so the user
     * repeats it after logging in.
     */
    private void requireLogin(Runnable action) { if (logged()) action.run(); else new AlertDialog.Builder(this).setTitle("先登录，再使用设备").setMessage("使用你现有的胖乖生活账号登录。").setNegativeButton("稍后",null).setPositiveButton("去登录",(d,w)->showLogin()).show(); }
    private void showHome() {
        start("扫一扫","",0);
        LinearLayout live=card(); live.setBackground(box(TEAL,24)); live.setGravity(Gravity.CENTER_HORIZONTAL);
        live.addView(new ScanIcon(this),new LinearLayout.LayoutParams(dp(116),dp(116)));
        TextView hint=text("对准机身上的设备二维码",13,0xffd0eee3,false); hint.setGravity(Gravity.CENTER); live.addView(hint);
        // The secondary-style button gets a plain white background so it shows against the teal
        // card. Opening the camera requires a login first.
        gap(live,12); button(live,"打开相机",false,v->requireLogin(()->startActivityForResult(new Intent(this,ScannerActivity.class),10))).setBackground(box(0xffffffff,14));
        LinearLayout stations=card();
        stations.addView(text("菜鸟驿站",18,INK,true));
        gap(stations,6);
        stations.addView(text("取快递不用再翻淘宝。登录淘宝后直接显示身份码二维码，对着驿站取件机扫。",12,MUTED,false));
        button(stations,"打开菜鸟身份码",true,v->startActivity(new Intent(this,PickupActivity.class)));
    }
    /**
     * Highlights the account tab (2), because login is reached from there and from requireLogin.
     */
    private void showLogin() {
        start("欢迎回来","使用现有账号，验证码直接由原服务发送。",2);
        LinearLayout c=card(); c.addView(text("手机号登录",21,INK,true));
        EditText phone=input(c,"手机号",InputType.TYPE_CLASS_PHONE), code=input(c,"短信验证码",InputType.TYPE_CLASS_NUMBER);
        CheckBox consent=new CheckBox(this); consent.setText("我同意将手机号和验证码提交至胖乖生活服务，用于登录现有账号。"); consent.setTextSize(12); consent.setTextColor(MUTED); c.addView(consent);
        Button send=button(c,"获取验证码",false,null);
        // The phone must be 1 followed by ten digits, so 13800000000 passes and 2380000000 fails.
        // Consent must be checked before any request. On success the button is disabled for 60
        // seconds with a label updated each second: onTick(59999) shows 59. The timer is stored in
        // smsTimer so start() can cancel it when the screen changes.
        send.setOnClickListener(v->{ String p=phone.getText().toString().trim(); if(!p.matches("1[0-9]{10}")){alert("检查手机号","请输入11位手机号。");return;} if(!consent.isChecked()){alert("登录说明","请先勾选手机号与验证码的使用说明。");return;} call("common/sms/sendCode",ApiClient.form("phone",p,"template","reg"),j->{send.setEnabled(false); smsTimer=new CountDownTimer(60000,1000){public void onFinish(){send.setEnabled(true);send.setText("重新获取验证码");}public void onTick(long m){send.setText(m/1000+" 秒后可重发");}}.start(); alert("验证码已请求","请查看短信。若原服务要求额外验证，请先在原应用完成验证后重试。");}); });
        // The code must be 4 to 8 digits. A reply without data, or data without token, throws
        // inside the handler and ends in the compatibility alert without saving anything. On
        // success the token is stored and the home screen opens.
        button(c,"登录",true,v->{ String p=phone.getText().toString().trim(), k=code.getText().toString().trim(); if(!p.matches("1[0-9]{10}")||!k.matches("[0-9]{4,8}")){alert("检查登录信息","请输入手机号和短信验证码。");return;} if(!consent.isChecked()){alert("登录说明","请先勾选手机号与验证码的使用说明。");return;} call("user/reg",ApiClient.form("channel","android_app","phone",p,"verify",k),j->{ JSONObject data=j.optJSONObject("data"); if(data==null) throw new IllegalStateException(); session.save(data.getString("token")); showHome(); }); });
        LinearLayout privacy=card(); privacy.addView(text("独立精简客户端",14,INK,true)); gap(privacy,5); privacy.addView(text("本应用不是官方出品。账号请求直接连接原服务；登录状态加密保存在本机。原服务仍可能要求验证码或其他验证。",12,MUTED,false));
    }
    /**
     * Only a successful result for request code 10 with data is passed on. A cancelled scan does
     * nothing.
     */
    @Override protected void onActivityResult(int code,int result,Intent data) { super.onActivityResult(code,result,data); if(code==10&&result==RESULT_OK&&data!=null) scan(data.getStringExtra("payload")); }
    /**
     * ScanPayload.parse can throw, and its message is shown when it has one. The parsed key and
     * value become the single form field. Only category codes 00, 02, 04 and 08 pass, and either
     * Alipay jump flag stops the flow before the device is loaded. pendingScan keeps the raw
     * payload.
     */
    private void scan(String payload) {
        try {
            ScanPayload parsed=ScanPayload.parse(payload); pendingScan=payload;
            call("goods/scan/v2",ApiClient.form(parsed.key,parsed.value),j->{
                JSONObject data=j.optJSONObject("data"); if(data==null) throw new IllegalStateException();
                String id=data.optString("id",""); if(id.isEmpty()) throw new IllegalStateException();
                String category=data.optString("categoryCode","");
                if(!"00".equals(category)&&!"02".equals(category)&&!"04".equals(category)&&!"08".equals(category)){alert("暂不支持此类设备","当前版本支持洗衣机、烘干机、洗澡和饮水设备。");return;}
                if(data.optBoolean("jumpToAlipayFlag",false)||data.optBoolean("jumpToAlipayFlag2",false)){alert("需要原应用授权","该设备要求额外授权，请先通过原应用完成授权和使用。");return;}
                loadDevice(id);
            });
        } catch(Exception e) { alert("无法识别",e.getMessage()==null?"请重新扫描设备二维码。":e.getMessage()); }
    }
    /**
     * start() runs before the request so the details reply is tied to the new screen's token. The
     * category is checked again here because loadDevice trusts only the id from the scan step.
     * currentDevice is set only when the check passes.
     */
    private void loadDevice(String id) {
        start("设备","正在读取设备信息",0); currentGoods=id; call("goods/normal/details",ApiClient.form("goodsId",id),j->{
            JSONObject data=j.optJSONObject("data"); if(data==null) throw new IllegalStateException(); String category=data.optString("categoryCode",""); if(!"00".equals(category)&&!"02".equals(category)&&!"04".equals(category)&&!"08".equals(category)){alert("暂不支持此类设备","当前版本支持洗衣机、烘干机、洗澡和饮水设备。"); return;} currentDevice=data; showDevice(data);
        });
    }
    /**
     * Code 08 is treated as shower and 04 as water, and both go straight to unlocking. Every other
     * accepted code goes to service selection. imei falls back to the scanned goods id, and
     * position falls back to shopName.
     */
    private void showDevice(JSONObject d) {
        String cat = d.optString("categoryCode", "");
        boolean isShower = "08".equals(cat);
        boolean isWater = "04".equals(cat);
        String type = isShower ? "洗澡设备" : isWater ? "饮水设备" : "洗护设备";
        start((isShower || isWater) ? type : "准备洗护",
                (isShower || isWater) ? "点击启动后提交解锁请求，结果以设备实际响应为准。" : "请选择设备服务，价格以原服务返回为准。",0);
        LinearLayout c=card(); c.addView(text(d.optString("name",type),22,INK,true)); gap(c,8);
        pair(c,"设备类型",type); pair(c,"设备编号",d.optString("imei",currentGoods)); pair(c,"位置",d.optString("positionName",d.optString("shopName","")));
        String deviceError = d.optString("deviceErrorMsg","");
        if(!deviceError.isEmpty()) pair(c,"设备提示",deviceError);
        if(isShower || isWater) button(c,"启动设备（" + (isShower ? "洗澡" : "饮水") + "）",true,v->unlockWithLocation());
        else button(c,"选择洗护服务",true,v->loadSkus());
        button(c,"重新扫码",false,v->startActivityForResult(new Intent(this,ScannerActivity.class),10));
        button(c,"查看订单与洗护进度",false,v->showOrders(1));
    }
    /**
     * The permission check comes first. Without permission, the method stores itself and asks with
     * request code 23, and onRequestPermissionsResult calls it again. A location that arrives
     * after the screen changed is discarded by the token check.
     */
    private void unlockWithLocation() {
        if (!locations.hasPermission()) { afterLocationPermission=this::unlockWithLocation; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},23); return; }
        if (busy) return;
        busy=true; int token=screen; status.setText("正在获取设备位置…"); status.setVisibility(View.VISIBLE);
        locations.locate((location,error)->{
            if (isFinishing()||isDestroyed()||screen!=token) return;
            busy=false; status.setVisibility(View.GONE);
            if (error != null) { alert("需要定位",error); return; }
            unlockShowerOrWater(currentDevice, location);
        });
    }
    /**
     * The device details must carry imei (or the scanned id), skuId and iotBOrderNo. Missing
     * values stop here before any request. Coordinates travel as headers in Double.toString form,
     * e.g. 31.98 becomes "31.98". api.post is used directly, with its own busy handling and status
     * text. Success and failure both end in a dialog, and the screen stays as it is.
     */
    private void unlockShowerOrWater(JSONObject d, android.location.Location location) {
        if (d == null || location == null) { alert("设备信息不完整", "未读取到设备或定位信息，请重新扫码后再试。"); return; }
        String category = d.optString("categoryCode", "");
        String endpoint = "08".equals(category) ? "goods/shower/unlock" : "04".equals(category) ? "goods/water/unlock" : null;
        if (endpoint == null) { alert("设备信息不完整", "仅洗澡或饮水设备支持直接启动。"); return; }
        String imei = d.optString("imei", currentGoods);
        String skuId = d.optString("skuId", "");
        String orderNo = d.optString("iotBOrderNo", "");
        if (imei.isEmpty() || skuId.isEmpty() || orderNo.isEmpty()) {
            alert("设备信息不完整", "设备缺少启动所需的编号或订单信息，请重新扫码或通过原应用查看。");
            return;
        }
        Map<String,String> params=ApiClient.form("skuId",skuId,"iotBOrderNo",orderNo);
        Map<String,String> headers=ApiClient.form("imei",imei,"categoryCode",category,"lat",Double.toString(location.getLatitude()),"lng",Double.toString(location.getLongitude()));
        // busy was cleared by the location callback just before this call, so this check only
        // stops an overlapping request started in between.
        if(busy) return;
        busy=true; int token=screen; status.setText("正在提交解锁请求…"); status.setVisibility(View.VISIBLE);
        api.post(endpoint,params,headers,(response,error)->{
            if(isFinishing()||isDestroyed()||screen!=token) return;
            busy=false; status.setVisibility(View.GONE);
            if(error!=null) alert("解锁未完成",error);
            else alert("解锁请求已提交","解锁请求已提交，请留意设备。若设备没有响应，请查看订单或通过原应用确认。");
        });
    }
    /**
     * Passing showSkus as the success handler means any exception it throws ends in the
     * compatibility alert.
     */
    private void loadSkus() { call("goods/normal/skus",ApiClient.form("goodsId",currentGoods),this::showSkus); }
    /**
     * Category 02 selects the dryer layout. A SKU is skipped when it has no skuId, or when
     * scanAvailable is present and false; a missing flag still counts as available. start() runs
     * only after the data array is found, so a bad reply leaves the device screen showing.
     */
    private void showSkus(JSONObject json) throws Exception {
        JSONArray a=json.optJSONArray("data"); if(a==null) throw new IllegalStateException();
        boolean dryer="02".equals(currentDevice.optString("categoryCode")); start(dryer?"选一个烘干时长":"今天怎么洗？","套餐与价格来自当前设备。",0); int visible=0;
        for(int i=0;i<a.length();i++){ JSONObject sku=a.optJSONObject(i); if(sku==null||sku.optString("skuId").isEmpty()||(sku.has("scanAvailable")&&!sku.optBoolean("scanAvailable",false)))continue;
            // For dryers, extAttr holds a JSON string whose perPrice array lists durations. An
            // option needs status true, ad false, a positive whole-number time and a valid price.
            // Each option gets its own card, and its time becomes both amount and num, so time
            // "30" sends amount "30" and num "30".
            if(dryer){ JSONArray dryingOptions=new JSONArray(); String perPrice=sku.optString("extAttr",""); if(!perPrice.isEmpty()) dryingOptions=new JSONObject(perPrice).optJSONArray("perPrice"); if(dryingOptions==null)continue; for(int k=0;k<dryingOptions.length();k++){ JSONObject opt=dryingOptions.optJSONObject(k); if(opt==null||!opt.optBoolean("status",false)||opt.optBoolean("ad",false))continue; String time=opt.optString("time",""); if(!time.matches("[0-9]+")||new BigDecimal(time).signum()<=0)continue; String price=opt.optString("price",""); if(!validMoney(price))continue; JSONObject item=orderItem(sku,time,time); String name=sku.optString("name","烘干")+" · 时长 "+time+sku.optString("unit",""); LinearLayout c=card(); c.addView(text(name,19,INK,true)); gap(c,5); c.addView(text("¥ "+price,24,TEAL,true)); String desc=opt.optString("desc",""); if(!desc.isEmpty())pair(c,"说明",desc); button(c,"选择这个时长",true,v->previewOrder(item,name)); visible++; } }
            else { String price=sku.optString("price",""); if(!validMoney(price))continue; JSONObject item=orderItem(sku,"1","1"); String name=sku.optString("name","洗衣服务"); LinearLayout c=card(); c.addView(text(name,19,INK,true)); gap(c,5); c.addView(text("¥ "+price,24,TEAL,true)); pair(c,"服务说明",sku.optString("feature","")); button(c,"选择这个服务",true,v->previewOrder(item,name)); visible++; } }
        // Shown when no SKU or dryer option survived the filters, so the screen never ends up
        // empty.
        if(visible==0){ LinearLayout c=card(); c.addView(text("暂无可选服务",19,INK,true)); gap(c,8); c.addView(text("当前设备没有返回可用的普通洗护套餐，请稍后重试。",13,MUTED,false)); }
        button(card(),"返回设备",false,v->showDevice(currentDevice));
    }
    /**
     * Accepts digits with an optional one or two decimal places. "12", "12.5" and "0" pass;
     * "12.505", ".5" and "-1" fail. Zero is allowed, because signum must only be 0 or more.
     */
    private boolean validMoney(String value) { try { return value != null && value.matches("[0-9]+(\\.[0-9]{1,2})?") && new BigDecimal(value).signum() >= 0; } catch (Exception e) { return false; } }
    /**
     * Builds one order line. goodsId falls back to the scanned id, soldType is always "1", and
     * price is left empty. getString throws if skuId is missing, but showSkus has already filtered
     * such SKUs out.
     */
    private JSONObject orderItem(JSONObject sku,String amount,String num) throws Exception {
        JSONObject item = new JSONObject();
        item.put("goodsId", currentDevice.optString("goodsId", currentGoods)); item.put("skuId", sku.getString("skuId")); item.put("amount", amount);
        item.put("soldType", "1"); item.put("num", num); item.put("price", ""); return item;
    }
    /**
     * The busy check comes before selectedItems and selectedName are replaced, so a double tap
     * cannot swap the selection while a preview is pending. realPrice must pass validMoney or the
     * step ends in the compatibility alert. tradeType 2 sets combinedTrade. Route loading then
     * starts inside the success handler, which works because call() cleared busy first.
     */
    private void previewOrder(JSONObject item,String name) {
        if(busy)return; selectedItems=new JSONArray().put(item); selectedName=name;
        call("trade/preview/v4",ApiClient.form("items",selectedItems.toString(),"promotions","[]","isAutoSelectPromotion","0"),j->{
            JSONObject data=j.optJSONObject("data"); if(data==null) throw new IllegalStateException(); String value=data.optString("realPrice",""); if(!validMoney(value)) throw new IllegalStateException();
            quote=value; combinedTrade = data.optInt("tradeType", -1) == 2; loadPaymentRoutes(false,"",this::showCheckout);
        });
    }
    /**
     * orgId is required as shopId, and without it no request is made. Booleans are sent as
     * "true"/"false". payType is added only when toggling with a non-empty type. paymentRoutes is
     * replaced, and done runs, only when the reply holds a data array.
     */
    private void loadPaymentRoutes(boolean toggleSelection,String payType,Runnable done) {
        String shopId=currentDevice.optString("orgId","");
        if(shopId.isEmpty()){ alert("设备信息不完整","原服务未返回支付所需机构信息，请通过原应用查看该设备。"); return; }
        LinkedHashMap<String,String> params=ApiClient.form("imei",currentDevice.optString("imei",""),"goodsId",currentDevice.optString("goodsId",currentGoods),"payPrice",quote,
                "shopId",shopId,"hitAd","0","useTicket","0","combineOrderStatus",Boolean.toString(combinedTrade),"confirmSelectedStatus",Boolean.toString(toggleSelection));
        if(toggleSelection && !payType.isEmpty()) params.put("payType",payType);
        call("payChannelRoute/prePay",params,j->{ JSONArray routes=j.optJSONArray("data"); if(routes==null)throw new IllegalStateException(); paymentRoutes=routes; done.run(); });
    }
    /**
     * Only method 13 can match. Any other argument skips every route and returns null. Missing
     * route fields default to method 13, canChecked true and thirdMethod 0 before
     * AlipayRoutePolicy.supports judges them. The first supported route with defaultFlag wins. If
     * none has it, the first supported route is returned.
     */
    private JSONObject findPayRoute(int method) {
        JSONObject first = null;
        for (int i = 0; i < paymentRoutes.length(); i++) {
            JSONObject route = paymentRoutes.optJSONObject(i);
            if (route == null || method != 13 || !AlipayRoutePolicy.supports(route.optInt("method", 13),
                    route.optBoolean("canChecked", true), routeText(route, "thirdChannel"), route.optInt("thirdMethod", 0))) continue;
            if (first == null) first = route;
            if (route.optBoolean("defaultFlag", false)) return route;
        }
        return first;
    }
    /**
     * Returns "" for JSON null, because optString would return the text "null", which would then
     * be sent as a parameter.
     */
    private String routeText(JSONObject route, String key) { return route.isNull(key) ? "" : route.optString(key, ""); }
    /**
     * Payment is offered only when the Alipay bridge is available and the current route list holds
     * a supported route.
     */
    private boolean alipayReady() { return AlipayBridge.available(this) && findPayRoute(13) != null; }
    /**
     * Bridge availability is checked first, so a missing SDK hides the route message.
     */
    private String alipayUnavailableReason() {
        if (!AlipayBridge.available(this)) return "支付宝付款组件暂不可用，请安装最新版本后重试。";
        return "当前设备的后台尚未提供可用的支付宝付款通道。可刷新付款方式，或通过原应用完成这次订单。";
    }
    /**
     * When payment is not ready, a disabled button explains why. The refresh button reloads routes
     * with the same quote and rebuilds this screen through showCheckout.
     */
    private void showCheckout() {
        start("支付宝付款","核对设备和金额后，点击付款。",0); LinearLayout c=card(); c.addView(text(selectedName,22,INK,true)); pair(c,"设备",currentDevice.optString("name",currentGoods)); pair(c,"设备编号",currentDevice.optString("imei","")); gap(c,10); c.addView(text("应付 ¥ "+quote,28,TEAL,true)); gap(c,10); pair(c,"付款方式","支付宝");
        c.addView(text("点击付款后将创建订单并打开支付宝收银台，实际扣款由你在支付宝确认。",13,MUTED,false));
        if (!alipayReady()) {
            c.addView(text(alipayUnavailableReason(), 13, MUTED, false));
            Button disabled = button(c, "支付宝付款暂不可用", true, null);
            disabled.setEnabled(false);
            disabled.setAlpha(.5f);
            button(c, "刷新付款方式", false, v -> loadPaymentRoutes(false,"",this::showCheckout));
            button(c,"重新选择",false,v->loadSkus());
            return;
        }
        // Paying first gets a location. The order is created only after that, so a refused
        // permission creates no trade.
        button(c,"支付宝支付",true,v->withLocation());
        button(c,"重新选择",false,v->loadSkus());
    }
    /**
     * Same pattern as unlockWithLocation, but with request code 22 so the permission result shows
     * the order-specific message.
     */
    private void withLocation() {
        if (!locations.hasPermission()) { afterLocationPermission=this::withLocation; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},22); return; }
        if(busy)return; busy=true; int token=screen; status.setText("正在获取设备位置…"); status.setVisibility(View.VISIBLE);
        locations.locate((location,error)->{ if(isFinishing()||isDestroyed()||screen!=token)return; busy=false; status.setVisibility(View.GONE); if(error!=null){alert("需要定位",error);return;} createOrder(location); });
    }
    /**
     * Both codes take and clear the pending action before acting. The permission is checked again
     * through locations.hasPermission instead of the results array, so any grant that leaves
     * access usable reruns the step.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results) { super.onRequestPermissionsResult(requestCode,permissions,results); if(requestCode==22){ Runnable next=afterLocationPermission; afterLocationPermission=null; if(locations.hasPermission()&&next!=null)next.run(); else alert("暂未提交订单","下单需要原服务的位置校验。允许定位后可再试。"); }
        else if(requestCode==23){ Runnable next=afterLocationPermission; afterLocationPermission=null; if(locations.hasPermission()&&next!=null)next.run(); else alert("暂未启动设备","启动设备需要原服务的位置校验。允许定位后可再试。"); } }
    /**
     * The location headers have the same shape as the unlock request. Any error, missing data or
     * empty tradeNo/orderId goes to the catch block: a check-your-orders screen that never starts
     * payment. On success paymentSent is reset, showPayment() draws a new screen, and payAlipay()
     * then runs under that screen's token.
     */
    private void createOrder(android.location.Location location) {
        if(busy)return; Map<String,String> headers=ApiClient.form("imei",currentDevice.optString("imei",""),"categoryCode",currentDevice.optString("categoryCode",""),"lat",Double.toString(location.getLatitude()),"lng",Double.toString(location.getLongitude()));
        busy=true; int token=screen; status.setText("正在提交订单…"); status.setVisibility(View.VISIBLE);
        api.post("trade/create",ApiClient.form("items",selectedItems.toString(),"promotions","[]"),headers,(j,error)->{ if(isFinishing()||isDestroyed()||screen!=token)return; busy=false; status.setVisibility(View.GONE);
            try { if(error!=null) throw new IllegalStateException(); JSONObject data=j.optJSONObject("data"); if(data==null)throw new IllegalStateException(); String trade=data.getString("tradeNo"), order=data.getString("orderId"); if(trade.isEmpty()||order.isEmpty())throw new IllegalStateException(); tradeNo=trade; orderId=order; paymentSent=false; showPayment(); payAlipay(); }
            catch(Exception ignored) { start("请先核对订单","下单结果尚未确认，先查看已有记录。",1); LinearLayout c=card(); c.addView(text("本次没有发起付款",20,INK,true)); gap(c,8); c.addView(text(error==null?"订单响应暂不兼容，请在订单页或原应用确认结果。":error,13,MUTED,false)); button(c,"查看订单记录",true,v->showOrders(1)); } });
    }
    /**
     * Once paymentSent is true, the only action is a status query, so the same trade cannot be
     * paid twice from here. Otherwise the pay button is enabled only when alipayReady(). The
     * refresh button reloads routes and redraws this screen.
     */
    private void showPayment() {
        start("支付宝付款","当前订单的设备和金额。",1); LinearLayout c=card(); c.addView(text(selectedName,22,INK,true)); pair(c,"设备编号",currentDevice.optString("imei","")); pair(c,"订单号",tradeNo); gap(c,12); c.addView(text("¥ "+quote,32,TEAL,true)); if(paymentSent)button(c,"查询付款状态",true,v->{payChecks=0;pollPayment();}); else { pair(c,"付款方式","支付宝"); Button pay=button(c,"支付宝支付",true,v->payAlipay()); pay.setEnabled(alipayReady()); if(!alipayReady()){pay.setAlpha(.5f);c.addView(text(alipayUnavailableReason(),13,MUTED,false));button(c,"刷新付款方式",false,v->loadPaymentRoutes(false,"",this::showPayment));}} button(c,"返回订单列表",false,v->showOrders(1)); }
    /**
     * Returns silently when busy, already sent, when no route matches, or when the bridge is
     * unavailable. A route asking for confirmSelectedStatus triggers a second route request with
     * the toggle on and payType 13. The route is then picked again, and it may come back null;
     * startAlipayPrePay reports that case.
     */
    private void payAlipay() {
        if(busy||paymentSent)return; JSONObject route=findPayRoute(13); if(route==null||!AlipayBridge.available(this))return; selectedPayType="13"; selectedRoute=route;
        if(route.optBoolean("confirmSelectedStatus",false)) loadPaymentRoutes(true,"13",()->{selectedRoute=findPayRoute(13);startAlipayPrePay();}); else startAlipayPrePay();
    }
    /**
     * outVoucherId and thirdChannel are copied from the chosen route only when non-empty. A
     * JSON-null, blank or "null" prepay parameter stops with an alert and leaves paymentSent
     * false, so payment can be tried again. Once a parameter is usable, paymentSent is set before
     * the SDK opens, and busy is set again by hand because call() cleared it. An SDK error redraws
     * the payment screen, which then offers only a status query.
     */
    private void startAlipayPrePay() {
        if(selectedRoute==null){alert("支付通道不可用","后台暂未允许该订单使用支付宝，请在原应用核对。");return;}
        LinkedHashMap<String,String> params=ApiClient.form("orderNo",tradeNo,"payType",selectedPayType,"againFlag","0");
        for(String key:new String[]{"outVoucherId","thirdChannel"}){String value=routeText(selectedRoute,key); if(!value.isEmpty())params.put(key,value);}
        call("pay/unify/prePay",params,j->{ JSONObject data=j.optJSONObject("data"); if(data==null)throw new IllegalStateException(); if(data.isNull("prepayParam")){alert("支付宝暂不可用","后台未返回本订单的支付宝付款参数，请先核对订单。");return;} String param=data.getString("prepayParam"); if(param.trim().isEmpty()||"null".equals(param.trim())){alert("支付宝暂不可用","后台未返回有效的支付宝付款参数，请先核对订单。");return;} paymentSent=true; busy=true; int token=screen; status.setText("正在打开支付宝收银台…"); status.setVisibility(View.VISIBLE); alipay.pay(this,param,(resultStatus,error)->{ if(isFinishing()||isDestroyed()||screen!=token)return; busy=false; status.setVisibility(View.GONE); if(error!=null){showPayment();alert("请核对支付状态",error);}else{payChecks=0;pollPayment();} }); });
    }
    /**
     * Each attempt rebuilds the screen, so every poll has its own token. Only a Boolean true in
     * data counts as paid. While there is no error, attempts 1 to 9 reschedule after 2500 ms; the
     * 10th unpaid reply, or any error, shows the pending screen. That is at most 10 requests with
     * 22.5 s of waits. api.post is used directly, so polling ignores busy and leaves the status
     * line hidden.
     */
    private void pollPayment() {
        start("核对付款状态","以后台返回的支付结果为准。",1); LinearLayout c=card(); c.addView(text("正在确认…",22,INK,true)); pair(c,"订单号",tradeNo); button(c,"查看订单详情",false,v->loadOrder(orderId));
        int token=screen; api.post("order/pay_status",ApiClient.form("orderNo",tradeNo,"payType",selectedPayType),(j,error)->{ if(isFinishing()||isDestroyed()||screen!=token)return; if(error==null&&j.opt("data") instanceof Boolean&&j.optBoolean("data",false)){showPaid();return;} if(error==null&&++payChecks<10){ polling.postDelayed(()->{if(screen==token)pollPayment();},2500); return; }
            start("付款状态待确认","请先确认已有订单，避免重复支付。",1); LinearLayout pending=card(); pending.addView(text("暂未收到付款成功确认",20,INK,true)); if(error!=null)pair(pending,"服务提示",error); button(pending,"重新查询",true,v->{payChecks=0;pollPayment();}); button(pending,"查看订单",false,v->loadOrder(orderId)); });
    }
    /**
     * The sync reply only adds a device message row to the card when msg or message is non-empty.
     * Because call() sets busy, the device-start button does nothing until the sync reply arrives.
     */
    private void showPaid() { start("付款已确认","设备启动情况请继续查看订单状态。",1); LinearLayout c=card(); c.addView(text("支付成功",26,TEAL,true)); pair(c,"订单号",tradeNo); button(c,"查询设备启动状态",true,v->checkDeviceStarted()); button(c,"查看订单详情",false,v->loadOrder(orderId)); call("order/sync",ApiClient.form("orderNo",tradeNo,"payType",selectedPayType),j->{JSONObject data=j.optJSONObject("data"); if(data!=null){String message=data.optString("msg",data.optString("message","")); if(!message.isEmpty())pair(c,"设备提示",message);}}); }
    /**
     * Two chained requests: the order detail supplies the device orderNo, which is then sent to
     * device_is_start. The inner call runs because the outer success handler starts after call()
     * has cleared busy. A non-Boolean start flag ends in the compatibility alert.
     */
    private void checkDeviceStarted() {
        call("order/detail",ApiClient.form("orderId",orderId),j->{
            JSONObject order=j.optJSONObject("data");
            if(order==null) throw new IllegalStateException();
            String deviceOrderNo=order.optString("orderNo","");
            if(deviceOrderNo.isEmpty()) throw new IllegalStateException();
            call("machine/device_is_start",ApiClient.form("orderNo",deviceOrderNo),status->{
                Object value=status.opt("data");
                if(!(value instanceof Boolean)) throw new IllegalStateException();
                boolean started=(Boolean)value;
                alert(started?"设备已启动":"设备尚未确认启动",
                        started?"原服务已返回设备启动确认，请留意现场设备运行情况。":"暂未收到设备启动确认，请稍后查询或到原应用查看该订单。");
            });
        });
    }
    /**
     * The page parameter hides the field of the same name. When logged out, only a login prompt is
     * shown. data may be an array, or an object whose items, records or list array is taken in
     * that order. The next-page button appears when 20 or more orders came back, so an exactly
     * full last page leads to an empty-page message.
     */
    private void showOrders(int page) {
        if(!logged()){start("我的订单","登录后查看洗衣和烘干记录。",1);button(card(),"登录查看订单",true,v->showLogin());return;}
        start("我的订单","查看服务进度，保留每一次洗护记录。",1);
        call("order/list",ApiClient.form("page",Integer.toString(page),"pageSize","20","displayTag","0"),j->{
            Object data=j.opt("data"); JSONArray orders=data instanceof JSONArray ? (JSONArray)data : data instanceof JSONObject ? ((JSONObject)data).optJSONArray("items") != null ? ((JSONObject)data).optJSONArray("items") : ((JSONObject)data).optJSONArray("records") != null ? ((JSONObject)data).optJSONArray("records") : ((JSONObject)data).optJSONArray("list") : null; if(orders==null)throw new IllegalStateException();
            if(orders.length()==0){LinearLayout empty=card();empty.addView(text("这一页还没有订单",19,INK,true));gap(empty,8);empty.addView(text("完成一次洗衣或烘干后，再来这里看看。",13,MUTED,false));}
            // The detail id falls back from id to orderId, and the details button is added only
            // when one is present.
            for(int i=0;i<orders.length();i++){JSONObject o=orders.optJSONObject(i);if(o==null)continue;LinearLayout c=card();c.addView(text(o.optString("machineName",o.optString("goodsName",o.optString("name","洗护订单"))),18,INK,true));pair(c,"订单号",o.optString("orderNo",o.optString("id","")));pair(c,"状态",o.optString("orderStatusName",o.optString("statusName","")));pair(c,"创建时间",o.optString("createTime",""));pair(c,"服务",o.optString("machineFunctionName",""));pair(c,"支付金额",o.optString("payPrice",""));String id=o.optString("id",o.optString("orderId",""));if(!id.isEmpty())button(c,"查看详情",false,v->loadOrder(id));}
            LinearLayout pager=card(); if(page>1)button(pager,"上一页",false,v->showOrders(page-1)); if(orders.length()>=20)button(pager,"下一页",false,v->showOrders(page+1)); button(pager,"刷新",false,v->showOrders(page));
        });
    }
    /**
     * start() comes before the request, so a refresh that lands after the user moves away is
     * dropped. The progress card is added before the details card, so it appears on top. The
     * unlock time row appears only for orderType 3.
     */
    private void loadOrder(String id) {
        start("订单详情","订单和设备状态来自原服务。",1); call("order/detail",ApiClient.form("orderId",id),j->{ JSONObject o=j.optJSONObject("data"); if(o==null)throw new IllegalStateException(); showLaundryProgress(o); LinearLayout c=card(); c.addView(text(o.optString("machineName",o.optString("goodsName",o.optString("name","洗护订单"))),21,INK,true)); pair(c,"订单号",o.optString("orderNo","")); pair(c,"状态",o.optString("orderStatusName",o.optString("statusName",""))); pair(c,"设备编号",o.optString("imei","")); pair(c,"创建时间",o.optString("createTime","")); pair(c,"服务内容",o.optString("machineFunctionName",o.optString("skuName",""))); pair(c,"门店",o.optString("shopName","")); pair(c,"支付金额",o.optString("payPrice","")); pair(c,"支付方式",o.optString("payTypeName","")); pair(c,"付款时间",o.optString("payTime","")); if(o.optInt("orderType",-1)==3)pair(c,"解锁时间",o.optString("beginTime","")); pair(c,"退款时间",o.optString("refundTime","")); button(c,"刷新状态",true,v->loadOrder(id)); button(c,"返回订单",false,v->showOrders(1)); });
    }
    /**
     * If LaundryTiming.finished accepts finishTime at the server-adjusted api.nowMillis(), a
     * static completion card is shown and no ticker starts. Otherwise a countdown toward the
     * parsed completeTime is drawn. A parse result of zero or less means no target time, and the
     * note then says so.
     */
    private void showLaundryProgress(JSONObject order) {
        LinearLayout c = card();
        c.setBackground(box(0xffe9f5f0, 22));
        String completeTime = order.optString("completeTime", "");
        String finishTime = order.optString("finishTime", "");
        if (LaundryTiming.finished(finishTime, api.nowMillis())) {
            c.addView(text("后台已返回完成记录", 22, TEAL, true));
            pair(c, "实际完成", finishTime);
            if (LaundryTiming.parse(completeTime) > 0L) pair(c, "原预计洗完", completeTime);
            return;
        }

        c.addView(text("预计剩余", 15, TEAL, true));
        TextView remaining = text("待设备返回", 36, INK, true);
        gap(c, 8);
        c.addView(remaining);
        TextView note = text("", 12, MUTED, false);
        gap(c, 8);
        c.addView(note);
        long completeAt = LaundryTiming.parse(completeTime);
        if (completeAt > 0L) pair(c, "预计洗完", completeTime);

        // Each run checks the captured screen token. Once the user leaves, the chain stops, even
        // if a tick was already queued.
        int token = screen;
        progressTask = new Runnable() {
            public void run() {
                if (isFinishing() || isDestroyed() || screen != token) return;
                long millis = LaundryTiming.remaining(completeAt, api.nowMillis());
                remaining.setText(LaundryTiming.duration(millis));
                if (completeAt <= 0L) note.setText("原服务尚未返回预计结束时间，可点击刷新状态。");
                else if (millis == 0L) note.setText("预计时间已到，仍需以设备和后台完成状态为准。");
                else note.setText("洗衣时间会受水压、衣物重量影响，此倒计时仅供参考。时间按北京时间显示。");
                // Ticks are rescheduled only while in the foreground and time remains. onStop
                // clears the queued tick, and onStart runs the task again.
                if (foreground && millis > 0L) progressTicker.postDelayed(this, 1_000L);
            }
        };
        progressTask.run();
    }
    /**
     * Logging out needs confirmation. It clears the stored session and redraws this screen, so the
     * logged-out state shows at once.
     */
    private void showAccount() {
        start("我的","功能少一点，使用轻一点。",2);
        LinearLayout c=card(); c.addView(text(logged()?"已登录":"还未登录",23,INK,true)); gap(c,8); c.addView(text(logged()?"已连接你的原服务账号。":"登录后使用设备并查看真实订单。",13,MUTED,false)); if(!logged())button(c,"手机号登录",true,v->showLogin()); else button(c,"退出登录",false,v->new AlertDialog.Builder(this).setTitle("退出当前账号？").setMessage("本机会清除登录状态，已有订单不受影响。").setNegativeButton("取消",null).setPositiveButton("退出",(d,w)->{session.clear();showAccount();}).show());
        LinearLayout payment=card(); payment.addView(text("付款方式",18,INK,true)); button(payment,"支付宝 · 默认付款方式",true,v->showPaymentMethods());
        LinearLayout about=card(); about.addView(text("生活轻享",18,INK,true)); pair(about,"版本","0.2.5 · 测试版"); pair(about,"核心功能","扫码 / 洗衣 / 烘干 / 订单"); button(about,"数据与隐私",false,v->alert("数据与隐私","手机号、验证码和业务请求直接提交至胖乖生活服务。本应用不接入广告或自有后台。支付宝付款会调用官方SDK，并依其服务及隐私规则处理支付所需信息。登录状态使用Android Keystore加密保存；退出登录会删除本机会话。相机仅在扫码页使用，不保存图像；仅在提交订单时读取定位并交由原服务校验。"));
    }
    /**
     * A static information screen with no requests. The back button returns to the account tab.
     */
    private void showPaymentMethods() {
        start("付款方式","下单时选择支付宝完成付款。",2);
        LinearLayout c=card(); c.addView(text("支付宝",24,TEAL,true)); pair(c,"设置","默认付款方式"); gap(c,8);
        c.addView(text("扫描设备并选择服务后，直接进入支付宝付款页。点击“支付宝支付”会创建订单并打开支付宝收银台，由你在支付宝确认付款。",14,INK,false));
        gap(c,8); c.addView(text("是否可用以这台设备当前订单返回的付款通道为准。",12,MUTED,false)); button(c,"返回我的",false,v->showAccount());
    }
    /**
     * Any non-scan tab, or any screen with a loaded device (device, services and checkout all use
     * tab 0), first returns home and forgets the device. Only the bare home screen passes back to
     * the system.
     */
    @Override public void onBackPressed() { if(page!=0||!currentGoods.isEmpty()){currentGoods="";currentDevice=null;showHome();}else super.onBackPressed(); }
    /**
     * Pending ticks are cleared before the task runs again, so the countdown never runs two chains
     * at once.
     */
    @Override protected void onStart() { super.onStart(); foreground=true; if(progressTask!=null){progressTicker.removeCallbacksAndMessages(null);progressTask.run();} }
    @Override protected void onStop() { foreground=false; progressTicker.removeCallbacksAndMessages(null); super.onStop(); }
    /**
     * api may be null when onCreate failed, hence the check. Both handlers are cleared so no
     * queued poll or tick runs after destruction.
     */
    @Override protected void onDestroy() { if(api!=null) api.close(); alipay.close(); if(smsTimer!=null) smsTimer.cancel(); if(locations!=null) locations.cancel(); polling.removeCallbacksAndMessages(null); progressTicker.removeCallbacksAndMessages(null); super.onDestroy(); }

    /**
     * Draws the scan glyph on a 100-unit grid scaled to the view width: four corner brackets,
     * three small squares and two short lines, stroked in white. At 116dp and density 3 the width
     * is 348px, so one unit is 3.48px and the 4-unit stroke is about 14px.
     */
    private static final class ScanIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ScanIcon(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            float unit = getWidth() / 100f; canvas.save(); canvas.scale(unit, unit); paint.setColor(0xffffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f);
            canvas.drawLine(20, 35, 20, 20, paint); canvas.drawLine(20, 20, 35, 20, paint);
            canvas.drawLine(65, 20, 80, 20, paint); canvas.drawLine(80, 20, 80, 35, paint);
            canvas.drawLine(20, 65, 20, 80, paint); canvas.drawLine(20, 80, 35, 80, paint);
            canvas.drawLine(65, 80, 80, 80, paint); canvas.drawLine(80, 65, 80, 80, paint);
            canvas.drawRect(32, 32, 43, 43, paint); canvas.drawRect(57, 32, 68, 43, paint); canvas.drawRect(32, 57, 43, 68, paint);
            canvas.drawLine(57, 57, 68, 57, paint); canvas.drawLine(57, 65, 68, 65, paint); canvas.restore();
        }
    }
}
