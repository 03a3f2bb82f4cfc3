/*
 * The activity's back callback, holding back-press state shared by the web clients: they write
 * canGoBack and then call invoke() on backCallback, which enables the callback to match. Back
 * leaves fullscreen video when it shows, else goes back in the WebView's history.
 */
package app.agent.util;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.albenia.agent.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BackNavigation extends OnBackPressedCallback {
    public BackNavigation(MainActivity activity) {
        super(false);
        this.activity = activity;
    }

    public Function0 backCallback = () -> {
        setEnabled(this.canGoBack);
        return Unit.INSTANCE;
    };
    public boolean canGoBack;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final MainActivity activity;

    @Override
    public void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (activity.customView != null) {
            WebChromeClient.CustomViewCallback callback = activity.customViewCallback;
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            if (webView != null && webView.getWebChromeClient() != null) {
                webView.getWebChromeClient().onHideCustomView();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }
}
