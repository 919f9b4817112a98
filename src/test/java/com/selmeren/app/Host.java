/*
 * The host's part for the tests: an installed WebView package for Capacitor's version check, the
 * device's network, the web view's requests, and MainActivity started as Android starts it.
 */
package com.selmeren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    /**
     * The panel root with its trailing slash; tests append page paths to it, and it is the url
     * MainActivity loads at launch and whenever a deep link is refused.
     */
    public static final String PANEL = "https://wellness-app.example/panel/";

    /**
     * Only static helpers, so no instance is made.
     */
    private Host() {}

    /**
     * The intent the home screen sends, aimed at MainActivity by package and class name.
     */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.selmeren.app", MainActivity.class.getName());
    }

    /**
     * A VIEW intent carrying url as its data, the form in which deep links, payment returns and
     * sign-in returns arrive; the url is not checked here, so tests can pass refused or malformed
     * links.
     */
    public static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName("com.selmeren.app", MainActivity.class.getName());
    }

    /**
     * Replaces the active network's capabilities; with online false they lack INTERNET, which
     * LaunchTest shows the app treats as offline.
     */
    public static void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each call starts from empty capabilities, so an earlier online state is not kept.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts MainActivity with the intent and runs the tasks that are due at once. */
    public static ActivityController<MainActivity> start(Intent intent, boolean online) {
        // Set before the activity is built, because the version check runs while the activity is
        // being set up.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        network(online);
        // setup takes the activity through create, start, post-create, resume and visible; idling
        // then runs the posted tasks due now, while delayed ones such as the splash timeouts stay
        // queued.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** MainActivity launched with network, its web view showing the given panel page. */
    public static MainActivity onPage(String url) {
        // The url goes straight into the web view, past the app's deep-link checks; in
        // ShadowPageWebView this only records it and pushes it onto the history.
        MainActivity activity = start(launcher(), true).get();
        activity.getBridge().getWebView().loadUrl(url);
        return activity;
    }

    public static String asset(MainActivity activity, String name) throws java.io.IOException {
        // try-with-resources closes the stream; the bytes are read as UTF-8 so the text compares
        // equal to the data the web view was given.
        try (java.io.InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static WebView web(MainActivity activity) { return activity.getBridge().getWebView(); }

    /** A request as the web view makes it. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Only what the client reads is answered: every request is a GET with a gesture, no
        // redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
