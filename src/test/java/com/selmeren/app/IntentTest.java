/*
 * Checks how MainActivity treats intents that arrive after launch: panel deep links, the payment
 * return scheme and the sign-in return. Each test gets one activity started online with the
 * launcher intent, delivers a VIEW intent through newIntent, idles the main looper and reads the
 * url the web view was last asked to load. Refused or incomplete links fall back to the panel
 * root, and a payment return picks its page from its callback, target, ref or the stored payment
 * in turn. A sign-in leaves a verifier in the zigma_login preferences, which the return turns into
 * a consume url.
 */
package com.selmeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntentTest {
    /**
     * A 48-character lowercase hex reference; the payment test shows an upper-cased copy is not
     * taken as a reference.
     */
    private static final String REF = "0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * JUnit builds a new instance for each test method, so each test starts from a fresh activity.
     */
    private final ActivityController<MainActivity> controller = Host.start(Host.launcher(), true);
    private final MainActivity activity = controller.get();
    private final WebView webView = Host.web(activity);

    /**
     * If the intent loads nothing, the url returned is the one loaded before it.
     */
    private String open(String url) {
        controller.newIntent(Host.view(url));
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void deepLinkLoadsAsAPanelPageUnderTheSplash() {
        // Runs the callbacks of a successful load before the deep link arrives.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        String url = Host.PANEL + "v2/user/orders?id=3";
        assertEquals(url, open(url));
        // The overlay is still attached after the link's page is loaded under it.
        assertNotNull(activity.splashView.getParent());
        assertTrue(activity.appStateController.isPanelPage());
        assertEquals(url, activity.appStateController.lastUrl());
    }

    @Test
    public void deepLinksOutsideTheAllowedPanelPagesAreRefused() {
        // Each url breaks one rule: a logout page, a dot segment, a non-default port, user info,
        // plain http and a page outside v2; every one loads the panel root instead.
        for (String url : new String[] { Host.PANEL + "v2/user/logout", Host.PANEL + "v2/user/../admin",
                "https://wellness-app.example:8443/panel/v2/user/orders", "https://me@wellness-app.example/panel/v2/profile",
                "http://wellness-app.example/panel/v2/profile", Host.PANEL + "admin" }) {
            assertEquals(url, Host.PANEL, open(url));
        }
    }

    @Test
    public void paymentReturnLoadsItsTarget() {
        // A bare target name is expanded to the user pages under v2, so orders becomes
        // v2/user/orders.
        assertEquals(Host.PANEL + "v2/user/orders", open("zigma://payment?target=orders"));
    }

    @Test
    public void paymentReturnChoosesCallbackThenTargetThenReferenceThenStoredPayment() {
        String callback = Host.PANEL + "coach/wallet-callback.php?status=ok";
        // An allowed callback url wins over the target and is loaded as given.
        assertEquals(callback, open("zigma://payment?target=orders&callback=" + Uri.encode(callback)));
        // A callback outside the allowed pages is ignored, so the target decides.
        assertEquals(Host.PANEL + "v2/user/orders", open("zigma://payment?target=orders&callback="
                + Uri.encode("https://wellness-app.example/panel/admin")));
        // An https panel return page whose target is an absolute panel path loads that path.
        assertEquals(Host.PANEL + "v2/user/wallet", open(Host.PANEL + "app-return.php?target=/panel/v2/user/wallet"));
        // This target path is not accepted, so the ref decides and the payment result page for
        // that reference is loaded.
        assertEquals(Host.PANEL + "app-payment-result.php?ref=" + REF, open("zigma://payment?target=/panel/v2/user/a/b&ref=" + REF));

        // With no parameters, the reference in the stored payment preference picks the result
        // page.
        activity.appStateController.prefs.edit().putString("payment", "{\"reference\":\"" + REF + "\"}").apply();
        String stored = Host.PANEL + "app-payment-result.php?ref=" + REF;
        assertEquals(stored, open("zigma://payment"));
        // An upper-cased ref is not accepted, and with no target or callback left the request
        // history page is loaded.
        assertEquals(Host.PANEL + "v2/user/request_history", open("zigma://payment?ref=" + REF.toUpperCase()));
    }

    @Test
    public void signInHandsOffToTheBrowserAndItsReturnLoadsTheConsumePage() throws Exception {
        // A Google sign-in page in the main frame is intercepted, returning true, and is not
        // loaded in the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                Host.request("https://accounts.google.com/o/oauth2/auth?client_id=1", true)));
        // The verifier is kept at interception; its SHA-256 in unpadded URL-safe base64 must equal
        // the c parameter that is handed to the browser.
        String verifier = activity.getSharedPreferences("zigma_login", Context.MODE_PRIVATE).getString("verifier", null);
        String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Host.PANEL + "app-handoff.php?c=" + challenge, browser.getData().toString());

        // The return's t is passed on still encoded and the kept verifier is added as v;
        // afterwards the login is marked pending and the verifier is gone from zigma_login.
        assertEquals(Host.PANEL + "app-consume.php?t=a%2Bb&v=" + verifier, open("zigma://login?t=a%2Bb"));
        assertTrue(activity.appStateController.prefs.getBoolean("login_pending", false));
        assertNull(activity.getSharedPreferences("zigma_login", Context.MODE_PRIVATE).getString("verifier", null));
    }

    @Test
    public void signInReturnWithoutAKeptVerifierIsLogged() {
        // With no kept verifier the return loads the panel root, logs invalid_login_return and
        // marks no login as pending.
        assertEquals(Host.PANEL, open("zigma://login?t=token"));
        assertTrue(activity.appStateController.diagnostics().contains("\"code\":\"invalid_login_return\""));
        assertFalse(activity.appStateController.prefs.contains("login_pending"));
    }
}
