/*
 * Loads the stored URL into the bridge's WebView. Every action code ends in the same loadUrl call,
 * and the task must run on the UI thread because WebView calls are only allowed there.
 */
package app.panel;

import com.selmeren.app.MainActivity;

public final class UrlLoadTask implements Runnable {
    public final MainActivity owner;
    public final String url;
    public final int action;

    public UrlLoadTask(MainActivity activity, String target, int type) {
        owner = activity; url = target; action = type;
    }

    @Override public final void run() {
        if (action == 0) owner.getBridge().getWebView().loadUrl(url);
        else if (action == 1) owner.getBridge().getWebView().loadUrl(url);
        else owner.getBridge().getWebView().loadUrl(url);
    }
}
