/*
 * Exposed to page scripts as "Android"; it only holds the activity.
 */
package app.panel;

import com.selmeren.app.MainActivity;

public final class JavascriptBridge {
    public final MainActivity activity;

    public JavascriptBridge(MainActivity activity) { this.activity = activity; }
}
