/*
 * Registered by NativeBridge on the activity's back dispatcher: asks the page's own back hook
 * first and hands its answer to BackNavCallback.
 */
package app.panel;

import androidx.activity.OnBackPressedCallback;

public final class BackPressedCallback extends OnBackPressedCallback {
	public final NativeBridge panel;

	public BackPressedCallback(final NativeBridge panel) {
		super(true);
		this.panel = panel;
	}

	@Override
	public void handleOnBackPressed() {
		// The script yields true only when the page handled the back press itself.
		panel.webView.evaluateJavascript("(function(){return !!(window.ZigmaAndroid&&ZigmaAndroid.back());})()",
				new BackNavCallback(panel));
	}
}
