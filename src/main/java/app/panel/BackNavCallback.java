/*
 * Runs after the page's own back handling and decides what the native back action does.
 */
package app.panel;

import android.net.Uri;
import android.webkit.ValueCallback;

public final class BackNavCallback implements ValueCallback {
	public final NativeBridge panel;

	public BackNavCallback(final NativeBridge panel) {
		this.panel = panel;
	}

	@Override
	public void onReceiveValue(final Object value) {
		// "true" means the page handled back itself.
		if ("true".equals(value)) return;
		final Uri currentUri = Uri.parse(panel.webView.getUrl() == null ? "" : panel.webView.getUrl());
		// A trailing slash is removed, so "/panel/" compares as "/panel".
		final String path = currentUri.getPath() == null ? "" : currentUri.getPath().replaceAll("/$", "");
		final String hashPath = currentUri.getFragment();
		// The path must look like a dashboard and the fragment must be empty or end in
		// "/dashboard"; for example "/panel/v2#/orders" is not a dashboard.
		final boolean dashboard = (path.equals("/panel") || path.equals("/panel/v2") || path.endsWith("/dashboard"))
				&& (hashPath == null || hashPath.isEmpty() || hashPath.endsWith("/dashboard"));
		if (panel.offline || dashboard) {
			panel.confirmExit();
		} else if (panel.webView.canGoBack() && panel.backUrl.startsWith("https://wellness-app.example/panel/")) {
			panel.webView.goBack();
		} else {
			panel.webView.loadUrl(panel.lastUrl());
		}
	}
}
