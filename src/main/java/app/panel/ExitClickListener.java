/*
 * Handles the positive button of the exit dialog by sending the task to the background.
 */
package app.panel;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
	public final NativeBridge panel;

	public ExitClickListener(final NativeBridge panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The whole task goes to the background; the activity is not finished.
		panel.activity.moveTaskToBack(true);
	}
}
