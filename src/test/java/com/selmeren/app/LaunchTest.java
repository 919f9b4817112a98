package com.selmeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.panel.JavascriptBridge;
import app.panel.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsThePanelUnderTheSplashOverlay() {
        MainActivity activity = Host.start(Host.launcher(), true);
        assertTrue(activity.splashShown);
        assertFalse(new callback.SplashDismissCallback(7, activity).shouldKeepOnScreen());
        assertTrue(activity.splashView.getParent() != null);
        assertTrue(activity.splashView.getChildAt(0) instanceof ImageView);
        assertTrue(activity.splashView.getChildAt(1) instanceof ProgressBar);
        LinearLayout badge = (LinearLayout) activity.splashView.getChildAt(2);
        assertEquals("Since 2020", ((TextView) badge.getChildAt(1)).getText().toString());

        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("ZigmaNative") instanceof NativeBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof JavascriptBridge);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ZigmaAndroidApp/11.0"));
        assertEquals("https://wellness-app.example/panel/", shadowOf(webView).getLastLoadedUrl());
    }
}
