/*
 * Connects the activity and its WebView by registering itself as the page's JavaScript interface,
 * a back-press callback and a default-network callback. It keeps the runtime state that the
 * WebView client and listeners share: the offline flag, a page-load counter, and the last and
 * previous panel URLs. JavaScript calls arrive off the UI thread, so calls that touch the UI hand
 * their work to it through small task objects, while read-only calls answer directly from fields
 * or preferences. Diagnostics are sanitized and appended to a capped JSON array in preferences,
 * and download ids are kept as a comma-separated list that is polled until each download finishes.
 */
package app.panel;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selmeren.app.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBridge {
    public final MainActivity activity;
    public final WebView webView;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so the delayed download and retry tasks run on the UI thread,
     * where WebView calls are allowed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written both from JavaScript-bridge threads and from the UI thread, hence volatile.
     */
    public volatile boolean offline;
    public NetworkStateCallback networkCallback;
    /**
     * Incremented on every page start and every finished load; onPageStarted passes the new value
     * to its delayed ready check as that load's number.
     */
    public long pageLoads;
    /**
     * Set in doUpdateVisitedHistory to the history entry before the current one, or empty when
     * there is none or it is a login, logout or consume page.
     */
    public volatile String backUrl = "";
    /**
     * In-memory copy of the last panel page that started loading; lastUrl prefers it over the
     * persisted value.
     */
    public volatile String lastPanelUrl = "";

    public NativeBridge(MainActivity activity, WebView view) {
        this.activity = activity;
        webView = view;
        prefs = activity.getSharedPreferences("zigma_runtime", Context.MODE_PRIVATE);
        // From here on, every @JavascriptInterface method below can be called by page script under
        // this name.
        webView.addJavascriptInterface(this, "ZigmaNative");
        activity.getOnBackPressedDispatcher().addCallback(activity, new BackPressedCallback(this));
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a connectivity service no network callback is registered, so connectivity
            // changes are never reported to this object.
            if (cm == null) return;
            // A registration failure is only logged, so the constructor still completes.
            networkCallback = new NetworkStateCallback(this); cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) { logDiagnostic("network", "callback_register_failed", ""); }
    }

    @JavascriptInterface
    public int appVersionCode() { return getVersionCode(); }

    @JavascriptInterface
    public String appVersionName() { return getVersionName(); }

    @JavascriptInterface
    @SuppressWarnings("deprecation")
    public int getVersionCode() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // On API 28+ the long value may carry a major code in its upper 32 bits; the int cast
            // keeps only the lower 32 bits, which match the plain versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) { return 0; }
    }
    @JavascriptInterface
    public String getVersionName() {
        // A failed package lookup yields an empty string, just as getVersionCode yields 0.
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String lastUrl() {
        // Prefers the in-memory URL, then the persisted one. Only a URL under the panel path that
        // does not contain "offline" is returned as it is.
        String url = lastPanelUrl;
        if (url == null || url.isEmpty()) url = prefs.getString("last_url", "");
        if (url == null || url.isEmpty() || url.contains("offline") || !url.startsWith("https://wellness-app.example/panel/")) {
            String role = prefs.getString("role", "none");
            // Fallback root depends on the stored role: "user" gets the v2 root, and any other
            // role, including the default "none", gets the plain panel root.
            return "https://wellness-app.example" + ("user".equals(role) ? "/panel/v2/" : "/panel/");
        }
        return url;
    }

    @JavascriptInterface
    public void setContext(String role, int userId) {
        // JavaScript-interface calls run on a bridge thread, so the work is posted to the UI
        // thread.
        activity.runOnUiThread(new SetContextTask(this, userId, role));
    }

    @JavascriptInterface
    public void record(String category, String code, String path) {
        activity.runOnUiThread(new RecordDiagnosticTask(this, category, code, path));
    }

    @JavascriptInterface
    public void showOffline() { activity.runOnUiThread(new UiActionTask(this, 3)); }

    @JavascriptInterface
    public void acknowledge(String nonce) { activity.runOnUiThread(new PendingStateTask(this, nonce, 3)); }

    /**
     * Shares this object's monitor with logDiagnostic, so it never reads while an append is being
     * built here; it returns "[]" when nothing is logged.
     */
    @JavascriptInterface
    public synchronized String diagnostics() { return prefs.getString("logs", "[]"); }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void openBrowser(String target) { activity.runOnUiThread(new PendingStateTask(this, target, 1)); }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String pendingPayment() { return prefs.getString("payment", "{}"); }

    @JavascriptInterface
    public void launchPayment(String nonce, String intentUrl) {
        activity.runOnUiThread(new LaunchPaymentTask(this, intentUrl, nonce));
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void confirmExit() { activity.runOnUiThread(new UiActionTask(this, 1)); }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void clearPayment(String nonce) { activity.runOnUiThread(new PendingStateTask(this, nonce, 2)); }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void dismissPayment(String nonce) { activity.runOnUiThread(new PendingStateTask(this, nonce, 0)); }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String previousUrl() { return backUrl; }

    /**
     * Keeps only the decoded path, dropping scheme, host, query and fragment, and only if it
     * starts with /panel/ and uses letters, digits, slash, underscore, dot or hyphen. Example: a
     * URL whose path is /panel/pay.php with a query string gives /panel/pay.php, while
     * /panel/a%20b decodes to a space and gives an empty string.
     */
    public static String sanitizePanelPath(String raw) {
        Uri u = Uri.parse(raw == null ? "" : raw);
        String path = u.getPath();
        return path != null && path.matches("/panel/[a-zA-Z0-9/_.-]*") ? path : "";
    }

    public final synchronized void logDiagnostic(String category, String code, String path) {
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, e.g. "http 500" is stored as "http_500".
        code = code.replaceAll("[^a-zA-Z0-9_.-]", "_");
        path = sanitizePanelPath(path);
        Log.w("ZigmaRuntime", category + ":" + code + " " + path);
        try {
            // If the stored value fails to parse, this throws; the new entry is then lost and only
            // a warning is logged.
            JSONArray logs = new JSONArray(prefs.getString("logs", "[]"));
            JSONObject entry = new JSONObject();
            entry.put("id", UUID.randomUUID().toString());
            entry.put("category", category); entry.put("code", code); entry.put("path", path);
            // Stamps the last stored user id (0 when none) and the time in whole seconds.
            entry.put("user_id", prefs.getInt("user_id", 0));
            entry.put("time", System.currentTimeMillis() / 1000L);
            entry.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            // Keep only the most recent 100 entries
            JSONArray next = new JSONArray();
            // Copies at most the last 99 old entries, so the new entry brings the array to at most
            // 100. Example: with 100 entries stored, copying starts at index 1.
            for (int i = Math.max(0, logs.length() - 99); i < logs.length(); i++) next.put(logs.get(i));
            next.put(entry);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString("logs", next.toString()).apply();
        } catch (Exception e) {
            Log.w("ZigmaRuntime", "diagnostic_queue_failed");
        }
    }

    public final void recordDownload(long id) {
        // Each id is appended with a trailing comma, e.g. "12," and then "12,13,".
        String next = prefs.getString("downloads", "") + id + ",";
        prefs.edit().putString("downloads", next).apply();
        handler.postDelayed(new UiActionTask(this, 0), 10_000L);
    }

    public final void checkDownloads() {
        String kept = "";
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The trailing comma produces an empty last item, which is skipped.
        for (String value : prefs.getString("downloads", "").split(",")) {
            if (value.isEmpty()) continue;
            // One query per id, and try-with-resources closes the cursor. An id that fails to
            // parse or query is logged and dropped from the list.
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(Long.parseLong(value)))) {
                // An id the download manager no longer knows is dropped.
                if (cursor == null || !cursor.moveToFirst()) continue;
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // A failed download is logged with its reason, e.g. "manager_1006", and dropped; a
                // successful one is dropped silently; every other status (pending, running,
                // paused) is kept.
                if (status == DownloadManager.STATUS_FAILED) {
                    logDiagnostic("download", "manager_" + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)), "");
                } else if (status != DownloadManager.STATUS_SUCCESSFUL) kept += value + ",";
            } catch (Exception e) { logDiagnostic("download", "download_status_failed", ""); }
        }
        // Rewrites the list with only the unfinished ids, so an empty string means nothing is left
        // to poll.
        prefs.edit().putString("downloads", kept).apply();
        // A 30-second re-check is scheduled only while some download is still unfinished.
        if (!kept.isEmpty()) handler.postDelayed(new UiActionTask(this, 0), 30_000L);
    }

    /**
     * When offline, it clears the flag and reloads lastUrl. When online on a panel page, it calls
     * the page's flush hook only if the page defined it. Otherwise it does nothing.
     */
    public final void reloadOrFlush() {
        if (offline) {
            offline = false; webView.loadUrl(lastUrl());
        } else if (isPanelPage()) {
            webView.evaluateJavascript("if(window.ZigmaAndroid)ZigmaAndroid.flush();", null);
        }
    }

    public final boolean isPanelPage() {
        // A null current URL parses to an empty URI, which has no scheme, so the result is false.
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        return "https".equals(uri.getScheme()) && "wellness-app.example".equals(uri.getHost())
            && uri.getPath() != null && uri.getPath().startsWith("/panel/");
    }

    public final void retryConnection() {
        // Downloads are checked on every retry, whether the bridge is offline or online.
        checkDownloads();
        if (offline) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // While offline, it reloads only if the active network reports internet capability;
            // otherwise it waits for the next retry.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) reloadOrFlush();
            return;
        }
        // When online, a task is posted 600 ms later.
        handler.postDelayed(new UiActionTask(this, 2), 600L);
    }

}
