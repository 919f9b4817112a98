/*
 * Checks the web view client MainActivity installs: which links it keeps, upgrades or sends to the
 * browser, how payment gateways are trusted and offered to the page first, when errors and
 * timeouts switch the bridge to the offline page and back, which files it serves from bundled
 * assets, and how a login page wipes the stored session. Every test starts with the orders page
 * showing and calls the client's callbacks directly with requests, errors and responses built
 * here. What was logged is read back from the bridge's diagnostics codes.
 */
package com.selmeren.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.panel.NativeBridge;

import java.util.Collections;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    private static final String ORDERS = Host.PANEL + "v2/user/orders";

    private final MainActivity activity = Host.onPage(ORDERS);
    private final NativeBridge bridge = activity.appStateController;
    private final WebView webView = Host.web(activity);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    /**
     * Only the code matters here: the client logs it as webview_ followed by the number, so a host
     * lookup failure becomes webview_-2.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error"; }
        };
    }

    /**
     * A response that carries nothing but its status code.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", Collections.emptyMap(), null);
    }

    private boolean logged(String code) { return bridge.diagnostics().contains("\"code\":\"" + code + "\""); }

    @Test
    public void linksAreUpgradedAndRoutedByTheirHost() {
        // A plain http panel link is reloaded as https and consumed; an https panel link is left
        // to the web view, which gets false.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("http://wellness-app.example/panel/v2/profile", true)));
        assertEquals(Host.PANEL + "v2/profile", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, Host.request(Host.PANEL + "v2/user/wallet", true)));

        String gateway = "https://www.zarinpal.com/pg/StartPay/1";
        // A trusted gateway is consumed and first offered to the page through preparePayment with
        // the quoted url; the answer false means the page did not take it, so the browser opens
        // the gateway.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request(gateway, true)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("ZigmaAndroid.preparePayment(" + JSONObject.quote(gateway) + ")"));
        ShadowPageWebView.answer(webView, "false");
        assertEquals(gateway, shadowOf(activity).getNextStartedActivity().getDataString());

        // A link to any other host is consumed and opened in the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("https://example.org/a", true)));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void paymentHostsAreTrustedBySubdomainAndThePageMayTakeThePaymentItself() {
        // Subdomains of a trusted host pass; a longer host that only ends in the same letters
        // fails, and so does http.
        assertTrue(MainActivity.isTrustedPaymentHost(Uri.parse("https://pay.sep.shaparak.ir/x")));
        assertTrue(MainActivity.isTrustedPaymentHost(Uri.parse("https://snapppay.ir/")));
        assertFalse(MainActivity.isTrustedPaymentHost(Uri.parse("https://evilzarinpal.com/")));
        assertFalse(MainActivity.isTrustedPaymentHost(Uri.parse("http://zarinpal.com/")));

        // Intercepted although it is http; the page answers true, so no browser starts and
        // runtime_unavailable_fallback is not logged.
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("http://zarinpal.com/pg", true)));
        ShadowPageWebView.answer(webView, "true");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged("runtime_unavailable_fallback"));
    }

    @Test
    public void anotherHostWithoutABrowserShowsAToast() {
        // Nothing resolves the intent, so opening the link fails and the link toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("http://example.org/a", true)));
        assertEquals("مرورگری برای باز کردن لینک پیدا نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameErrorShowsTheOfflinePageAndTheNetworkBringsThePanelBack() throws Exception {
        // A host lookup failure in the main frame is logged and shows the bundled offline page
        // under a panel base url.
        client.onReceivedError(webView, Host.request(ORDERS, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertTrue(logged("webview_-2"));
        assertTrue(bridge.offline);
        LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(Host.PANEL + "android-offline.html", page.baseUrl);
        assertEquals(Host.asset(activity, "public/offline.html"), page.data);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling the network callback directly and then idling clears offline and reloads the
        // page whose load failed.
        bridge.networkCallback.onAvailable(cm.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        assertFalse(bridge.offline);
        assertEquals(ORDERS, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyMainFrameFailuresAndServerErrorsGoOffline() {
        // A subresource failure, an unsupported scheme in the main frame and a subresource 503 are
        // ignored, so nothing is logged.
        client.onReceivedError(webView, Host.request(Host.PANEL + "a.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, Host.request("intent://x", true), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME));
        client.onReceivedHttpError(webView, Host.request(Host.PANEL + "a.js", false), status(503));
        assertEquals("[]", bridge.diagnostics());
        // A main-frame 404 is only logged, while a main-frame 503 switches to offline.
        client.onReceivedHttpError(webView, Host.request(ORDERS, true), status(404));
        assertTrue(logged("http_404"));
        assertFalse(bridge.offline);
        client.onReceivedHttpError(webView, Host.request(ORDERS, true), status(503));
        assertTrue(bridge.offline);
    }

    @Test
    public void resumeWhileOfflineReloadsTheLastPanelPageOnceTheNetworkIsBack() {
        // Network dropped and offline page shown: a resume keeps the page offline, and once the
        // network is back, a resume reloads orders.
        Host.network(false);
        ShadowLooper.idleMainLooper();
        bridge.showOffline();
        activity.onResume();
        assertTrue(bridge.offline);
        Host.network(true);
        activity.onResume();
        assertEquals(ORDERS, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aLoadUnfinishedAfterSixtySecondsIsCheckedAndShownOffline() {
        // A finished load cancels the check, so after 60 s no readyState script has been
        // evaluated.
        client.onPageStarted(webView, ORDERS, null);
        client.onPageFinished(webView, ORDERS);
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("document.readyState"));

        // An unfinished load is checked with a readyState script at 60 s; the page answering false
        // logs load_timeout and switches to offline.
        client.onPageStarted(webView, ORDERS, null);
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("document.readyState"));
        ShadowPageWebView.answer(webView, "false");
        assertTrue(logged("load_timeout"));
        assertTrue(bridge.offline);
    }

    @Test
    public void fontsAlwaysAndOtherPanelFilesOnlyOfflineComeFromTheBundle() {
        // Fonts come from the bundle with their own type; css comes from it only while offline,
        // then as UTF-8 text.
        assertEquals("font/woff2", client.shouldInterceptRequest(webView, Host.request(Host.PANEL + "fonts/panel.woff2", false)).getMimeType());
        assertNull(client.shouldInterceptRequest(webView, Host.request(Host.PANEL + "css/app.css", false)));
        bridge.offline = true;
        WebResourceResponse css = client.shouldInterceptRequest(webView, Host.request(Host.PANEL + "css/app.css", false));
        assertEquals("text/css", css.getMimeType());
        assertEquals("UTF-8", css.getEncoding());
    }

    @Test
    public void aLoginPageResetsTheSession() {
        // Idling lets the posted context task write the role and user id before the session keys
        // are added.
        bridge.setContext("user", 9);
        ShadowLooper.idleMainLooper();
        bridge.prefs.edit().putString("payment", "{\"reference\":\"r\"}").putBoolean("login_pending", true).apply();
        client.onPageStarted(webView, ORDERS, null);

        // The logintoapp page sets the role to none and the user id to 0, removes the payment, the
        // pending login and the last url, empties lastPanelUrl, logs session_rejected and
        // evaluates a script naming zigma_offline_user.
        client.onPageStarted(webView, "https://wellness-app.example/logintoapp/", null);
        assertEquals("none", bridge.prefs.getString("role", null));
        assertEquals(0, bridge.prefs.getInt("user_id", -1));
        for (String key : new String[] { "payment", "login_pending", "last_url" }) assertFalse(key, bridge.prefs.contains(key));
        assertEquals("", bridge.lastPanelUrl);
        assertTrue(logged("session_rejected"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'zigma_offline_user'"));
    }
}
