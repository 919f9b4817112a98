/*
 * Checks MainActivity's start-up: what a launcher start puts on screen and registers on the web
 * view, when the splash overlay is removed, the offline page at launch without network, and how
 * memory trimming clears the web view's cache. Each test starts its own activity through
 * Host.start and reads the results through Robolectric shadows. Delays are run by idling the main
 * looper for set times.
 */
package com.selmeren.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.panel.JavascriptBridge;
import app.panel.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsThePanelUnderTheSplashOverlay() {
        MainActivity activity = Host.start(Host.launcher(), true).get();
        // By the end of setup the overlay is up, so the system splash is no longer kept.
        assertFalse(new SplashDismissCallback(activity).shouldKeepOnScreen());
        assertNotNull(activity.splashView.getParent());
        // The overlay's children are an image, a progress bar and a badge whose second child holds
        // the text checked below.
        assertTrue(activity.splashView.getChildAt(0) instanceof ImageView);
        assertTrue(activity.splashView.getChildAt(1) instanceof ProgressBar);
        LinearLayout badge = (LinearLayout) activity.splashView.getChildAt(2);
        assertEquals("Since 2020", ((TextView) badge.getChildAt(1)).getText().toString());

        WebView webView = Host.web(activity);
        assertTrue(shadowOf(webView).getJavascriptInterface("ZigmaNative") instanceof NativeBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof JavascriptBridge);
        // The app's marker, with version 11.0, is appended to the web view's user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ZigmaAndroidApp/11.0"));
        // With the network up, the launch loads the panel root.
        assertEquals(Host.PANEL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void overlayGoesAfterTheFirstPageLoadButNotBeforeOneAndAHalfSeconds() {
        MainActivity activity = Host.start(Host.launcher(), true).get();
        // The 1.5 s are counted on the wall clock from the overlay's showing.
        activity.showSplash();
        FrameLayout overlay = activity.splashView;
        WebView webView = Host.web(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Host.PANEL);
        // At 1 s after the finished load the overlay is still attached; at 1.6 s it is detached
        // and the field is cleared.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNotNull(overlay.getParent());
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        assertNull(overlay.getParent());
        assertNull(activity.splashView);
    }

    @Test
    public void overlayGoesAfterTwentySecondsWithoutALoad() {
        MainActivity activity = Host.start(Host.launcher(), true).get();
        FrameLayout overlay = activity.splashView;
        // No page finish is reported, so only the 20 s fallback can hide the overlay; at 19 s it
        // is still there.
        ShadowLooper.idleMainLooper(19, SECONDS);
        assertNotNull(overlay.getParent());
        // The hiding still keeps the overlay 1.5 s on the wall clock, which this host does not advance.
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
        assertNull(overlay.getParent());
    }

    @Test
    public void launchWithoutNetworkShowsTheOfflinePage() throws Exception {
        // Without an INTERNET capability the bridge is marked offline and the bundled offline page
        // is loaded as data instead of the panel.
        MainActivity activity = Host.start(Host.launcher(), false).get();
        assertTrue(activity.appStateController.offline);
        assertEquals(Host.asset(activity, "public/offline.html"),
                shadowOf(Host.web(activity)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void trimMemoryFromModerateClearsTheMemoryCache() {
        MainActivity activity = Host.start(Host.launcher(), true).get();
        WebView webView = Host.web(activity);
        // UI_HIDDEN is a lower level than MODERATE and leaves the cache alone; MODERATE clears the
        // memory cache but not the disk files.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }
}
