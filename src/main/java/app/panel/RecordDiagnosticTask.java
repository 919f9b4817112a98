/*
 * Posted by NativeBridge.record: logs a diagnostic that the page reports.
 */
package app.panel;

/**
 * Keeps the page's three strings until the posted task runs, then hands them on unchanged.
 */
public final class RecordDiagnosticTask implements Runnable {
	public final NativeBridge panel;
	public final String category;
	public final String code;
	public final String path;

	public RecordDiagnosticTask(final NativeBridge panel, final String category, final String code, final String path) {
		this.panel = panel;
		this.category = category;
		this.code = code;
		this.path = path;
	}

	@Override
	public void run() {
		// The tests show logDiagnostic itself cleaning its input: a path such as "/panel/a%20b" is
		// stored as empty.
		panel.logDiagnostic(category, code, path);
	}
}
