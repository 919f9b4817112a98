/*
 * Keeps the system splash on screen until MainActivity.showSplash has put its own overlay up.
 */
package com.selmeren.app;

import androidx.core.splashscreen.SplashScreen;

public final class SplashDismissCallback implements SplashScreen.KeepOnScreenCondition {
	public final MainActivity activity;

	public SplashDismissCallback(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldKeepOnScreen() {
		return !activity.splashShown;
	}
}
