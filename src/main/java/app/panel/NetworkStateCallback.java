/*
 * Listens for connectivity changes and posts a MainThreadTask to the UI thread, since these
 * callbacks arrive off the main thread.
 */
package app.panel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
	public final NativeBridge panel;

	public NetworkStateCallback(final NativeBridge panel) {
		this.panel = panel;
	}

	@Override
	public void onAvailable(final Network network) {
		// Any available network triggers a reload or flush, even one not yet validated.
		panel.activity.runOnUiThread(new MainThreadTask(this, 1));
	}

	@Override
	public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
		// Only networks that both offer internet and are validated trigger this, so reloadOrFlush
		// can run twice when onAvailable has already fired.
		if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
			panel.activity.runOnUiThread(new MainThreadTask(this, 0));
		}
	}
}
