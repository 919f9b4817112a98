/*
 * Extends the Capacitor WebView client to keep the bridge's navigation state in step with the
 * WebView. Page starts update the offline flag, the remembered panel URL and a delayed ready
 * check, and they clear session data on login or logout pages. Panel files can be answered from
 * bundled assets: fonts always, and every other file while offline. Main-frame links are upgraded
 * from http, sent to payment handling, kept in the WebView for the panel host, or opened in a
 * browser. Google sign-in is replaced by a browser hand-off that carries a PKCE-style challenge,
 * and history changes and main-frame errors feed backUrl, the diagnostics and the offline page.
 */
package app.panel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.selmeren.app.MainActivity;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class OfflineWebViewClient extends BridgeWebViewClient {
    public final MainActivity activity;
    public OfflineWebViewClient(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(final WebView view, String url, Bitmap favicon) {
        NativeBridge panel = activity.appStateController;
        // Pre-increment gives this start its own number, which is passed to the delayed ready
        // check below.
        final long load = ++panel.pageLoads;
        Uri loaded = Uri.parse(url == null ? "" : url);
        // Login and logout pages reset the session: role becomes none, user id becomes 0, and the
        // pending payment, pending-login flag and saved last URL are removed.
        if (url.contains("/logintoapp/") || url.contains("/logout")) {
            // A login that was still pending when the login page comes back is logged as a
            // rejected session.
            if (panel.prefs.getBoolean("login_pending", false))
                panel.logDiagnostic("login", "session_rejected", "/panel/app-consume.php");
            panel.prefs.edit().putString("role", "none").putInt("user_id", 0)
                .remove("payment").remove("login_pending").remove("last_url").apply();
            panel.lastPanelUrl = "";
            // Clears the offline plan and user keys from localStorage, but only when the new URL
            // is on the exact panel host.
            if ("wellness-app.example".equals(loaded.getHost())) panel.webView.evaluateJavascript(
                "['zigma_offline_plan_workout','zigma_offline_plan_diet','zigma_offline_user',"
                    + "'zigma_android_offline_owner']"
                    + ".forEach(function(key){localStorage.removeItem(key);});", null);
        }
        // The state is left alone only while offline and loading the offline page; any other start
        // clears the offline flag, e.g. an online reload of a panel page.
        if (!panel.offline || !url.contains("android-offline.html")) {
            panel.offline = false;
            // Only panel pages that are neither offline pages nor consume pages are remembered,
            // both in memory and in preferences, so lastUrl can return to them.
            if (url.startsWith("https://wellness-app.example/panel/") && !url.contains("offline")
                && !url.contains("app-consume")) {
                panel.lastPanelUrl = url;
                panel.prefs.edit().putString("last_url", url).apply();
            }
            // Each start schedules a check 60 seconds later, carrying this load's number and URL.
            panel.handler.postDelayed(new ReadyCheckTask(panel, load, url), 60_000L);
        }
        // Called last so that Capacitor's own page-start handling still runs.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        NativeBridge panel = activity.appStateController;
        Uri uri = request.getUrl();
        WebResourceResponse offlineAsset = null;
        if ("https".equals(uri.getScheme()) && "wellness-app.example".equals(uri.getHost()) && uri.getPath() != null) {
            String path = uri.getPath();
            // Rejecting ".." keeps the asset path inside the offline-assets folder.
            if (path.startsWith("/panel/") && !path.contains("..")) {
                boolean font = path.endsWith(".woff2") || path.endsWith(".woff") || path.endsWith(".ttf");
                // Fonts always come from the bundled assets, other panel files only while offline
                if (panel.offline || font) {
                    try {
                        // substring(7) drops the leading "/panel/", so /panel/css/app.css opens
                        // public/offline-assets/css/app.css; a missing file throws and the request
                        // falls through.
                        InputStream stream = panel.activity.getAssets().open("public/offline-assets/" + path.substring(7));
                        String type = URLConnection.guessContentTypeFromName(path);
                        // CSS and font types are set explicitly, whatever the name-based guess
                        // returned; an unknown type becomes application/octet-stream.
                        if (path.endsWith(".css")) type = "text/css";
                        if (path.endsWith(".woff2")) type = "font/woff2";
                        if (path.endsWith(".woff")) type = "font/woff";
                        if (path.endsWith(".ttf")) type = "font/ttf";
                        // A charset is given only for CSS; other assets are served without one.
                        offlineAsset = new WebResourceResponse(type == null ? "application/octet-stream" : type,
                            path.endsWith(".css") ? "UTF-8" : null, stream);
                    } catch (Exception ignored) {
                        // Not bundled: let the request go to the network
                    }
                }
            }
        }
        // Anything not served from the bundled assets goes to Capacitor's handling.
        return offlineAsset != null ? offlineAsset : super.shouldInterceptRequest(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Main-frame http links are upgraded to https and then routed in order: payment hosts, the
        // panel host or its subdomains, and finally an external browser. Every branch returns
        // true, so the WebView never loads the http URL itself.
        if (request.isForMainFrame() && "http".equals(url.getScheme())) {
            Uri promoted = url.buildUpon().scheme("https").build();
            if (MainActivity.isTrustedPaymentHost(promoted)) {
                MainActivity.preparePaymentInWebView(activity, promoted);
                return true;
            }
            String host = promoted.getHost();
            if (host != null && (host.equals("wellness-app.example") || host.endsWith(".wellness-app.example"))) {
                view.loadUrl(promoted.toString());
                return true;
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, promoted)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "مرورگری برای باز کردن لینک پیدا نشد",
                    Toast.LENGTH_LONG).show();
                return true;
            }
        }
        // https payment links in the main frame go to payment handling instead of loading
        // directly.
        if (request.isForMainFrame() && MainActivity.isTrustedPaymentHost(url)) {
            MainActivity.preparePaymentInWebView(activity, url);
            return true;
        }
        String host = url.getHost();
        // Every host other than Google accounts, including its subdomains, takes Capacitor's
        // default handling.
        if (host == null || (!host.equals("accounts.google.com")
            && !host.endsWith(".accounts.google.com"))) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        try {
            // 32 random bytes in unpadded URL-safe Base64 make a 43-character verifier. The
            // challenge is the SHA-256 of its UTF-8 bytes in the same encoding, also 43
            // characters.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            String verifier = Base64.encodeToString(raw,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // Only the challenge leaves the app in the URL; the verifier is kept in a separate
            // private preferences file.
            activity.getSharedPreferences("zigma_login", MainActivity.MODE_PRIVATE)
                .edit().putString("verifier", verifier).apply();
            Uri target = Uri.parse("https://wellness-app.example/panel/app-handoff.php")
                .buildUpon().appendQueryParameter("c", challenge).build();
            // The hand-off page opens in an external app, not in this WebView.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
            return true;
        } catch (Exception e) {
            // When hashing or launching fails, the exception name is logged and the login page
            // opens in a browser instead. Both paths return true, so the Google page never loads
            // in the WebView.
            NativeBridge panel = activity.appStateController;
            if (panel != null) panel.logDiagnostic("login", e.getClass().getSimpleName(), "/panel/app-handoff.php");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wellness-app.example/logintoapp/")));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "مرورگر پیدا نشد", Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        NativeBridge panel = activity.appStateController;
        WebBackForwardList history = panel.webView.copyBackForwardList();
        // At index 0 there is no earlier entry, so backUrl becomes empty.
        panel.backUrl = history.getCurrentIndex() > 0 ? history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl() : "";
        // Consume, login and logout pages are never offered by previousUrl.
        if (panel.backUrl.contains("app-consume") || panel.backUrl.contains("logintoapp")
            || panel.backUrl.contains("logout")) panel.backUrl = "";
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors and unsupported-scheme errors are ignored. Any other main-frame error
        // is logged and shows the offline page, e.g. a host-lookup error (-2) is logged as
        // "webview_-2".
        if (!request.isForMainFrame() || error.getErrorCode() == WebViewClient.ERROR_UNSUPPORTED_SCHEME) return;
        NativeBridge panel = activity.appStateController;
        panel.logDiagnostic("network", "webview_" + error.getErrorCode(), request.getUrl().toString());
        panel.showOffline();
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!request.isForMainFrame()) return;
        NativeBridge panel = activity.appStateController;
        panel.logDiagnostic("network", "http_" + errorResponse.getStatusCode(), request.getUrl().toString());
        // Every main-frame HTTP error is logged, but only 5xx codes show the offline page.
        // Example: 404 is logged as "http_404" and the page stays, while 503 switches to offline.
        if (errorResponse.getStatusCode() >= 500) panel.showOffline();
    }
}
