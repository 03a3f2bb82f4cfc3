/*
 * The app's half of the page bridge: page events go to the live WebView as a CustomEvent named
 * "albenia" whose detail is [name, values...], and links the app does not show open outside it.
 */
package bridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public abstract class Bridge {
    /** Set by MainActivity.createWebView; weak, so a finished activity's WebView can go. */
    public static volatile WeakReference<WebView> webViewRef;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts the event to the main thread and drops it when no WebView is alive. */
    public static void sendEvent(String name, String... values) {
        JSONArray detail = new JSONArray().put(name);
        for (String value : values) {
            detail.put(value);
        }
        String script = "window.dispatchEvent(new CustomEvent('albenia',{detail:" + detail + "}))";
        mainHandler.post(() -> {
            WeakReference<WebView> ref = webViewRef;
            WebView webView = ref != null ? ref.get() : null;
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public static void openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w("AgentApp", "nothing opens " + uri.getScheme() + " links");
        }
    }
}
