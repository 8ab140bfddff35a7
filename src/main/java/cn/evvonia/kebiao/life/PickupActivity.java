/*
 * Shows a signed-in user's parcel pickup identity code as a Code 128 barcode and lists their
 * waiting parcels, signing in to Taobao first when needed. Sign-in has three routes: a native SMS
 * login, a WebView login page, and a WebView security check when the SMS login answers RISK. Every
 * route ends the same way: it stores the cookie credential, hides the login panel and calls
 * fetchIdentity. Network work runs on plain threads. Each result comes back through ui or
 * uiIfCurrent, and the requestEpoch counter drops results from requests that were superseded or
 * belong to an account that was switched away. The identity code is cached in preferences with a
 * timestamp, and a handler timer fetches it again every three minutes while the screen is shown.
 */
package cn.evvonia.kebiao.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole screen is built in code, with no layout resources. Every field below is touched only
 * on the main thread, except requestEpoch and the values that callMtop writes from worker threads.
 */
public final class PickupActivity extends Activity {

    /**
     * Log tag for the timing and freshness traces in verifyAndFetch and showCode.
     */
    private static final String TAG = "YiKe.Pickup";

    /**
     * Only index 0 is ever read. It is the start page for openWebLogin, and the browser button
     * opens it too outside the security check.
     */
    private static final String[] LOGIN_URLS = {
            "https://login.m.taobao.com/havanaone/login/login.htm"
                    + "?bizEntrance=taobao_h5&bizName=taobao&loginFrom=wap_tb"
    };
    /**
     * Security-check page that doLogin loads when the RISK result's detail is not itself an http
     * URL.
     */
    private static final String IV_FALLBACK =
            "https://passport.taobao.com/iv/verify_modes.htm?bizScene=mobile";

    /**
     * Gateway API name sent through callMtop. The answer is searched for identityCode and phone.
     */
    private static final String API_IDENTITY =
            "mtop.cainiao.pickup.identity.getIdentityMessage";
    /**
     * Paged package query. requestMtopNative calls it with stationType XY and pageSize 20.
     */
    private static final String API_PACKAGES =
            "mtop.cainiao.pickup.search.queryMultiStationPackages";

    private static final String APP_KEY = "YOUR_APP_KEY";

    private static final String REFERER = "https://h5.m.taobao.com/";
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Preferences file that holds the identity-code cache (the keys below) and the account label
     * and fingerprint written by saveCredential.
     */
    private static final String PREF = "taobao";
    /**
     * The cached code. An empty string means there is no cache, and showCachedIdentity returns
     * false.
     */
    private static final String K_CODE = "id_code";
    /**
     * Epoch-millisecond time of the last saveIdentity, which decides freshness against
     * CACHE_TTL_MS.
     */
    private static final String K_AT = "id_at";
    /**
     * Phone returned by the identity API. It is only overwritten when a non-empty phone comes
     * back.
     */
    private static final String K_PHONE = "id_phone";

    /**
     * 170 seconds. This is ten seconds shorter than AUTO_REFRESH_MS, so when the timer fires the
     * cached code already counts as stale.
     */
    private static final long CACHE_TTL_MS = 170L * 1000;
    /**
     * Delay between automatic identity refreshes. scheduleAutoRefresh re-arms it after each
     * successful showCode.
     */
    private static final long AUTO_REFRESH_MS = 180L * 1000;

    private TextView status;
    private android.widget.ScrollView resultScroll;
    private android.widget.LinearLayout resultBox;
    private android.widget.LinearLayout identitySection;
    private TextView phoneView;
    private android.widget.ImageView qrView;
    private TextView codeView;
    private android.widget.LinearLayout packageBox;
    private Button parcelBtn;
    private android.widget.LinearLayout loginPanel;
    private EditText phoneInput;
    private Button sendBtn;
    private EditText codeInput;
    private Button loginBtn;
    private Button webLoginBtn;
    private Button browserBtn;
    private android.webkit.WebView web;
    private android.widget.FrameLayout webHolder;
    /**
     * Current signed-in credential, or null. The lambdas in verifyAndFetch compare against it by
     * reference so they can tell when an account switch happened while they were running.
     */
    private volatile TaobaoCookie cred;
    /**
     * SMS login session kept between the send-code and login steps. It also survives a RISK result
     * so onWebFinished can merge the WebView cookies into it.
     */
    private TaobaoSmsLogin login;


    /**
     * Incremented by switchAccount.
     */
    private int generation;
    // Bumped for every request; background results from an older epoch are dropped.
    private volatile int requestEpoch;
    /**
     * True from startRequest until the matching worker's finally block runs on the UI thread.
     * While it is set, new requests are refused.
     */
    private boolean requesting;

    /**
     * Phone from the identity API or the cache. When it is empty, the header shows cred.label()
     * instead of a masked number.
     */
    private String accountPhone = "";

    /**
     * Last identity code on screen. When it is non-empty, a refresh keeps the old barcode visible,
     * and showEnlarged has something to draw.
     */
    private String lastCode = "";
    /**
     * Error code of the last callMtop. It is written on the worker thread, so callers copy it into
     * a final local before posting it to the UI.
     */
    private String lastRet = "";
    /**
     * Set by fetchPackages and cleared only by switchAccount. Once set, the top refresh button and
     * onResume reload packages instead of the identity.
     */
    private boolean parcelMode;
    /**
     * Start time of the current request. showCode turns it into the elapsed seconds shown in the
     * status line.
     */
    private long requestStart;
    private final long activityStart = System.currentTimeMillis();
    /**
     * The one enlarged-barcode dialog. It is kept so that a reload or account switch can dismiss
     * it.
     */
    private android.app.Dialog enlargedDialog;
    /**
     * Main-looper handler used only for the auto-refresh timer. Calls to ui go through
     * runOnUiThread and do not pass through it.
     */
    private final android.os.Handler handler = new android.os.Handler(
            android.os.Looper.getMainLooper());
    private Runnable autoRefresh;

    /**
     * True when the code on screen is recent enough. A request then skips the identity call and
     * only loads packages.
     */
    private boolean identityFresh;


    /**
     * True only with a credential present that also reports itself authenticated. startRequest and
     * the auto refresh use it as a gate; callMtop makes the same check on its own copy of cred.
     */
    private boolean loggedIn() {
        return cred != null && cred.authenticated();
    }

    /**
     * Null checks let this run before onCreate has built every view. It also hides the WebView and
     * browser button, so any web login or check in progress is covered.
     */
    private void showLoginPanel() {
        if (identitySection != null) identitySection.setVisibility(android.view.View.GONE);
        if (parcelBtn != null) parcelBtn.setVisibility(android.view.View.GONE);
        if (loginPanel != null) loginPanel.setVisibility(android.view.View.VISIBLE);
        if (resultScroll != null) resultScroll.setVisibility(android.view.View.VISIBLE);
        if (web != null) web.setVisibility(android.view.View.GONE);
        if (browserBtn != null) browserBtn.setVisibility(android.view.View.GONE);
    }

    /**
     * Any failure while reading or parsing the stored token leaves cred null, and onCreate then
     * shows the login prompt.
     */
    private void restoreCredential() {
        try {
            String h = new SessionStore(this, SessionStore.TAOBAO).token();
            if (h != null && !h.isEmpty()) {
                TaobaoCookie c = TaobaoCookie.parse(h);
                if (c.authenticated()) cred = c;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The header goes to SessionStore, while the label and fingerprint go to plain preferences.
     * Failures are swallowed, so the login still works for this session even if nothing was saved.
     */
    private void saveCredential(TaobaoCookie c) {
        try {
            new SessionStore(this, SessionStore.TAOBAO).save(c.header());
            getSharedPreferences(PREF, MODE_PRIVATE).edit()
                    .putString("label", c.label())
                    .putString("fp", c.fingerprint())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * cred is cleared even when the store throws, so the in-memory state always ends up signed
     * out. The cached identity goes too, so no later account is shown this account's code.
     */
    private void clearCredential() {
        try {
            new SessionStore(this, SessionStore.TAOBAO).clear();
        } catch (Exception ignored) {
        }
        getSharedPreferences(PREF, MODE_PRIVATE).edit().remove(K_CODE).remove(K_AT).remove(K_PHONE).apply();
        cred = null;
    }

    /**
     * Called from onCreate after the cache was shown. With no credential it falls back to the
     * login panel.
     */
    private void verifyAndFetch() {
        TaobaoCookie c = cred;
        if (c == null) {
            showLoginPanel();
            return;
        }
        Log.i(TAG, "verifyAndFetch fresh=" + identityFresh + " codeLen=" + lastCode.length());
        // With a code younger than 170 seconds it does not check the session: it loads packages
        // only, and the timer renews the code later.
        if (identityFresh) {
            loginPanel.setVisibility(android.view.View.GONE);
            parcelBtn.setVisibility(android.view.View.VISIBLE);
            scheduleAutoRefresh();
            startRequest(true);
            return;
        }
        // TaobaoMtop.alive runs on a worker thread. Its answer is applied only if cred is still
        // the same object, so a switch to another account in the meantime is ignored.
        new Thread(() -> {
            boolean alive = TaobaoMtop.alive(c);
            ui(() -> {
                if (cred != c) return;
                if (alive) {
                    loginPanel.setVisibility(android.view.View.GONE);
                    parcelBtn.setVisibility(android.view.View.VISIBLE);
                    fetchIdentity();
                } else {
                    // An expired session is removed from the store as well, so the next launch
                    // does not try it again.
                    clearCredential();
                    showLoginPanel();
                    status.setText("淘宝登录已过期，用手机号重新登录一次。");
                }
            });
        }).start();
    }

    /**
     * Sends the SMS code on a worker thread. The TaobaoSmsLogin is stored in login only on
     * success, which doLogin needs as its first step.
     */
    private void doSendSms() {
        // Drops every non-digit before checking the length. For example, "138 1234-5678" becomes
        // 13812345678, which has 11 digits and is accepted.
        String phone = phoneInput.getText().toString().replaceAll("[^0-9]", "");
        if (phone.length() != 11) {
            status.setText("手机号要 11 位。");
            return;
        }
        // The button stays disabled until the worker reports back, so a double tap cannot start
        // two sends.
        sendBtn.setEnabled(false);
        status.setText("正在发验证码…");
        new Thread(() -> {
            TaobaoSmsLogin sms = new TaobaoSmsLogin();
            TaobaoSmsLogin.Result r = sms.sendSms(phone);
            ui(() -> {
                sendBtn.setEnabled(true);
                if (r.outcome == TaobaoSmsLogin.Outcome.DONE) {
                    login = sms;
                    status.setText("验证码已发到 " + maskPhone(phone)
                            + "：4 位数字，5 分钟内有效。");
                    codeInput.requestFocus();
                } else {
                    status.setText(r.detail);
                }
            });
        }).start();
    }

    /**
     * Completes the SMS login with the code the user typed. The result can be success, multiple
     * bound accounts, a security check, or an error message.
     */
    private void doLogin() {
        if (login == null) {
            status.setText("先点「发验证码」。");
            return;
        }
        String code = codeInput.getText().toString().trim();
        // Exactly four ASCII digits are required. "12345" and "12a4" are rejected without any
        // network call.
        if (!code.matches("\\d{4}")) {
            status.setText("验证码是 4 位数字。");
            return;
        }
        loginBtn.setEnabled(false);
        status.setText("正在登录…");
        // The session is captured before the thread starts, so a later change to login does not
        // affect this attempt.
        TaobaoSmsLogin l = login;
        new Thread(() -> {
            TaobaoSmsLogin.Result r = l.login(code);
            ui(() -> {
                loginBtn.setEnabled(true);
                if (r.outcome == TaobaoSmsLogin.Outcome.DONE) {
                    // On success the credential is stored, the SMS session and inputs are cleared,
                    // and the identity fetch starts right away.
                    cred = r.cookie;
                    saveCredential(cred);
                    login = null;
                    codeInput.setText("");
                    phoneInput.setText("");
                    loginPanel.setVisibility(android.view.View.GONE);
                    parcelBtn.setVisibility(android.view.View.VISIBLE);
                    status.setText("已登录（" + cred.label() + "），正在读取身份码…");
                    fetchIdentity();
                } else if (r.outcome == TaobaoSmsLogin.Outcome.NEED_SELECT) {
                    status.setText(r.detail
                            + "：这个手机号绑了多个淘宝号，先在淘宝 App 里解绑多余的，或换一个手机号。");
                } else if (r.outcome == TaobaoSmsLogin.Outcome.RISK) {
                    needRisk = true;
                    status.setText("淘宝要求过一次安全验证，正在打开验证页…");
                    // The detail is used as the check URL only when it starts with "http";
                    // otherwise IV_FALLBACK is loaded.
                    String verifyUrl = (r.detail != null && r.detail.startsWith("http"))
                            ? r.detail : IV_FALLBACK;
                    // Turning web-login mode off sends onWebFinished down the risk path. Seeding
                    // the cookies first lets the check page see the SMS session.
                    webLoginMode = false;
                    seedWebviewCookie(l.cookie());
                    // Reset before loading, so pageReady only turns true once this page finishes.
                    pageReady = false;
                    ensureWeb();
                    if (webHolder != null)
                        webHolder.setVisibility(android.view.View.VISIBLE);
                    if (web != null) web.setVisibility(android.view.View.VISIBLE);
                    if (browserBtn != null) browserBtn.setVisibility(android.view.View.VISIBLE);
                    verifyPage = verifyUrl;
                    if (web != null) web.loadUrl(verifyUrl);
                } else {
                    status.setText(r.detail);
                }
            });
        }).start();
    }


    /**
     * True while the WebView shows a security check whose cookies should be merged into login.
     */
    private boolean needRisk;
    /** The security-check page doLogin loaded last; the browser button opens it while needRisk. */
    private String verifyPage;
    /**
     * Set by onWebFinished and reset whenever a new page is loaded. No code here reads it.
     */
    private boolean pageReady;
    /**
     * True while the WebView shows the full web login. onWebFinished then harvests cookies once
     * the URL leaves the login hosts.
     */
    private boolean webLoginMode;

    /**
     * Opens the web login inside the activity. Any pending security check is abandoned by clearing
     * needRisk.
     */
    private void openWebLogin() {
        needRisk = false;
        webLoginMode = true;
        // Stops any page still loading before the new URL goes in, so a late onPageFinished from
        // that page is less likely to run against the new mode.
        if (web != null) web.stopLoading();
        ensureWeb();
        if (webHolder != null)
            webHolder.setVisibility(android.view.View.VISIBLE);
        if (web != null) {
            web.setVisibility(android.view.View.VISIBLE);
            web.loadUrl(LOGIN_URLS[0]);
        }
        if (browserBtn != null)
            browserBtn.setVisibility(android.view.View.VISIBLE);
        pageReady = false;
        status.setText("在这个页面里输手机号和验证码。登录完成后会自动读取身份码。");
    }

    /**
     * Builds a credential from the WebView cookie jar. It is accepted only if it reports itself
     * authenticated locally and then passes TaobaoMtop.alive on a worker thread.
     */
    private void harvestWebviewCredential() {
        String h = webviewCookieHeader();
        // Returns without a message when no cookies exist yet. The next finished page calls this
        // method again.
        if (h == null || h.isEmpty()) return;
        TaobaoCookie c = TaobaoCookie.parse(h);
        if (!c.authenticated()) return;
        new Thread(() -> {
            boolean alive = TaobaoMtop.alive(c);
            ui(() -> {
                // If the session is not alive, the WebView stays on screen so the user can keep
                // going, and a later page finish tries again.
                if (alive) {
                    webLoginMode = false;
                    needRisk = false;
                    cred = c;
                    saveCredential(cred);
                    if (web != null) {
                        web.stopLoading();
                        web.setVisibility(android.view.View.GONE);
                    }
                    if (webHolder != null) {
                        webHolder.setVisibility(android.view.View.GONE);
                    }
                    if (browserBtn != null)
                        browserBtn.setVisibility(android.view.View.GONE);
                    loginPanel.setVisibility(android.view.View.GONE);
                    parcelBtn.setVisibility(android.view.View.VISIBLE);
                    status.setText("已登录（" + cred.label() + "），正在读取身份码…");
                    fetchIdentity();
                } else {
                    status.setText("还没登录成功，请在页面里继续。");
                }
            });
        }).start();
    }

    /**
     * Called by the WebViewClient every time a page finishes. It chooses between the web-login and
     * security-check flows based on webLoginMode.
     */
    private void onWebFinished(String url) {
        pageReady = true;
        if (webLoginMode) {
            // A page on a login host means the login is not finished yet. Any other finished page
            // is taken as a possible logged-in state.
            if (url != null && !url.contains("login.m.taobao.com")
                    && !url.contains("login.taobao.com")) {
                harvestWebviewCredential();
            }
            return;
        }
        // The check path needs both the RISK flag and the SMS session that doLogin kept.
        if (!needRisk || login == null) return;
        String h = webviewCookieHeader();
        // An empty header means the check page has not set any cookies yet. The next
        // onPageFinished will come back here.
        if (h.isEmpty()) {
            status.setText("验证页还在加载，完成后会自动继续。");
            return;
        }
        TaobaoSmsLogin l = login;
        new Thread(() -> {
            // mergeWebviewCookie runs on the worker thread. Only when it reports success does the
            // session's combined cookie become the new credential.
            boolean ok = l.mergeWebviewCookie(h);
            TaobaoCookie c = ok ? l.cookie() : null;
            ui(() -> {
                if (ok && c != null) {
                    needRisk = false;
                    cred = c;
                    saveCredential(cred);
                    login = null;
                    if (web != null)
                        web.setVisibility(android.view.View.GONE);
                    if (webHolder != null)
                        webHolder.setVisibility(android.view.View.GONE);
                    if (browserBtn != null)
                        browserBtn.setVisibility(android.view.View.GONE);
                    loginPanel.setVisibility(android.view.View.GONE);
                    parcelBtn.setVisibility(android.view.View.VISIBLE);
                    status.setText("验证通过（" + c.label() + "），正在读取身份码…");
                    fetchIdentity();
                } else {
                    status.setText("验证还没通过，请在页面里继续完成。");
                }
            });
        }).start();
    }

    /**
     * Copies the SMS session's cookies into the WebView cookie jar for each origin listed, so the
     * check page runs as that session.
     */
    private void seedWebviewCookie(TaobaoCookie c) {
        if (c == null) return;
        String h = c.header();
        if (h == null || h.isEmpty()) return;
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.setAcceptCookie(true);
        String[] origins = {
                "https://passport.taobao.com",
                "https://login.taobao.com",
                "https://login.m.taobao.com",
                "https://www.taobao.com",
                "https://h5api.m.taobao.com",
                "https://market.m.taobao.com",
        };
        for (String origin : origins) {
            // Each pair in the header is set on its own with Path=/. For example, "a=1; b=2" gives
            // each origin the two cookies "a=1; Path=/" and "b=2; Path=/".
            for (String kv : h.split(";")) {
                String p = kv.trim();
                // Pieces with no '=' or with '=' at position 0, such as "=x", are skipped because
                // they have no cookie name.
                if (!p.isEmpty() && p.indexOf('=') > 0)
                    cm.setCookie(origin, p + "; Path=/");
            }
        }
        // Flushes to persistent storage so the cookies are in place before the check page asks for
        // them.
        cm.flush();
    }

    /**
     * Joins the cookies of three origins with "; ". A name present on several origins appears more
     * than once, and TaobaoCookie.parse receives all of them.
     */
    private String webviewCookieHeader() {
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        String[] origins = {
                "https://passport.taobao.com",
                "https://h5api.m.taobao.com",
                "https://www.taobao.com",
        };
        StringBuilder sb = new StringBuilder();
        for (String o : origins) {
            String c = cm.getCookie(o);
            if (c != null && !c.isEmpty()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Shows the cached code with its barcode right away, before any network call. It returns true
     * only if the cache is younger than CACHE_TTL_MS.
     */
    private boolean showCachedIdentity() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            String c = sp.getString(K_CODE, "");
            if (c == null || c.isEmpty()) return false;
            long at = sp.getLong(K_AT, 0L);
            // For example, with a cache saved 100 seconds ago, 100000 ms is less than 170000, so
            // it is fresh. At 200 seconds it is shown but is stale.
            boolean fresh = System.currentTimeMillis() - at < CACHE_TTL_MS;
            // The cached phone replaces accountPhone when the header already shows text or when no
            // phone is known yet.
            if (!phoneView.getText().toString().isEmpty() || accountPhone.isEmpty()) {
                accountPhone = sp.getString(K_PHONE, "");
            }
            // identityFresh stays false until the display has finished. If an exception is thrown
            // partway through, the method returns false with the flag still false, and a full
            // fetch follows.
            identityFresh = false;
            lastCode = c;
            identitySection.setVisibility(android.view.View.VISIBLE);
            codeView.setText(c);
            // Needs cred to be non-null when accountPhone is empty. onCreate only calls this after
            // restoreCredential has set it, and any exception is caught below.
            phoneView.setText(accountPhone.isEmpty() ? cred.label() : maskPhone(accountPhone));
            android.graphics.Bitmap bmp = renderBarcode(c,
                    Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f),
                    dp(160));
            if (bmp != null) {
                qrView.setImageBitmap(bmp);
                qrView.setVisibility(android.view.View.VISIBLE);
            }
            resultScroll.setVisibility(android.view.View.VISIBLE);
            // The stale cache is still left on screen. Only the flag and the return value show its
            // age.
            identityFresh = fresh;
            return fresh;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Stamps the current time as the cache time. A null code is stored as empty, which disables
     * the cache on the next launch.
     */
    private void saveIdentity(String code, String phone) {
        try {
            android.content.SharedPreferences.Editor e = getSharedPreferences(PREF, MODE_PRIVATE).edit();
            e.putString(K_CODE, code == null ? "" : code);
            e.putLong(K_AT, System.currentTimeMillis());
            // An empty phone keeps the earlier stored phone instead of erasing it.
            if (phone != null && !phone.isEmpty()) e.putString(K_PHONE, phone);
            e.apply();
        } catch (Exception ignored) {
        }
    }
    private int loginTry;


    /**
     * Creates the WebView lazily, the first time a web flow needs it. It does nothing until
     * onCreate has created webHolder.
     */
    private void ensureWeb() {
        if (web != null || webHolder == null) return;
        web = new android.webkit.WebView(this);
        android.webkit.WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setJavaScriptCanOpenWindowsAutomatically(true);
        st.setSupportMultipleWindows(false);
        st.setLoadWithOverviewMode(true);
        st.setUseWideViewPort(true);
        // Every finished page goes to onWebFinished. Errors are reported only for the main frame,
        // and links stay inside this WebView.
        web.setWebViewClient(new android.webkit.WebViewClient() {
            @Override public void onPageFinished(android.webkit.WebView v, String url) {
                onWebFinished(url);
            }
            @Override public void onReceivedError(android.webkit.WebView v,
                    android.webkit.WebResourceRequest request,
                    android.webkit.WebResourceError error) {
                // Failures in sub-resources such as images or scripts are ignored. Only a failed
                // main page replaces the status text.
                if (request == null || !request.isForMainFrame()) return;
                int code = error == null ? 0 : error.getErrorCode();
                String msg = error == null ? "" : String.valueOf(error.getDescription());
                status.setText("验证页没打开（错误 " + code + "：" + msg + "）。"
                        + "检查网络后点「刷新」重试。");
            }
            // Returning false lets the WebView itself load every navigation, so redirects from the
            // login pages stay in the app.
            @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String u) {
                return false;
            }
        });
        // Console output is swallowed, and JavaScript alerts are confirmed without a dialog so the
        // page's script keeps running.
        web.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage msg) {
                return true;
            }
            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String msg,
                    android.webkit.JsResult result) {
                result.confirm();
                return true;
            }
        });
        webHolder.addView(web, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        // Third-party cookies are enabled for this WebView, so cookies that the login pages set
        // for other hosts are kept.
        cm.setAcceptThirdPartyCookies(web, true);
    }



    /**
     * Clears identityFresh first, so requestMtopNative really calls the identity API instead of
     * skipping to packages.
     */
    private void fetchIdentity() {
        identityFresh = false;
        startRequest(false);
    }

    /**
     * Switches the screen into parcel mode for good. The old list is cleared only when no request
     * is running, because otherwise startRequest refuses and the current list must stay.
     */
    private void fetchPackages() {
        parcelMode = true;
        resultScroll.setVisibility(android.view.View.VISIBLE);
        if (!requesting && packageBox != null) packageBox.removeAllViews();
        startRequest(true);
    }

    /**
     * Single entry point for network loads. It refuses when a request is already running or when
     * there is no login, then bumps requestEpoch and starts a worker thread.
     */
    private void startRequest(boolean parcel) {
        if (requesting) {
            status.setText("请求进行中，完成后可再点「刷新」。");
            return;
        }
        if (!loggedIn()) {
            status.setText("还没登录淘宝。先用手机号登录一次，再点「刷新」。");
            showLoginPanel();
            return;
        }
        requesting = true;
        requestStart = System.currentTimeMillis();
        // An identity refresh clears the package list and closes the enlarged dialog. The old
        // barcode is hidden only if there was none to keep.
        if (!parcel) {
            if (lastCode.isEmpty()) {
                codeView.setText("");
                qrView.setImageDrawable(null);
                identitySection.setVisibility(android.view.View.GONE);
            }
            packageBox.removeAllViews();
            if (enlargedDialog != null && enlargedDialog.isShowing()) enlargedDialog.dismiss();
        }
        // The worker captures this epoch. For example, if the epoch becomes 5 and switchAccount
        // then raises it to 6, every UI update from this worker is dropped.
        final int epoch = ++requestEpoch;
        status.setText(parcel ? "正在读取待取包裹…"
                : (lastCode.isEmpty() ? "正在读取身份码…" : "正在刷新身份码（旧码先留着）…"));
        new Thread(() -> {
            try {
                requestMtopNative(parcel, epoch);
            } finally {
                ui(() -> {
                    if (epoch == requestEpoch) requesting = false;
                });
            }
        }).start();
    }

    /**
     * Posts action to the UI thread. There it runs only if the epoch is still current and the
     * activity is neither finishing nor destroyed.
     */
    private void uiIfCurrent(int epoch, Runnable action) {
        ui(() -> {
            if (epoch == requestEpoch && !isFinishing() && !isDestroyed()) action.run();
        });
    }



    /**
     * Runs on the worker thread. It returns the JSON on success and null otherwise, leaving a code
     * in lastRet that explain can turn into a message.
     */
    private JSONObject callMtop(String api, String dataJson) {
        // One read of cred, so an account switch on the main thread cannot null it in between.
        TaobaoCookie c = cred;
        if (c == null || !c.authenticated()) {
            lastRet = "NO_LOGIN";
            return null;
        }
        TaobaoMtop.Result r = TaobaoMtop.call(c, api, "1.0", dataJson, true);
        // A missing ret becomes empty. explain treats empty as "no content returned".
        lastRet = r.ret == null ? "" : r.ret;
        if (r.ok()) return r.json;
        // RELOGIN always maps to a session-expired code. RISK and LIMIT are filled in only when
        // the gateway's own ret was empty, so a more specific gateway code wins.
        if (r.status == TaobaoMtop.Status.RELOGIN) lastRet = "FAIL_SYS_SESSION_EXPIRED::Session过期";
        if (r.status == TaobaoMtop.Status.RISK && lastRet.isEmpty()) lastRet = "RISK";
        if (r.status == TaobaoMtop.Status.LIMIT && lastRet.isEmpty()) lastRet = "LIMIT";
        return null;
    }

    /**
     * Runs on the worker thread that startRequest started, with its parcel flag and request epoch.
     */
    private void requestMtopNative(boolean parcel, int epoch) {
        // Parcel requests, and identity requests while the code is still fresh, go straight to the
        // package pages.
        boolean skipIdentity = parcel || identityFresh;
        boolean identityOk = true;

        // An identity failure sets identityOk false but does not stop the method. Packages still
        // load, and the final status leaves the identity error in place.
        if (!skipIdentity) {
            JSONObject identity = callMtop(API_IDENTITY, "{}");
            if (identity == null) {
                // Copied into a final local because lastRet is overwritten by the package calls
                // before the UI runnable runs.
                final String ret = lastRet;
                uiIfCurrent(epoch, () -> status.setText("没读到身份码：" + explain(ret)));
                identityOk = false;
            } else {
                String code = deepString(identity, "identityCode");
                String phone = deepString(identity, "phone");
                if (!code.isEmpty()) {
                    saveIdentity(code, phone);
                    uiIfCurrent(epoch, () -> {
                        if (!phone.isEmpty()) accountPhone = phone;
                        showCode(code);
                    });
                } else {
                    uiIfCurrent(epoch,
                            () -> status.setText("身份码接口成功但没有返回身份码。"));
                    identityOk = false;
                }
            }
        }

        // all collects the packages from every page. seen holds waybill numbers so an entry
        // repeated on another page is counted once.
        JSONArray all = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        // At most three pages of 20 are requested. The loop stops early on an empty page, an error
        // or a missing station list.
        for (int page = 1; page <= 3; page++) {
            // Stops without any UI update once a newer request or an account switch has bumped the
            // epoch.
            if (epoch != requestEpoch) return;
            // For example, page 2 sends {"stationType":"XY","pageNo":2,"pageSize":20}.
            String pkgData = "{\"stationType\":\"XY\",\"pageNo\":" + page + ",\"pageSize\":20}";
            JSONObject reply = callMtop(API_PACKAGES, pkgData);
            if (reply == null) {
                final String ret = lastRet;
                uiIfCurrent(epoch, () -> {
                    // If earlier pages did load in an identity refresh, their count is shown next
                    // to the error and those packages stay listed.
                    if (parcel || all.length() == 0) {
                        status.setText("包裹请求失败：" + explain(ret));
                    } else {
                        status.setText("已显示 " + all.length()
                                + " 件；后续页请求失败：" + explain(ret));
                    }
                    renderPackages(all);
                });
                return;
            }
            // The station list sits two levels down, at data.data.stationPackageAssembleList. Any
            // missing level counts as no list.
            JSONObject root = reply.optJSONObject("data");
            JSONObject inner = root == null ? null : root.optJSONObject("data");
            JSONArray stations = inner == null ? null
                    : inner.optJSONArray("stationPackageAssembleList");
            if (stations == null) {
                uiIfCurrent(epoch, () -> {
                    renderPackages(all);
                    status.setText("包裹响应缺少站点列表，暂时无法解析"
                            + (all.length() == 0 ? "。" : "；已显示前面页的 " + all.length() + " 件。"));
                });
                return;
            }
            collectPackages(stations, all, seen);
            // An empty page means there are no further pages.
            if (stations.length() == 0) break;
        }

        // The final status text is written only for parcel requests or after a successful identity
        // step. After a failed identity call, its error text stays visible.
        final boolean identityDone = identityOk;
        uiIfCurrent(epoch, () -> {
            renderPackages(all);
            if (parcel || identityDone) {
                status.setText(all.length() == 0
                        ? "当前没有可确认的待取件。"
                        : "待取件已刷新（" + timeLabel() + "）。");
            }
        });
    }

    /**
     * Looks for key in data.data first, then in data, then at the top level. The first level that
     * has the key wins, even if its value is empty.
     */
    private String deepString(JSONObject root, String key) {
        JSONObject data = root.optJSONObject("data");
        JSONObject inner = data == null ? null : data.optJSONObject("data");
        if (inner != null && inner.has(key)) return inner.optString(key, "");
        if (data != null && data.has(key)) return data.optString(key, "");
        return root.optString(key, "");
    }

    /**
     * Flattens stations, then groups, then waybills into simple objects with the fields code,
     * pickup, name, station and status, appended to out.
     */
    private void collectPackages(JSONArray stations, JSONArray out, Set<String> seen) {
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.optJSONObject(i);
            if (station == null) continue;
            JSONObject stationMessage = station.optJSONObject("stationMessageDTO");
            String stationName = stationMessage == null ? "" : firstOf(stationMessage, "stationName", "name");
            // The station name comes from stationMessageDTO.stationName or .name, with the station
            // object's own stationName as the last fallback.
            if (stationName.isEmpty()) stationName = firstOf(station, "stationName");
            JSONArray groups = station.optJSONArray("groupList");
            if (groups == null) continue;
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.optJSONObject(g);
                JSONArray waybills = group == null ? null : group.optJSONArray("certainPickupWaybillList");
                if (waybills == null) continue;
                for (int j = 0; j < waybills.length(); j++) {
                    JSONObject waybill = waybills.optJSONObject(j);
                    if (waybill == null) continue;
                    String waybillNo = firstOf(waybill, "waybillNo");
                    // Only waybills with a number and a status of exactly "3" are considered.
                    if (waybillNo.isEmpty() || !"3".equals(firstOf(waybill, "status"))) {
                        continue;
                    }
                    String sign = firstOf(waybill, "signTime");
                    // Kept only if it has no sign time and pickedWaybill is not "true", in any
                    // letter case.
                    boolean keep = sign.isEmpty() && !"true".equalsIgnoreCase(firstOf(waybill, "pickedWaybill"));
                    if (!keep) continue;
                    // Set.add returns false for a waybill number already seen on this or an
                    // earlier page, so duplicates are skipped.
                    if (!seen.add(waybillNo)) continue;
                    String code = firstOf(waybill, "pickupCode");
                    // Masked pickup codes are useless to show.
                    if (code.contains("*") || code.contains("•")) code = "";
                    JSONObject p = new JSONObject();
                    try {
                        // code holds the waybill number, while pickup holds the pickup code, which
                        // may be empty.
                        p.put("code", waybillNo);
                        p.put("pickup", code);
                        p.put("name", firstOf(waybill, "packageName", "goodsName", "itemName"));
                        p.put("station", stationName);
                        p.put("status", "待取件");
                        out.put(p);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns the first key whose trimmed value is neither empty nor the text "null" in any case.
     * For example, name "null" with itemName "Book" gives "Book".
     */
    private String firstOf(JSONObject obj, String... keys) {
        for (String k : keys) {
            String v = obj.optString(k, "").trim();
            // optString turns a JSON null into the text "null", so that text is treated as
            // missing.
            if (!v.isEmpty() && !"null".equalsIgnoreCase(v)) return v;
        }
        return "";
    }

    /**
     * Turns a lastRet code into a message for the user. The checks run in order and the first
     * match wins. Anything unknown is shown as it is.
     */
    private String explain(String ret) {
        if (ret == null || ret.isEmpty()) return "淘宝没返回内容，点「刷新」重试。";
        if ("NO_LOGIN".equals(ret)) return "还没登录淘宝：在下方输入手机号收 4 位验证码登录一次，再点「刷新」。";
        // "NET:" and "HTTP_" are prefixes. The rest of the string, such as "503" in "HTTP_503", is
        // put into the message.
        if (ret.startsWith("NET:")) return "网络请求失败（" + ret.substring(4) + "）。检查网络后点「刷新」。";
        if (ret.startsWith("HTTP_")) return "网关返回 " + ret.substring(5) + "，稍后点「刷新」重试。";
        // This comes before the generic LIMIT check, so TRAFFIC_LIMIT and FAIL_BIZ_SYS_LIMIT give
        // the risk-control message instead of "too frequent".
        if ("RISK".equals(ret) || ret.contains("RGV587_ERROR") || ret.contains("TRAFFIC_LIMIT")
                || ret.contains("FAIL_BIZ_SYS_LIMIT") || "punish".equals(ret))
            return "触发淘宝风控：等 10 分钟或换网络（切换 Wi-Fi/流量）再试，别连点。";
        if (ret.contains("SESSION_EXPIRED") || ret.contains("SESSION_EXOIRED"))
            return "淘宝登录已失效：点右上「换号」用手机号重新登录一次。";
        if (ret.contains("TOKEN_EMPTY") || ret.contains("TOKEN_EXPIRED") || ret.contains("TOKEN_EXOIRED"))
            return "票据刷新失败：点「刷新」再试一次（会自动重签）。";
        if (ret.contains("waybill-5026") || ret.contains("手淘用户不存在"))
            return "这个淘宝账号在菜鸟驿站还没有档案。请先在手机淘宝里打开一次「菜鸟驿站」，再回来刷新。";
        if (ret.contains("FAIL_SYS_ILLEGAL_ACCESS"))
            return "网关偶发拒绝：等几秒点「刷新」；连续失败就换网络。";
        if (ret.contains("FAIL_SYS_API_NOT_FOUNDED"))
            return "接口名写错了（代码问题，不是登录问题）。";
        // Catches the plain "LIMIT" that callMtop sets and any other code containing LIMIT that
        // the checks above did not handle.
        if (ret.contains("LIMIT")) return "请求太频繁，等一会儿再点「刷新」。";
        return ret;
    }

    /**
     * Every UI update from a worker thread goes through here. Unlike uiIfCurrent, it does not
     * check the epoch or the activity state.
     */
    private void ui(Runnable r) {
        runOnUiThread(r);
    }


    /**
     * Builds the whole view tree first, because restoreCredential, showCachedIdentity and
     * verifyAndFetch below all use these views.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF4F6F9);

        android.widget.LinearLayout topBar = new android.widget.LinearLayout(this);
        topBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(8), dp(10), dp(16), 0);
        Button back = new Button(this);
        back.setText("‹");
        back.setAllCaps(false);
        back.setBackground(null);
        back.setTextColor(0xFF111820);
        back.setTextSize(26f);
        back.setPadding(0, 0, 0, 0);
        back.setMinWidth(0);
        back.setMinHeight(0);
        back.setGravity(android.view.Gravity.CENTER);
        back.setStateListAnimator(null);
        back.setOnClickListener(v -> finish());
        topBar.addView(back, new android.widget.LinearLayout.LayoutParams(dp(40), dp(40)));
        topBar.addView(new TextView(this), new android.widget.LinearLayout.LayoutParams(0, 1, 1));
        Button switchBtn = ghost("换号");
        switchBtn.setOnClickListener(v -> switchAccount());
        android.widget.LinearLayout.LayoutParams swp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
        swp.leftMargin = dp(6);
        topBar.addView(switchBtn, swp);
        Button topRefresh = ghost("刷新");
        // After packages have been opened once, the top refresh button keeps reloading packages.
        // The card's own refresh button always reloads the identity.
        topRefresh.setOnClickListener(v -> {
            if (parcelMode) {
                fetchPackages();
            } else {
                fetchIdentity();
            }
        });
        android.widget.LinearLayout.LayoutParams trp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
        trp.leftMargin = dp(8);
        topBar.addView(topRefresh, trp);
        root.addView(topBar);

        android.widget.LinearLayout hero = new android.widget.LinearLayout(this);
        hero.setOrientation(android.widget.LinearLayout.VERTICAL);
        hero.setPadding(dp(20), dp(12), dp(20), 0);
        TextView eyebrow = new TextView(this);
        eyebrow.setText("校园快递");
        eyebrow.setTextSize(12.5f);
        eyebrow.setTextColor(0xFF8A93A6);
        hero.addView(eyebrow);
        TextView title = new TextView(this);
        title.setText("取件");
        title.setTextSize(27f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(-0.02f);
        title.setTextColor(0xFF111820);
        title.setPadding(0, dp(2), 0, 0);
        hero.addView(title);
        root.addView(hero);

        status = new TextView(this);
        status.setTextSize(12.5f);
        status.setLineSpacing(dp(3), 1f);
        status.setPadding(dp(20), dp(9), dp(20), dp(2));
        status.setTextColor(0xFF6E7888);
        root.addView(status);

        resultScroll = new android.widget.ScrollView(this);
        resultScroll.setFillViewport(true);
        resultBox = new android.widget.LinearLayout(this);
        resultBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        resultBox.setPadding(dp(16), dp(6), dp(16), dp(28));

        identitySection = card();
        identitySection.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        identitySection.setVisibility(android.view.View.GONE);
        resultBox.addView(identitySection, mlp(0, 0));

        android.widget.LinearLayout bindRow = new android.widget.LinearLayout(this);
        bindRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        identitySection.addView(bindRow, mlp(0, 0));
        phoneView = new TextView(this);
        phoneView.setTextSize(20f);
        phoneView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        phoneView.setLetterSpacing(-0.01f);
        phoneView.setTextColor(0xFF111820);
        bindRow.addView(phoneView, new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = new TextView(this);
        badge.setText("已认证");
        badge.setTextSize(11.5f);
        badge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        badge.setTextColor(0xFF10A05A);
        badge.setBackground(pill(0xFFE8F8F0, dp(9)));
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        bindRow.addView(badge);

        qrView = new android.widget.ImageView(this);
        qrView.setAdjustViewBounds(true);
        android.widget.LinearLayout.LayoutParams qp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(150));
        qp.topMargin = dp(14);
        qp.gravity = android.view.Gravity.CENTER;
        identitySection.addView(qrView, qp);

        codeView = new TextView(this);
        codeView.setTextSize(15f);
        codeView.setGravity(android.view.Gravity.CENTER);
        codeView.setLetterSpacing(0.06f);
        codeView.setTypeface(android.graphics.Typeface.MONOSPACE);
        codeView.setTextColor(0xFF5A6476);
        codeView.setTextIsSelectable(true);
        codeView.setPadding(0, dp(10), 0, dp(14));
        identitySection.addView(codeView);

        android.widget.LinearLayout actRow = new android.widget.LinearLayout(this);
        actRow.setGravity(android.view.Gravity.CENTER);
        Button refreshBtn = ghost("刷新");
        refreshBtn.setOnClickListener(v -> fetchIdentity());
        Button bigBtn = ghost("放大");
        bigBtn.setOnClickListener(v -> showEnlarged());
        android.widget.LinearLayout.LayoutParams bp1 = new android.widget.LinearLayout.LayoutParams(
                0, dp(40), 1);
        bp1.rightMargin = dp(8);
        actRow.addView(refreshBtn, bp1);
        actRow.addView(bigBtn, new android.widget.LinearLayout.LayoutParams(0, dp(40), 1));
        identitySection.addView(actRow, mlp(0, 0));

        parcelBtn = new Button(this);
        parcelBtn.setText("查看待取件");
        parcelBtn.setAllCaps(false);
        skin(parcelBtn, false);
        parcelBtn.setOnClickListener(v -> fetchPackages());
        parcelBtn.setVisibility(android.view.View.GONE);
        android.widget.LinearLayout.LayoutParams pbp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        pbp.topMargin = dp(12);
        resultBox.addView(parcelBtn, pbp);

        packageBox = new android.widget.LinearLayout(this);
        packageBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        packageBox.setPadding(0, dp(14), 0, 0);
        resultBox.addView(packageBox);

        loginPanel = new android.widget.LinearLayout(this);
        loginPanel.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout lcard = card();
        loginPanel.addView(lcard, mlp(0, 0));

        TextView lh = new TextView(this);
        lh.setText("一次性登录");
        lh.setTextSize(12.5f);
        lh.setTextColor(0xFF8A93A6);
        lcard.addView(lh);
        TextView lt = new TextView(this);
        lt.setText("登录淘宝");
        lt.setTextSize(21f);
        lt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        lt.setLetterSpacing(-0.01f);
        lt.setTextColor(0xFF111820);
        lt.setPadding(0, dp(2), 0, dp(8));
        lcard.addView(lt);
        TextView ln = new TextView(this);
        ln.setText("只收 4 位短信验证码，手机号不保存。登录态加密存在本机，杀掉进程也还在。");
        ln.setTextSize(12.5f);
        ln.setLineSpacing(dp(3), 1f);
        ln.setTextColor(0xFF788091);
        ln.setPadding(0, 0, 0, dp(14));
        lcard.addView(ln);

        android.widget.LinearLayout srow = new android.widget.LinearLayout(this);
        srow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        phoneInput = new EditText(this);
        phoneInput.setHint("淘宝绑定手机号");
        phoneInput.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phoneInput.setTextSize(16f);
        field(phoneInput);
        srow.addView(phoneInput, new android.widget.LinearLayout.LayoutParams(
                0, dp(46), 1));
        sendBtn = new Button(this);
        sendBtn.setText("发验证码");
        sendBtn.setAllCaps(false);
        skin(sendBtn, true);
        sendBtn.setOnClickListener(v -> doSendSms());
        android.widget.LinearLayout.LayoutParams sbp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
        sbp.leftMargin = dp(8);
        srow.addView(sendBtn, sbp);
        lcard.addView(srow);

        android.widget.LinearLayout lrow = new android.widget.LinearLayout(this);
        lrow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams lr = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lr.topMargin = dp(10);
        lcard.addView(lrow, lr);
        codeInput = new EditText(this);
        codeInput.setHint("4 位验证码");
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeInput.setTextSize(16f);
        field(codeInput);
        lrow.addView(codeInput, new android.widget.LinearLayout.LayoutParams(
                0, dp(46), 1));
        loginBtn = new Button(this);
        loginBtn.setText("登录");
        loginBtn.setAllCaps(false);
        skin(loginBtn, true);
        loginBtn.setOnClickListener(v -> doLogin());
        android.widget.LinearLayout.LayoutParams lbp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
        lbp.leftMargin = dp(8);
        lrow.addView(loginBtn, lbp);

        webLoginBtn = new Button(this);
        webLoginBtn.setText("换号登录（在淘宝网页里输手机号）");
        webLoginBtn.setAllCaps(false);
        skin(webLoginBtn, false);
        android.widget.LinearLayout.LayoutParams wbp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        wbp.topMargin = dp(10);
        lcard.addView(webLoginBtn, wbp);
        webLoginBtn.setOnClickListener(v -> openWebLogin());

        resultBox.addView(loginPanel, mlp(0, 0));

        browserBtn = new Button(this);
        browserBtn.setText("用系统浏览器打开验证页");
        browserBtn.setAllCaps(false);
        skin(browserBtn, false);
        browserBtn.setVisibility(android.view.View.GONE);
        browserBtn.setOnClickListener(v -> {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                        needRisk ? verifyPage : LOGIN_URLS[0]));
                startActivity(it);
                status.setText("已打开系统浏览器。完成验证后回到本页点「刷新」。");
            } catch (Exception e) {
                status.setText("没有可用的系统浏览器。");
            }
        });
        android.widget.LinearLayout.LayoutParams bbp = new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        bbp.topMargin = dp(10);
        resultBox.addView(browserBtn, bbp);

        resultScroll.addView(resultBox);
        root.addView(resultScroll, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The WebView container shares the vertical space equally with the scroll view, and stays
        // hidden until a web flow shows it.
        webHolder = new android.widget.FrameLayout(this);
        webHolder.setVisibility(android.view.View.GONE);
        root.addView(webHolder, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        // Cookies are accepted globally before any WebView exists, so the first web page can
        // already store them.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        restoreCredential();
        if (cred != null && cred.authenticated()) {
            loginPanel.setVisibility(android.view.View.GONE);
            parcelBtn.setVisibility(android.view.View.VISIBLE);
            // The cached code appears before any network call. The status says whether it is a
            // fresh cache or a fetch is on its way.
            boolean freshShown = showCachedIdentity();
            status.setText(freshShown
                    ? "已登录（" + cred.label() + "） · 本机缓存的身份码"
                    : "已登录（" + cred.label() + "），正在读取身份码…");
            // This may run while the cache is stale. Either way, verifyAndFetch decides between
            // loading packages only and checking the session before refreshing the identity.
            verifyAndFetch();
        } else {
            status.setText("用淘宝手机号登录一次，之后打开就是身份码。");
        }
    }

    /**
     * Called through uiIfCurrent only. Since switchAccount bumps the epoch, cred is still set when
     * this reads cred.label().
     */
    private void showCode(String code) {
        lastCode = code;
        identitySection.setVisibility(android.view.View.VISIBLE);
        codeView.setText(code);
        phoneView.setText(accountPhone.isEmpty() ? cred.label() : maskPhone(accountPhone));
        // For example, on a screen 1080 pixels wide with density 2.75, the barcode is round(885.6)
        // = 886 by dp(160) = 440 pixels.
        android.graphics.Bitmap bmp = renderBarcode(code,
                Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f),
                dp(160));
        if (bmp != null) {
            qrView.setImageBitmap(bmp);
            qrView.setVisibility(android.view.View.VISIBLE);
        }
        resultScroll.setVisibility(android.view.View.VISIBLE);
        // A new code means the login is complete, so any web flow still on screen is hidden.
        if (web != null) web.setVisibility(android.view.View.GONE);
        if (webHolder != null) webHolder.setVisibility(android.view.View.GONE);
        if (browserBtn != null) browserBtn.setVisibility(android.view.View.GONE);
        // Marks the code as fresh, so a request before the next fetchIdentity loads packages only.
        identityFresh = true;
        // requestStart is 0 only before the first request. In that case no elapsed time is added
        // to the status.
        long cost = requestStart > 0L ? System.currentTimeMillis() - requestStart : 0L;
        Log.i(TAG, "showCode cost=" + cost + "ms sinceOpen="
                + (System.currentTimeMillis() - activityStart) + "ms");
        status.setText("身份码已刷新（" + timeLabel()
                + (cost > 0L ? " · " + String.format(java.util.Locale.CHINA, "%.1fs", cost / 1000.0) : "")
                + "），过期会自动换新的。");
        // Each new code restarts the 180-second timer, so exactly one refresh is pending after
        // this.
        scheduleAutoRefresh();
    }

    /**
     * Rebuilds the package list from scratch each time, so calling it with the same list twice
     * does not duplicate rows.
     */
    private void renderPackages(JSONArray list) {
        if (packageBox == null) return;
        packageBox.removeAllViews();
        // An empty list leaves the box empty. The message about it is set in the status line by
        // the caller.
        if (list == null || list.length() == 0) return;
        resultScroll.setVisibility(android.view.View.VISIBLE);
        TextView head = new TextView(this);
        head.setText("待取件 · " + list.length() + " 件");
        head.setTextSize(16f);
        head.setTypeface(null, android.graphics.Typeface.BOLD);
        head.setTextColor(0xFF1A2535);
        head.setPadding(0, 0, 0, dp(10));
        packageBox.addView(head);
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) continue;
            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(16));
            bg.setColor(0xFFFFFFFF);
            row.setBackground(bg);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setElevation(dp(1));
            android.widget.LinearLayout.LayoutParams rp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = dp(8);
            row.setLayoutParams(rp);
            String name = p.optString("name", "");
            String pickup = p.optString("pickup", "");
            String station = p.optString("station", "");
            String state = p.optString("status", "");

            TextView nameView = new TextView(this);
            // The fallback label counts by list index plus one, including entries skipped as null.
            if (name.isEmpty()) name = "包裹 " + (i + 1);
            nameView.setText(name);
            nameView.setTextSize(14f);
            nameView.setTextColor(0xFF1A2535);
            row.addView(nameView);

            TextView pickupView = new TextView(this);
            pickupView.setText(pickup.isEmpty()
                    ? "取件码未公开；凭真实运单号咨询驿站"
                    : "取件码 " + pickup);
            // A real pickup code is shown large. The notice that the code is hidden uses the
            // smaller size.
            pickupView.setTextSize(pickup.isEmpty() ? 13f : 20f);
            pickupView.setTypeface(null, android.graphics.Typeface.BOLD);
            pickupView.setTextColor(0xFF10A05A);
            pickupView.setPadding(0, dp(4), 0, 0);
            row.addView(pickupView);

            TextView waybillView = new TextView(this);
            waybillView.setText("运单号 " + p.optString("code", ""));
            waybillView.setTextSize(12f);
            waybillView.setTextColor(0xFF8C94A2);
            row.addView(waybillView);

            if (!station.isEmpty() || !state.isEmpty()) {
                TextView meta = new TextView(this);
                meta.setText((station + (state.isEmpty() ? "" : " · " + state)).trim());
                meta.setTextSize(11f);
                meta.setTextColor(0xFF9299A8);
                meta.setPadding(0, dp(4), 0, 0);
                row.addView(meta);
            }
            packageBox.addView(row);
        }
    }

    /**
     * Does nothing without a code or while the dialog is already open, so repeated taps never
     * stack dialogs.
     */
    private void showEnlarged() {
        if (lastCode.isEmpty()) return;
        if (enlargedDialog != null && enlargedDialog.isShowing()) return;
        android.widget.ImageView big = new android.widget.ImageView(this);
        big.setAdjustViewBounds(true);
        // Drawn at 95% of the screen width and dp(260) high. If renderBarcode fails, it returns
        // null and the dialog shows only padding.
        big.setImageBitmap(renderBarcode(lastCode,
                Math.round(getResources().getDisplayMetrics().widthPixels * 0.95f),
                dp(260)));
        big.setPadding(dp(16), dp(30), dp(16), dp(30));
        big.setBackgroundColor(0xFFFFFFFF);
        enlargedDialog = new android.app.AlertDialog.Builder(this)
                .setView(big)
                .setPositiveButton("关闭", null)
                .create();
        enlargedDialog.show();
    }

    /**
     * The Runnable is created once and reused, so removeCallbacks can find it. The timer fires
     * only while logged in and while the activity is alive.
     */
    private void scheduleAutoRefresh() {
        if (autoRefresh == null) {
            autoRefresh = () -> {
                if (isFinishing() || isDestroyed()) return;
                if (loggedIn()) {
                    status.setText("正在自动刷新身份码…");
                    fetchIdentity();
                }
            };
        }
        // Any pending run is removed before posting, so at most one auto-refresh is ever queued.
        handler.removeCallbacks(autoRefresh);
        handler.postDelayed(autoRefresh, AUTO_REFRESH_MS);
    }

    /**
     * Signs out completely. It bumps requestEpoch so every in-flight result is dropped, and
     * unlocks requesting without waiting for the old worker.
     */
    private void switchAccount() {
        clearCredential();
        login = null;
        needRisk = false;
        webLoginMode = false;
        generation++;
        requestEpoch++;
        requesting = false;
        parcelMode = false;
        accountPhone = "";
        if (web != null) {
            web.stopLoading();
            web.clearCache(true);
            web.setVisibility(android.view.View.GONE);
        }
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        String[] origins = {
                "https://passport.taobao.com", "https://login.taobao.com",
                "https://www.taobao.com", "https://h5api.m.taobao.com"
        };
        // Device and risk-control cookies are kept; only the account session is dropped.
        java.util.Set<String> protectedCookies = new java.util.HashSet<>(java.util.Arrays.asList(
                "umid", "cookie2", "_tb_token_", "_samesite_flag_",
                "cna", "t", "wfwrv", "x5sec", "_m_h5_tk", "_m_h5_tk_enc",
                "uc1", "lgc_status", "cancelledSubSites", "munb",
                "cookie17", "dnk", "tracknick_"));
        // For each origin, every cookie name not in the kept set is overwritten with an empty
        // value and Max-Age=0. For example, "cna=1; foo=2" keeps cna and expires foo.
        for (String o : origins) {
            String cs = cm.getCookie(o);
            if (cs == null || cs.isEmpty()) continue;
            for (String part : cs.split(";")) {
                // The split is limited to two parts, so a value containing '=' does not change the
                // name taken.
                String name = part.split("=", 2)[0].trim();
                if (!name.isEmpty() && !protectedCookies.contains(name))
                    cm.setCookie(o, name + "=; Max-Age=0; Path=/");
            }
        }
        cm.flush();
        // Removes the pending auto refresh. autoRefresh is set to null so the next
        // scheduleAutoRefresh builds a new Runnable.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        autoRefresh = null;

        if (packageBox != null) packageBox.removeAllViews();
        if (identitySection != null) identitySection.setVisibility(android.view.View.GONE);
        lastCode = "";
        if (codeView != null) codeView.setText("");
        if (phoneView != null) phoneView.setText("");
        if (enlargedDialog != null && enlargedDialog.isShowing()) enlargedDialog.dismiss();

        if (parcelBtn != null) parcelBtn.setVisibility(android.view.View.GONE);
        if (browserBtn != null) browserBtn.setVisibility(android.view.View.GONE);
        showLoginPanel();
        if (codeInput != null) codeInput.setText("");
        if (phoneInput != null) phoneInput.setText("");

        status.setText("已退出当前淘宝账号。用手机号登录新账号，登录后自动显示身份码。");
    }

    /**
     * Current wall-clock time as HH:mm:ss, shown in the refresh status lines.
     */
    private String timeLabel() {
        return new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date());
    }
    /**
     * Keeps the first three and last four digits. For example, "138-1234-5678" becomes
     * 138****5678, while fewer than 7 digits gives the generic account label.
     */
    private String maskPhone(String p) {
        if (p == null) return "已认证账号";
        String d = p.replaceAll("[^0-9]", "");
        if (d.length() < 7) return "已认证账号";
        return d.substring(0, 3) + "****" + d.substring(d.length() - 4);
    }

    /**
     * Encodes content as Code 128 with UTF-8 and a margin of 1, then copies the matrix into a w by
     * h ARGB bitmap. Any encoder exception gives null.
     */
    private android.graphics.Bitmap renderBarcode(String content, int w, int h) {
        try {
            java.util.Map<com.google.zxing.EncodeHintType, Object> hints =
                    new java.util.EnumMap<>(com.google.zxing.EncodeHintType.class);
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 1);
            com.google.zxing.common.BitMatrix m =
                    new com.google.zxing.MultiFormatWriter().encode(
                            content, com.google.zxing.BarcodeFormat.CODE_128, w, h, hints);
            // One int per pixel. At 886 by 440 that is about 390,000 ints, filled row by row with
            // y * w + x as the index.
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    w, h, android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A primary button is filled and uses larger light text. A secondary button has a pale fill
     * and dark text. Both have rounded corners and no press-elevation animation.
     */
    private void skin(Button b, boolean primary) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12));
        bg.setColor(primary ? 0xFF0A6CF0 : 0xFFEDF0F5);
        b.setBackground(bg);
        b.setTextColor(primary ? 0xFFFFFFFF : 0xFF17202D);
        b.setTextSize(primary ? 15f : 13.5f);
        b.setAllCaps(false);
        b.setMinWidth(dp(48));
        b.setMinHeight(0);
        b.setPadding(dp(16), 0, dp(16), 0);
        b.setStateListAnimator(null);
        b.setGravity(android.view.Gravity.CENTER);
    }

    /**
     * Small flat button used in the top bar and under the barcode. It keeps only its padding as
     * minimum size.
     */
    private Button ghost(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(11));
        bg.setColor(0xFFEEF1F6);
        b.setBackground(bg);
        b.setTextColor(0xFF2E3A4E);
        b.setTextSize(13f);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setPadding(dp(13), 0, dp(13), 0);
        b.setStateListAnimator(null);
        b.setGravity(android.view.Gravity.CENTER);
        return b;
    }

    private android.graphics.drawable.GradientDrawable pill(int color, int radius) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        d.setCornerRadius(radius);
        d.setColor(color);
        return d;
    }

    /**
     * White rounded container used for the identity section and the login card.
     */
    private android.widget.LinearLayout card() {
        android.widget.LinearLayout c = new android.widget.LinearLayout(this);
        c.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(20));
        bg.setColor(0xFFFFFFFF);
        c.setBackground(bg);
        c.setPadding(dp(18), dp(18), dp(18), dp(18));
        c.setElevation(dp(1.5f));
        return c;
    }

    private void field(EditText et) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12));
        bg.setColor(0xFFF2F4F8);
        et.setBackground(bg);
        et.setTextColor(0xFF141C26);
        et.setHintTextColor(0xFF969EAC);
        et.setPadding(dp(14), 0, dp(14), 0);
        et.setSingleLine(true);
    }

    /**
     * Full-width, content-height layout params whose top and bottom margins are given in dp.
     */
    private android.widget.LinearLayout.LayoutParams mlp(int top, int bottom) {
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(top);
        lp.bottomMargin = dp(bottom);
        return lp;
    }
    /**
     * Converts dp to pixels with the screen density. For example, with density 2.75, dp(16) is 44.
     */
    private int dp(float v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    /**
     * Back steps through the WebView's history first, so leaving a login or check page does not
     * close the screen.
     */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stops the auto-refresh timer while in the background. Worker results posted through ui still
     * arrive.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Coming back to the screen reloads: packages in parcel mode, packages only while the code is
     * fresh (re-arming the timer that onPause stopped), or a full identity fetch when a code is on
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (parcelMode && resultScroll != null) {
            fetchPackages();
        } else if (identityFresh) {
            // startRequest(true) does not set parcelMode, so the screen stays in identity mode
            // while only packages are loaded.
            scheduleAutoRefresh();
            if (!requesting) startRequest(true);
        } else if (codeView != null && codeView.getText().length() > 0) {
            fetchIdentity();
        }
    }

    /**
     * Stops the timer, closes the enlarged code and tears down the WebView before super.onDestroy.
     * Late results are also blocked by the isDestroyed check in uiIfCurrent.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        autoRefresh = null;
        if (enlargedDialog != null && enlargedDialog.isShowing()) enlargedDialog.dismiss();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        if (webHolder != null)
            webHolder.removeAllViews();
        super.onDestroy();
    }
}
