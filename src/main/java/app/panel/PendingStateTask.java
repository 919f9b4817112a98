/*
 * A Runnable whose kind picks one of several actions carried out against the shared NativeBridge
 * and its preferences. The payment actions parse the stored pending payment as JSON and act only
 * when its "reference" equals the payload, so a stale request cannot touch a newer payment. The
 * log action rewrites the stored "logs" array without the acknowledged ids. Failures in any action
 * are caught and logged as diagnostics rather than thrown.
 */
package app.panel;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

// kind 0: mark the pending payment as reviewed, 1: open a URL in a browser,
// 2: clear the pending payment, other: drop acknowledged diagnostic log entries.
public final class PendingStateTask implements Runnable {
	public final int kind;
	public final NativeBridge panel;
	public final String payload;

	public PendingStateTask(final NativeBridge panel, final String payload, final int kind) {
		this.kind = kind;
		this.panel = panel;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0: {
			// Payment state is only changed while the panel page is showing.
			if (!panel.isPanelPage()) return;
			try {
				final JSONObject pending = new JSONObject(panel.pendingPayment());
				// A null payload throws here and ends in the catch, which logs
				// pending_state_invalid.
				if (payload.equals(pending.optString("reference"))) {
					pending.put("reviewed", true);
					panel.prefs.edit().putString("payment", pending.toString()).apply();
				}
			} catch (final Exception ignored) {
				panel.logDiagnostic("payment", "pending_state_invalid", "");
			}
			break;
		}
		case 1: {
			// An empty or null URL is skipped without starting any activity.
			if (payload != null && !payload.isEmpty()) {
				try {
					panel.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload))
							.addCategory(Intent.CATEGORY_BROWSABLE));
				} catch (final Exception ignored) {
					// Launch failures are ignored.
				}
			}
			break;
		}
		case 2: {
			if (!panel.isPanelPage()) return;
			try {
				// Payment removal also requires a matching reference, so a different pending
				// payment is kept.
				if (payload.equals(new JSONObject(panel.pendingPayment()).optString("reference"))) {
					panel.prefs.edit().remove("payment").apply();
				}
			} catch (final Exception ignored) {
				panel.logDiagnostic("payment", "pending_state_invalid", "");
			}
			break;
		}
		default:
			if (!panel.isPanelPage()) return;
			// The read, filter and write of "logs" run while holding the panel's monitor, so other
			// code locking the same object cannot interleave.
			synchronized (panel) {
				try {
					final JSONArray consumed = new JSONArray(payload);
					final JSONArray current = new JSONArray(panel.diagnostics());
					final JSONArray remaining = new JSONArray();
					for (int i = 0; i < current.length(); i++) {
						final JSONObject item = current.getJSONObject(i);
						boolean synced = false;
						// Any match marks the entry as synced; for stored ids [a,b,c] and payload
						// [b], the result keeps [a,c].
						for (int ack = 0; ack < consumed.length(); ack++) synced |= item.getString("id").equals(consumed.getString(ack));
						if (!synced) remaining.put(item);
					}
					panel.prefs.edit().putString("logs", remaining.toString()).apply();
				} catch (final Exception ignored) {
					// An entry without an "id", or an unparsable payload, aborts the whole rewrite
					// and leaves the stored logs unchanged.
					panel.logDiagnostic("javascript", "log_ack_failed", "");
				}
			}
			break;
		}
	}
}
