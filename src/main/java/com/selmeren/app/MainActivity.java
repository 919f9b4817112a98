/*
 * Hosts the bridge web view as the main screen, lays a custom splash overlay over it, and turns
 * incoming link intents into page loads in that web view. onCreate installs the system splash
 * helper before super.onCreate, then builds the NativeBridge controller and shows the overlay. It
 * then sets the web view's client, user agent, settings, script interface and download listener
 * before routing the launching intent. handleIntent is reached from both onCreate and onNewIntent;
 * each accepted link becomes a UrlLoadTask posted to the web view. splashView and splashShownAt
 * are shared by showSplash and hideSplash, and onDestroy releases the controller's network
 * callback and handler messages.
 */
package com.selmeren.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import app.panel.ActivityTask;
import app.panel.DownloadHandler;
import app.panel.JavascriptBridge;
import app.panel.NativeBridge;
import app.panel.OfflineWebViewClient;
import app.panel.PageLoadListener;
import app.panel.RuntimeCheckCallback;
import app.panel.UrlLoadTask;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Created in onCreate only after super.onCreate, so it is null before then; onResume,
     * onDestroy and handleIntent check it for null.
     */
    public NativeBridge appStateController;
    /**
     * The overlay currently attached, or null when there is none; showSplash replaces it and
     * hideSplash's delayed removal clears it.
     */
    public FrameLayout splashView;
    /**
     * Wall-clock milliseconds at which the overlay was attached; hideSplash measures the minimum
     * display time from it.
     */
    public long splashShownAt;
    /**
     * Volatile so that a read on another thread sees the true written by showSplash.
     */
    public volatile boolean splashShown = false;

    public final void showSplash() {
        // Detaches any earlier overlay first, so calling showSplash twice still leaves a single
        // overlay in the content view.
        if (splashView != null) {
            ViewGroup old = (ViewGroup) splashView.getParent();
            if (old != null) old.removeView(splashView);
            splashView = null;
        }

        splashView = new FrameLayout(this);
        splashView.setBackgroundColor(Color.WHITE);
        // A clickable view consumes touches, so taps on the overlay do not reach the web view
        // beneath it.
        splashView.setClickable(true);

        // Logo
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Sizes are given in dp and scaled by display density, then truncated by the int cast; at
        // density 2.0, 240 dp becomes 480 px.
        int logoPx = (int)(240 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(logoPx, logoPx, android.view.Gravity.CENTER);
        splashView.addView(logo, logoLp);

        // Spinner (دایره چرخان)
        android.widget.ProgressBar spinner = new android.widget.ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFFBB2820));
        
        int sizePx = (int)(36 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(sizePx, sizePx, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        // The spinner sits 72 dp above the bottom edge, higher than the text badge at 24 dp.
        sLp.bottomMargin = (int)(72 * getResources().getDisplayMetrics().density);
        splashView.addView(spinner, sLp);

        // Bottom Badge
        android.widget.LinearLayout badge = new android.widget.LinearLayout(this);
        badge.setOrientation(android.widget.LinearLayout.VERTICAL);
        badge.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        
        for (String line : new String[] { "Sample Digital Wellness Platform", "Since 2020" }) {
            android.widget.TextView tv = new android.widget.TextView(this);
            tv.setText(line);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setTextColor(0xFF8C8C94);
            tv.setGravity(android.view.Gravity.CENTER);
            badge.addView(tv);
        }
        
        FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        bLp.bottomMargin = (int)(24 * getResources().getDisplayMetrics().density);
        splashView.addView(badge, bLp);

        // Added last to the content root and filling it, so it draws over the bridge's views.
        ViewGroup root = findViewById(android.R.id.content);
        root.addView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The timestamp and flag are set only after the view is attached.
        splashShownAt = System.currentTimeMillis();
        splashShown = true;
    }

    // Keeps the splash on screen for at least 1.5 seconds before removing it.
    public final void hideSplash() {
        // Copies the field into a local so the delayed removal acts on this overlay even if
        // showSplash replaces the field first.
        final FrameLayout view = splashView;
        if (view == null) return;
        long elapsed = System.currentTimeMillis() - splashShownAt;
        // For example, 400 ms elapsed gives a 1100 ms delay; 2000 ms elapsed gives max(0, -500) =
        // 0, so removal runs on the next loop pass.
        long delay = Math.max(0, 1500 - elapsed);
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            // Clears the field only if it still points at this overlay, so a newer overlay from
            // showSplash stays referenced.
            if (splashView == view) splashView = null;
        }, delay);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Install and the keep-on-screen condition run before super.onCreate; getBridge() is only
        // used after that call.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(new SplashDismissCallback(this));
        super.onCreate(savedInstanceState);
        // Needs the bridge's web view, so it must follow super.onCreate.
        appStateController = new NativeBridge(this, getBridge().getWebView());

        showSplash();
        // Runs ActivityTask with code 0 on the main thread 20000 ms after creation.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                new ActivityTask(this, 0), 20000);

        getBridge().addWebViewListener(new PageLoadListener(this));
        // Replaces the bridge's web view client with OfflineWebViewClient.
        getBridge().setWebViewClient(new OfflineWebViewClient(this, getBridge()));

        WebView webView = getBridge().getWebView();
        String baseUa = webView.getSettings().getUserAgentString();
        // The contains check keeps the marker from being appended again when the agent string
        // already carries it.
        if (baseUa != null && !baseUa.contains("ZigmaAndroidApp"))
            webView.getSettings().setUserAgentString(baseUa + " ZigmaAndroidApp/11.0");

        WebSettings s = webView.getSettings();
        // Fixed 100% text zoom keeps the system font-size setting from scaling page text; mixed
        // content mode blocks http subresources on https pages.
        s.setTextZoom(100);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Exposes JavascriptBridge to page scripts as the global object "Android".
        webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        webView.setDownloadListener(new DownloadHandler(this));

        // Routes the launch intent only after the web view is fully configured, so posted loads
        // run on the configured view.
        handleIntent(getIntent());

        ConnectivityManager cm = (ConnectivityManager) appStateController.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
        // Counts as connected only when capabilities exist and include INTERNET; that capability
        // means the network is meant to reach the internet, not that access was validated.
        boolean connected = nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (!connected) {
            appStateController.showOffline();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links that arrive while the activity is running go through the same routing as the
        // launch intent.
        handleIntent(intent);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_MODERATE or higher levels, clearCache(false) drops the in-memory cache
        // and keeps disk files.
        if (level >= TRIM_MEMORY_MODERATE) {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().clearCache(false);
            }
        }
    }

    public final void handleIntent(Intent intent) {
        // Nothing to route without a data URI; earlier routing sets the data to null, so a later
        // call with the same intent returns here.
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();

        // Requires https, the exact host, no explicit port and no user info. The path must start
        // with one of three prefixes and must not contain ".." or "logout"; /panel/v2/profile/edit
        // passes, /panel/v2/user/logout does not.
        if (data != null && "https".equals(data.getScheme()) && "wellness-app.example".equals(data.getHost())
                && data.getPort() == -1 && data.getUserInfo() == null) {
            String path = data.getPath();
            if (path != null && !path.contains("..") && !path.contains("logout")
                    && (path.startsWith("/panel/v2/user/")
                            || path.startsWith("/panel/v2/profile")
                            || path.startsWith("/panel/email-verify"))) {
                intent.setData(null);
                final String pageUrl = data.toString();
                // ActivityTask code 1 is queued on the UI thread, and UrlLoadTask mode 0 is posted
                // to the web view's queue.
                runOnUiThread(new ActivityTask(this, 1));
                getBridge().getWebView().post(new UrlLoadTask(this, pageUrl, 0));
                return;
            }
        }

        // A payment return is either the custom scheme with host "payment" or an https link to the
        // exact app-return.php path under the same host checks as above.
        boolean isAppPaymentReturn =
            ("zigma".equals(data.getScheme()) && "payment".equals(data.getHost()))
            || ("https".equals(data.getScheme()) && "wellness-app.example".equals(data.getHost())
                && data.getPort() == -1 && data.getUserInfo() == null
                && "/panel/app-return.php".equals(data.getPath()));

        if (isAppPaymentReturn) {
            intent.setData(null);
            String ref = data.getQueryParameter("ref");
            String targetParam = data.getQueryParameter("target");
            String target = null;

            // Aliases map to fixed pages. Any other value must be one segment of letters, digits,
            // "_", "." or "-" under /panel/v2/user/: "/panel/v2/user/wallet" passes, while
            // "/panel/v2/user/a/b" fails on the slash.
            if ("request_history".equals(targetParam) || "history".equals(targetParam) || "/panel/v2/user/request_history".equals(targetParam)) {
                target = "https://wellness-app.example/panel/v2/user/request_history";
            } else if ("dashboard".equals(targetParam) || "/panel/v2/user/dashboard".equals(targetParam)) {
                target = "https://wellness-app.example/panel/v2/user/dashboard";
            } else if ("orders".equals(targetParam) || "/panel/v2/user/orders".equals(targetParam)) {
                target = "https://wellness-app.example/panel/v2/user/orders";
            } else if (targetParam != null && targetParam.matches("^/panel/v2/user/[a-zA-Z0-9_.-]+$") && !targetParam.contains("logout")) {
                target = "https://wellness-app.example" + targetParam;
            }

            // A callback overrides the target when it is https on the same host, with no port or
            // user info and one of four exact wallet-callback paths; the whole callback URL, query
            // included, is loaded.
            String callback = data.getQueryParameter("callback");
            if (callback != null) {
                Uri callbackUri = Uri.parse(callback);
                String path = callbackUri.getPath();
                if ("https".equals(callbackUri.getScheme()) && "wellness-app.example".equals(callbackUri.getHost())
                        && callbackUri.getPort() == -1 && callbackUri.getUserInfo() == null
                        && ("/panel/v2/wallet-callback".equals(path)
                            || "/panel/v2/wallet-callback.php".equals(path)
                            || "/panel/coach/wallet-callback".equals(path)
                            || "/panel/coach/wallet-callback.php".equals(path))) {
                    target = callbackUri.toString();
                }
            }

            // Defaults to request history. With a controller, targetParam is tried again, then a
            // ref of exactly 48 lowercase hex characters, then the stored pending reference.
            // Without a controller, only ref is tried.
            if (target == null) {
                target = "https://wellness-app.example/panel/v2/user/request_history";
                if (appStateController != null) {
                    if ("request_history".equals(targetParam) || "history".equals(targetParam)) {
                        target = "https://wellness-app.example/panel/v2/user/request_history";
                    } else if (targetParam != null && targetParam.matches("^/panel/v2/user/[a-zA-Z0-9_.-]+$") && !targetParam.contains("logout")) {
                        target = "https://wellness-app.example" + targetParam;
                    } else if (ref != null && ref.matches("[a-f0-9]{48}")) {
                        target = "https://wellness-app.example/panel/app-payment-result.php?ref=" + ref;
                    } else {
                        try {
                            JSONObject pay = new JSONObject(appStateController.pendingPayment());
                            // A missing "reference" key yields an empty string, which fails the
                            // 48-hex test. A stored reference is used only when ref is absent or
                            // equal to it.
                            String stored = pay.optString("reference");
                            if (stored.matches("[a-f0-9]{48}") && (ref == null || ref.equals(stored))) {
                                target = "https://wellness-app.example/panel/app-payment-result.php?ref=" + stored;
                            }
                        } catch (Exception e) { appStateController.logDiagnostic("payment", "pending_state_invalid", ""); }
                    }
                } else if (ref != null && ref.matches("[a-f0-9]{48}")) {
                    target = "https://wellness-app.example/panel/app-payment-result.php?ref=" + ref;
                }
            }

            // ActivityTask code 2 is queued, then UrlLoadTask mode 1 loads the chosen target.
            runOnUiThread(new ActivityTask(this, 2));
            getBridge().getWebView().post(new UrlLoadTask(this, target, 1));
            return;
        }
        if ("zigma".equals(data.getScheme()) && "login".equals(data.getHost())) {
            // ActivityTask code 3 runs for every login return, before the token is checked.
            runOnUiThread(new ActivityTask(this, 3));
            String token = data.getQueryParameter("t");
            android.content.SharedPreferences prefs = getSharedPreferences("zigma_login", MODE_PRIVATE);
            String verifier = prefs.getString("verifier", null);
            // The stored verifier is removed as soon as it is read, so it serves one login return;
            // a second return finds null and takes the failure path.
            prefs.edit().remove("verifier").apply();
            intent.setData(null);
            if (token != null && verifier != null) {
                if (appStateController != null)
                    appStateController.prefs.edit().putBoolean("login_pending", true).apply();
                // Token and verifier are escaped with Uri.encode, so reserved characters cannot
                // split the query.
                String consumeUrl = "https://wellness-app.example/panel/app-consume.php?t=" + Uri.encode(token) + "&v=" + Uri.encode(verifier);
                getBridge().getWebView().post(new UrlLoadTask(this, consumeUrl, 2));
                return;
            }
            if (appStateController != null)
                appStateController.logDiagnostic("login", "invalid_login_return", "/panel/app-consume.php");
            // The failure path ends with ActivityTask code 4 after logging a diagnostic.
            runOnUiThread(new ActivityTask(this, 4));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Asks the controller to retry its connection each time the activity returns to the
        // foreground.
        if (appStateController != null) appStateController.retryConnection();
    }

    @Override
    public final void onDestroy() {
        if (appStateController != null) {
            if (appStateController.networkCallback != null) {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) appStateController.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Exceptions are ignored, since unregistering a callback that is not
                    // registered throws. The field is then nulled, and all pending handler work is
                    // removed before super.onDestroy.
                    if (cm != null) cm.unregisterNetworkCallback(appStateController.networkCallback);
                } catch (Exception ignored) {}
                appStateController.networkCallback = null;
            }
            appStateController.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public static boolean isTrustedPaymentHost(Uri uri) {
        // Accepts only https hosts equal to one of three listed domains or a subdomain of one. The
        // "." prefix in the suffix test means "pay.d" matches domain d while "xd" does not.
        if (!"https".equals(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        for (String d : new String[] { "zarinpal.com", "snapppay.ir", "shaparak.ir" })
            if (host.equals(d) || host.endsWith("." + d)) return true;
        return false;
    }

    public static void preparePaymentInWebView(MainActivity activity, Uri paymentUri) {
        // JSONObject.quote escapes the URL into a single script string literal. The script returns
        // true only when window.ZigmaAndroid exists, and RuntimeCheckCallback receives that result
        // along with the activity and URI.
        activity.getBridge().getWebView().evaluateJavascript(
                "(function(){if(window.ZigmaAndroid){ZigmaAndroid.preparePayment("
                        + JSONObject.quote(paymentUri.toString()) + ");return true;}return false;})()",
                new RuntimeCheckCallback(activity, paymentUri));
    }

}
