/*
 * Receives the readiness result from ReadyCheckTask and switches to the offline page if the page
 * has not rendered.
 */
package app.panel;

import android.webkit.ValueCallback;

public final class LoadTimeoutCallback implements ValueCallback {
	public final NativeBridge panel;
	public final long loadId;
	public final String url;

	public LoadTimeoutCallback(final NativeBridge panel, final long loadId, final String url) {
		this.panel = panel;
		this.loadId = loadId;
		this.url = url;
	}

	@Override
	public void onReceiveValue(final Object value) {
		// The load id is checked again because a navigation may happen while the script runs; any
		// result other than the string "true" counts as a timeout.
		if (loadId == panel.pageLoads && !panel.offline && !"true".equals(value)) {
			panel.logDiagnostic("network", "load_timeout", NativeBridge.sanitizePanelPath(url));
			panel.showOffline();
		}
	}
}
