/*
 * A Runnable whose kind selects a UI action on the shared NativeBridge. Showing the offline page
 * first saves the current panel URL, then marks the bridge offline and bumps pageLoads so pending
 * load checks are ignored. It then loads a bundled HTML asset into the WebView.
 */
package app.panel;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// kind 0: check downloads, 1: ask to exit, 2: resume the page, other: show the offline page.
public final class UiActionTask implements Runnable {
	public final int kind;
	public final NativeBridge panel;

	public UiActionTask(final NativeBridge panel, final int kind) {
		this.kind = kind;
		this.panel = panel;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			panel.checkDownloads();
			break;
		case 1: {
			// The negative button has no listener, so it only dismisses the dialog; the positive
			// button hands off to ExitClickListener.
			new AlertDialog.Builder(panel.activity).setTitle("خروج از برنامه").setMessage("می\u200cخواهید از برنامه خارج شوید؟")
					.setNegativeButton("ماندن", null).setPositiveButton("خروج", new ExitClickListener(panel)).show();
			break;
		}
		case 2:
			// The result of the script is not needed, so no callback is passed.
			if (panel.isPanelPage() && !panel.offline) panel.webView.evaluateJavascript("if(window.ZigmaAndroid)ZigmaAndroid.resume();", null);
			break;
		default: {
			if (panel.offline) return;
			final String currentUrl = panel.webView.getUrl();
			// Only real panel pages are saved as the last URL; offline, consume, login and logout
			// pages are skipped so a later restore does not land on them.
			if (currentUrl != null && currentUrl.startsWith("https://wellness-app.example/panel/") && !currentUrl.contains("offline")
					&& !currentUrl.contains("app-consume") && !currentUrl.contains("logintoapp") && !currentUrl.contains("logout")) {
				panel.lastPanelUrl = currentUrl;
				panel.prefs.edit().putString("last_url", panel.lastPanelUrl).apply();
			}
			panel.offline = true;
			// Invalidates pending load checks.
			panel.pageLoads++;
			// A "user" role with a positive user_id selects offline-user.html; a missing role
			// defaults to "none" and gives offline.html.
			final String offlineAsset = "user".equals(panel.prefs.getString("role", "none")) && panel.prefs.getInt("user_id", 0) > 0 ? "offline-user.html" : "offline.html";
			try {
				final String html;
				try (InputStream asset = panel.activity.getAssets().open("public/" + offlineAsset)) {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					int read;
					while ((read = asset.read(buffer)) != -1) out.write(buffer, 0, read);
					html = out.toString(StandardCharsets.UTF_8.name());
				}
				// Stopping the current load first keeps a pending navigation from replacing the
				// offline page.
				panel.webView.stopLoading();
				panel.webView.loadDataWithBaseURL("https://wellness-app.example/panel/android-offline.html", html, "text/html", "UTF-8", null);
			} catch (final Exception ignored) {
				// Clearing offline on failure lets a later call try again, although pageLoads
				// stays incremented.
				panel.offline = false;
				panel.logDiagnostic("network", "offline_asset_missing", "");
			}
			break;
		}
		}
	}
}
