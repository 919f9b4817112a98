/*
 * Receives the result of a script evaluated in the WebView; only the exact string "true" counts as
 * success. Any other result, including null, is logged as a payment fallback, and the stored URI
 * is opened in an external browsable activity. When no app can open it, a long toast is shown.
 */
package app.panel;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.selmeren.app.MainActivity;

public final class RuntimeCheckCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final Uri uri;

    public RuntimeCheckCallback(MainActivity activity, Uri target) {
        this.activity = activity; uri = target;
    }

    @Override
    public final void onReceiveValue(String value) {
        // evaluateJavascript delivers JSON text, so a boolean true arrives as true; a script
        // returning the string "true" arrives quoted and takes the fallback.
        if ("true".equals(value)) return;
        activity.appStateController.logDiagnostic("payment", "runtime_unavailable_fallback", uri.toString());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            Toast.makeText(activity, "مرورگری برای باز کردن درگاه پیدا نشد", Toast.LENGTH_LONG).show();
        }
    }
}
