/*
 * Posted by NativeBridge.setContext: keeps the page's role and user id in the bridge's
 * preferences, where lastUrl, the offline page and the diagnostics read them.
 */
package app.panel;

public final class SetContextTask implements Runnable {
	public final NativeBridge panel;
	public final int userId;
	public final String role;

	public SetContextTask(final NativeBridge panel, final int userId, final String role) {
		this.panel = panel;
		this.userId = userId;
		this.role = role;
	}

	@Override
	public void run() {
		panel.prefs.edit().putString("role", role).putInt("user_id", userId).apply();
	}
}
