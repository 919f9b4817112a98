/*
 * Handles WebView download requests. Only https requests to the panel host or one of its
 * subdomains reach the system download manager, and they carry the WebView's cookies and user
 * agent so the server sees the same session. The enqueued id goes to the bridge's recordDownload
 * for status polling. Refused requests and failed attempts are logged as diagnostics, and an
 * attempt that fails also shows a toast.
 */
package app.panel;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.selmeren.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public DownloadHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onDownloadStart(
        String url, String agent, String disposition, String mime, long length
    ) {
        Uri uri = Uri.parse(url); String host = uri.getHost();
        // Accepts the exact host or a dot-separated subdomain, so a host that merely ends with the
        // same letters is rejected; plain http is refused as well.
        if (host == null || (!host.equals("wellness-app.example") && !host.endsWith(".wellness-app.example"))
            || !"https".equals(uri.getScheme())) {
            // The full URL is passed in, but logDiagnostic keeps only a /panel/ path, so query
            // strings never reach the log.
            activity.appStateController.logDiagnostic("download", "unsupported_download", url);
            return;
        }
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            String cookie = CookieManager.getInstance().getCookie(url);
            // Without the WebView's cookie, the download manager would fetch the file without the
            // user's session.
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", agent);
            if (mime != null) request.setMimeType(mime);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into the public Downloads folder under the guessed name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            activity.appStateController.recordDownload(manager.enqueue(request));
            Toast.makeText(activity, "دانلود شروع شد", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // The exception's simple class name becomes the diagnostic code, e.g.
            // "SecurityException".
            activity.appStateController.logDiagnostic("download", e.getClass().getSimpleName(), url);
            Toast.makeText(activity, "دانلود انجام نشد", Toast.LENGTH_SHORT).show();
        }
    }
}
