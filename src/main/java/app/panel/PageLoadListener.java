/*
 * Reacts to each finished page load by hiding the splash and counting the load on the shared
 * bridge. A load of the bundled offline page switches the bridge to its offline state. For a panel
 * page while online, the listener clears the pending-login flag, asks the page to report itself
 * offline if it shows the marker element without the app container, and then runs the connection
 * and download retry.
 */
package app.panel;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;
import com.selmeren.app.MainActivity;

public final class PageLoadListener extends WebViewListener {
    public final MainActivity activity;

    public PageLoadListener(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onPageLoaded(WebView view) {
        activity.hideSplash();
        NativeBridge panel = activity.appStateController;
        // The bridge may not exist yet when an early load finishes; in that case only the splash
        // is hidden.
        if (panel == null) return;
        panel.pageLoads++;
        if (panel.webView.getUrl() != null
            && panel.webView.getUrl().startsWith("https://localhost/offline.html"))
            panel.showOffline();
        else if (panel.isPanelPage() && !panel.offline) {
            panel.prefs.edit().remove("login_pending").apply();
            panel.webView.evaluateJavascript(
                "if(document.getElementById('zo') && !document.getElementById('appCapsule')){"
                    + "ZigmaNative.showOffline();}", null);
            panel.retryConnection();
        }
    }
}
