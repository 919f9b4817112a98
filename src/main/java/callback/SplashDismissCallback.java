/*
 * Keeps the system splash on screen until MainActivity.showSplash has put its own overlay up.
 */
package callback;

import androidx.core.splashscreen.SplashScreen;

import com.selmeren.app.MainActivity;

public final class SplashDismissCallback implements SplashScreen.KeepOnScreenCondition {
	public final int kind;
	public final MainActivity activity;

	public SplashDismissCallback(final int kind, final MainActivity activity) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public boolean shouldKeepOnScreen() {
		return !activity.splashShown;
	}
}
