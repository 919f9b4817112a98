/*
 * Checks, after a page load, whether the page has rendered, and hands the result to
 * LoadTimeoutCallback together with the same load id and URL.
 */
package app.panel;

public final class ReadyCheckTask implements Runnable {
	public final NativeBridge panel;
	public final long loadId;
	public final String url;

	public ReadyCheckTask(final NativeBridge panel, final long loadId, final String url) {
		this.panel = panel;
		this.loadId = loadId;
		this.url = url;
	}

	@Override
	public void run() {
		// A load id that no longer matches pageLoads belongs to an earlier navigation, so the
		// check is dropped.
		if (loadId != panel.pageLoads || panel.offline || !panel.isPanelPage()) return;
		panel.webView.evaluateJavascript("document.readyState !== 'loading' && !!document.body && document.body.childElementCount > 0", new LoadTimeoutCallback(panel, loadId, url));
	}
}
