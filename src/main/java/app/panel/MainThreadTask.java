/*
 * Posted by NetworkStateCallback to run reloadOrFlush on the UI thread.
 */
package app.panel;

public final class MainThreadTask implements Runnable {
	public final int kind;
	public final NetworkStateCallback owner;

	public MainThreadTask(final NetworkStateCallback owner, final int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Both kinds have the same effect; kind only records which network event posted the task.
		switch (kind) {
		case 0:
			owner.panel.reloadOrFlush();
			break;
		default:
			owner.panel.reloadOrFlush();
			break;
		}
	}
}
