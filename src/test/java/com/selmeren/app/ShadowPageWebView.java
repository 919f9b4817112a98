/*
 * The host's part for the tests: Robolectric's web view only records the urls and scripts that the
 * app loads and evaluates; this one also keeps each loaded url in its history, as a web view does,
 * the last script's callback, so that a test can give the page's answer, and the download
 * listener, so that a test can start a download as the page does.
 */
package com.selmeren.app;

import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private ValueCallback<String> callback;
    private DownloadListener downloadListener;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        this.callback = callback;
    }

    /** Pages load at once here, so a finished page has all its progress. */
    @Implementation
    protected int getProgress() { return 100; }

    @Implementation
    protected void setDownloadListener(DownloadListener listener) { downloadListener = listener; }

    public static DownloadListener downloadListener(WebView view) {
        return ((ShadowPageWebView) Shadow.extract(view)).downloadListener;
    }

    /** The page answers the last script evaluated. */
    public static void answer(WebView view, String value) {
        ((ShadowPageWebView) Shadow.extract(view)).callback.onReceiveValue(value);
    }
}
