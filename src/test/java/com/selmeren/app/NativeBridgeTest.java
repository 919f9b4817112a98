/*
 * Checks the page-facing bridge that MainActivity keeps as appStateController: back handling,
 * downloads, page context, diagnostics, payments and the small helpers that pages call. Each test
 * gets a fresh activity already showing the orders page, so calls that act only on a panel page
 * take effect unless the test first loads another host. Answers to scripts the app evaluates are
 * given through ShadowPageWebView, and delayed work such as download polling runs when the main
 * looper is idled for set times. Results are read back from the bridge's preferences and from its
 * diagnostics JSON.
 */
package com.selmeren.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.panel.NativeBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private static final String ORDERS = Host.PANEL + "v2/user/orders";
    /**
     * A gateway that isTrustedPaymentHost accepts, used for the paths where a payment goes
     * through.
     */
    private static final String GATEWAY = "https://www.zarinpal.com/pg/StartPay/1";

    private final MainActivity activity = Host.onPage(ORDERS);
    private final NativeBridge bridge = activity.appStateController;
    private final WebView webView = Host.web(activity);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    /**
     * Matches the whole quoted code field, so n1 does not match an entry whose code is n10.
     */
    private boolean logged(String code) { return bridge.diagnostics().contains("\"code\":\"" + code + "\""); }

    private void back(String pageAnswer) {
        // Runs the registered back callback; the assertion checks that the page's back hook was
        // evaluated before the page's answer is given.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("ZigmaAndroid.back()"));
        ShadowPageWebView.answer(webView, pageAnswer);
    }

    @Test
    public void backGoesBackInPanelHistoryWhenThePageLeavesItToTheApp() {
        // Opens a second panel page and records it as visited, so there is history to go back
        // through when the page answers false.
        webView.loadUrl(ORDERS + "/5");
        client.doUpdateVisitedHistory(webView, ORDERS + "/5", false);
        back("false");
        assertEquals(ORDERS, webView.getUrl());
    }

    @Test
    public void backLeavesThePageItsOwnBackAndOtherwiseExitsFromADashboardOrLoadsTheLastPanelPage() {
        // The answer true means the page took the back press itself, so nothing is loaded and no
        // exit dialog opens.
        back("true");
        assertEquals(ORDERS, webView.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // When the page declines on the orders page, the panel root is loaded.
        back("false");
        assertEquals(Host.PANEL, shadowOf(webView).getLastLoadedUrl());

        // On the dashboard a declined back press asks before leaving, and confirming moves the
        // task to the back.
        webView.loadUrl(Host.PANEL + "v2/user/dashboard");
        back("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Starts a download as the page would, then finds its request: ids are kept in the downloads
     * preference as a comma-terminated list, and split drops the trailing empty part, so "7,"
     * gives the single part "7". Returns null when no id was stored.
     */
    private ShadowDownloadManager.ShadowRequest download(String url) {
        ShadowPageWebView.downloadListener(webView).onDownloadStart(url, "Agent/1", "attachment; filename=a.pdf", "application/pdf", 10);
        String ids = bridge.prefs.getString("downloads", "");
        if (ids.isEmpty()) return null;
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String[] all = ids.split(",");
        return shadowOf(shadowOf(manager).getRequest(Long.parseLong(all[all.length - 1])));
    }

    @Test
    public void panelDownloadsGoToTheDownloadManagerAndFailuresAreLogged() {
        // The panel's cookie is copied onto the request, along with the user agent the page
        // passed.
        CookieManager.getInstance().setCookie(Host.PANEL, "sid=7");
        ShadowDownloadManager.ShadowRequest request = download(Host.PANEL + "files/a.pdf");
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "sid=7")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1")));
        request.setStatus(DownloadManager.STATUS_FAILED);
        // After 10 s a poll finds the failure, logs manager_0 and empties the id list.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertTrue(bridge.diagnostics(), logged("manager_0"));
        assertEquals("", bridge.prefs.getString("downloads", null));
    }

    @Test
    public void downloadsArePolledWhileRunningDroppedWhenDoneAndRefusedFromOtherHosts() {
        // Another host is refused before the download manager is reached, so no id is stored and
        // the refusal is logged.
        assertNull(download("https://example.org/a.pdf"));
        assertTrue(logged("unsupported_download"));

        ShadowDownloadManager.ShadowRequest request = download(Host.PANEL + "files/a.pdf");
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // A poll while the download runs keeps its id, still comma-terminated.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals(request.getId() + ",", bridge.prefs.getString("downloads", null));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Once the download succeeds, its id is dropped within 30 s and no failure is logged.
        ShadowLooper.idleMainLooper(30, SECONDS);
        assertEquals("", bridge.prefs.getString("downloads", null));
        assertFalse(logged("manager_0"));
    }

    @Test
    public void pageContextPicksTheFallbackUrlTheOfflinePageAndTheDiagnosticsUser() throws Exception {
        // With no context, the fallback url is the panel root; after the role becomes user it is
        // the v2 area.
        assertEquals(Host.PANEL, bridge.lastUrl());
        bridge.setContext("user", 42);
        assertEquals(Host.PANEL + "v2/", bridge.lastUrl());
        bridge.record("page", "x", "");
        // The recorded entry carries the user id set above.
        assertEquals(42, new JSONArray(bridge.diagnostics()).getJSONObject(0).getInt("user_id"));
        bridge.showOffline();
        // A user role selects the user variant of the offline page.
        assertEquals(Host.asset(activity, "public/offline-user.html"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void diagnosticsAreSanitizedAndAcknowledgedOnes() throws Exception {
        // The code's space becomes an underscore, and the path keeps only the path part of the
        // panel url, so the host and the query are dropped.
        bridge.record("page", "http 500", Host.PANEL + "a/b.php?token=1");
        JSONObject entry = new JSONArray(bridge.diagnostics()).getJSONObject(0);
        assertEquals("http_500", entry.getString("code"));
        assertEquals("/panel/a/b.php", entry.getString("path"));
        // Acknowledgement takes a JSON array of ids and removes those entries, leaving an empty
        // array.
        bridge.acknowledge("[\"" + entry.getString("id") + "\"]");
        assertEquals("[]", bridge.diagnostics());
    }

    @Test
    public void diagnosticsKeepTheLatestHundredAndAcknowledgeOnlyOnAPanelPage() throws Exception {
        // Writes 101 entries, n0 to n100; the oldest is dropped, so the 100 kept start at n1. A
        // path with a percent escape is stored as empty.
        for (int i = 0; i <= 100; i++) bridge.logDiagnostic("test", "n" + i, "/panel/a%20b");
        JSONArray logs = new JSONArray(bridge.diagnostics());
        assertEquals(100, logs.length());
        assertEquals("n1", logs.getJSONObject(0).getString("code"));
        assertEquals("", logs.getJSONObject(0).getString("path"));

        String id = logs.getJSONObject(99).getString("id");
        // Input that is not JSON is logged as log_ack_failed and removes nothing.
        bridge.acknowledge("not json");
        assertTrue(logged("log_ack_failed"));
        assertTrue(bridge.diagnostics().contains(id));
        // Off the panel, even a valid acknowledgement is ignored.
        webView.loadUrl("https://example.org/");
        bridge.acknowledge("[\"" + id + "\"]");
        assertTrue(bridge.diagnostics().contains(id));
    }

    @Test
    public void launchedPaymentIsStoredAndOpenedThenReviewedAndClearedByItsReference() throws Exception {
        // The reference is stored and the gateway opened; dismissing marks the payment reviewed,
        // and clearing removes it only when the reference matches.
        bridge.launchPayment("n1", GATEWAY);
        assertEquals("n1", new JSONObject(bridge.pendingPayment()).getString("reference"));
        assertEquals(GATEWAY, shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.dismissPayment("n1");
        assertTrue(new JSONObject(bridge.pendingPayment()).getBoolean("reviewed"));
        // n2 does not match, so the n1 payment stays.
        bridge.clearPayment("n2");
        assertEquals("n1", new JSONObject(bridge.pendingPayment()).getString("reference"));
        bridge.clearPayment("n1");
        assertEquals("{}", bridge.pendingPayment());
    }

    @Test
    public void paymentsAreRefusedOffThePanelOrToUntrustedGatewaysAndAMissingBrowserIsShown() {
        // An untrusted host is logged, nothing is stored and no browser is started.
        bridge.launchPayment("n1", "https://pay.example.org/1");
        assertTrue(logged("untrusted_gateway"));
        assertEquals("{}", bridge.pendingPayment());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checks on, nothing resolves the gateway intent, so startActivity throws
        // and the error toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.launchPayment("n1", GATEWAY);
        assertTrue(logged("gateway_launch_failed"));
        assertEquals("مرورگری برای باز کردن درگاه پیدا نشد", ShadowToast.getTextOfLatestToast());

        // The failed launch still stored n1, since the preference is written before startActivity;
        // off the panel, dismiss, clear and launch all leave it as it is.
        webView.loadUrl("https://example.org/");
        bridge.dismissPayment("n1");
        bridge.clearPayment("n1");
        bridge.launchPayment("n2", GATEWAY);
        assertEquals("{\"reference\":\"n1\"}", bridge.pendingPayment());
    }

    @Test
    public void pageHelpersAnswerTheVersionTheUrlsAndOpenTheBrowserAndTheExitDialog() {
        // Both pairs of names give the same values, matching the 11.0 in the user agent.
        assertEquals(11, bridge.appVersionCode());
        assertEquals(11, bridge.getVersionCode());
        assertEquals("11.0", bridge.appVersionName());
        assertEquals("11.0", bridge.getVersionName());
        // Starting and recording orders makes it the last url, and the root loaded before it
        // becomes the previous url.
        client.onPageStarted(webView, ORDERS, null);
        client.doUpdateVisitedHistory(webView, ORDERS, false);
        assertEquals(ORDERS, bridge.lastUrl());
        assertEquals(Host.PANEL, bridge.previousUrl());

        // A host off the panel is still opened in the browser when the page asks.
        bridge.openBrowser("https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // confirmExit shows the exit dialog without a back press.
        bridge.confirmExit();
        assertEquals("خروج از برنامه", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
