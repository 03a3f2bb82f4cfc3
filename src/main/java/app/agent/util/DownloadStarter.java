/*
 * Sends each WebView download to a handler chosen by the URL's scheme and host. `data:` URLs are
 * decoded and saved on the shared executor. `blob:` URLs are handed to the page through a
 * "saveBlob" event. Agent or SSO hosts are fetched by a `DownloadTask`. Any other URL is opened
 * outside the app.
 */
package app.agent.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.DownloadListener;

import bridge.Bridge;
import com.albenia.agent.MainActivity;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Objects.requireNonNull(url);
        Executor executor = DownloadUtils.executor;
        MainActivity mainActivity = this.activity;
        // Background jobs receive only the application context, not the activity.
        Context applicationContext = mainActivity.getApplicationContext();
        // Removing the entry makes a suggested name apply to a single download of that URL.
        String suggestedName = (String) DownloadUtils.pendingNames.remove(url);
        Uri parse = Uri.parse(url);
        // Scheme checks ignore case
        if (url.regionMatches(true, 0, "data:", 0, 5)) {
            // The executor is single-threaded, so saves run one after another in the order they
            // started.
            executor.execute(new DataUrlSaver(applicationContext, url, suggestedName));
            return;
        }
        if (url.regionMatches(true, 0, "blob:", 0, 5)) {
            // A missing suggested name is sent as an empty string.
            Bridge.sendEvent("saveBlob", url, suggestedName == null ? "" : suggestedName);
            return;
        }
        if (AgentHosts.isAgentOrSso(parse)) {
            executor.execute(new DownloadTask(applicationContext, url, userAgent, contentDisposition, mimeType, suggestedName));
            return;
        }
        Objects.requireNonNull(parse);
        Bridge.openUri(mainActivity, parse);
    }
}
