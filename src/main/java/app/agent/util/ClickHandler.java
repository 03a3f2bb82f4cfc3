/*
 * A shared click listener whose mode chooses between refreshing the WebView and a one-time call to
 * AgentSupport.promptUser. That call receives two MainStateAction callbacks, built with modes 0
 * and 1.
 */
package app.agent.util;

import android.view.View;
import android.webkit.WebView;

import com.albenia.agent.MainActivity;

import support.AgentSupport;

// Click handler for MainActivity: mode 0 reloads the page, other modes
// start the prompt once.
public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ClickHandler(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View _view) {
        switch (mode) {
        case 0: {
            MainActivity activity = this.activity;
            WebView web = activity.webView;
            // webView can be null, for example before it has been created; the click then does
            // nothing.
            if (web != null) {
                web.reload();
            }
            return;
        }
        default: {
            MainActivity activity = this.activity;
            // The flag keeps repeated clicks from starting it twice.
            if (!activity.lockObserverRegistered) {
                activity.lockObserverRegistered = true;
                // This handler never clears the flag, so from here the prompt starts at most once
                // for each activity instance.
                AgentSupport.promptUser(
                    activity, new MainStateAction(activity, 0),
                    new MainStateAction(activity, 1));
            }
            return;
        }
        }
    }
}
