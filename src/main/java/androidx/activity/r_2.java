/*
 * Posted by NativeBridge.setContext: keeps the page's role and user id in the bridge's
 * preferences, where lastUrl, the offline page and the diagnostics read them.
 */
package androidx.activity;

import app.panel.NativeBridge;

public final class r_2 implements Runnable {
	public final NativeBridge panel;
	public final int userId;
	public final String role;
	public final int kind;

	public r_2(final NativeBridge panel, final int userId, final String role, final int kind) {
		this.panel = panel;
		this.userId = userId;
		this.role = role;
		this.kind = kind;
	}

	@Override
	public void run() {
		panel.prefs.edit().putString("role", role).putInt("user_id", userId).apply();
	}
}
