/*
 * Posted by NativeBridge.launchPayment: while a panel page shows, stores the pending payment's
 * reference and opens a trusted payment gateway in a browser. An untrusted gateway is logged and
 * not opened; when no app can open the gateway, a diagnostic is logged and a long toast shown.
 */
package app.panel;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.selmeren.app.MainActivity;

import org.json.JSONObject;

public final class LaunchPaymentTask implements Runnable {
	public final NativeBridge panel;
	public final String intentUrl;
	public final String nonce;

	public LaunchPaymentTask(final NativeBridge panel, final String intentUrl, final String nonce) {
		this.panel = panel;
		this.intentUrl = intentUrl;
		this.nonce = nonce;
	}

	@Override
	public void run() {
		// Payment state is only changed while the panel page is showing.
		if (!panel.isPanelPage()) return;
		final Uri uri = Uri.parse(intentUrl == null ? "" : intentUrl);
		if (!MainActivity.isTrustedPaymentHost(uri)) {
			panel.logDiagnostic("payment", "untrusted_gateway", intentUrl);
			return;
		}
		try {
			panel.prefs.edit().putString("payment", new JSONObject().put("reference", nonce).toString()).apply();
			panel.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (final Exception e) {
			panel.logDiagnostic("payment", "gateway_launch_failed", "");
			Toast.makeText(panel.activity, "مرورگری برای باز کردن درگاه پیدا نشد", Toast.LENGTH_LONG).show();
		}
	}
}
