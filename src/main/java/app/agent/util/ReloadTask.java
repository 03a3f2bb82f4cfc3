/*
 * A Runnable whose behaviour is fixed by the mode given at construction. Mode 0 calls
 * UpdateManager.checkForUpdates with false as its second argument.
 */
package app.agent.util;

import android.webkit.WebView;

import com.albenia.agent.MainActivity;

// Posted from MainActivity: mode 0 runs the update check, other modes
// reload the page.
public final class ReloadTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public ReloadTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            MainActivity activity = this.activity;
            UpdateManager.checkForUpdates(activity, false);
            return;
        }
        default: {
            MainActivity activity = this.activity;
            WebView web = activity.webView;
            // The reload is skipped when the activity has no WebView at the time the task runs.
            if (web != null) {
                web.reload();
            }
            return;
        }
        }
    }
}
