/*
 * Posted by NativeBridge.record: logs a diagnostic that the page reports.
 */
package com.getcapacitor;

import app.panel.NativeBridge;

public final class a_2 implements Runnable {
	public final NativeBridge panel;
	public final String category;
	public final String code;
	public final String path;
	public final int kind;

	public a_2(final NativeBridge panel, final String category, final String code, final String path, final int kind) {
		this.panel = panel;
		this.category = category;
		this.code = code;
		this.path = path;
		this.kind = kind;
	}

	@Override
	public void run() {
		panel.logDiagnostic(category, code, path);
	}
}
