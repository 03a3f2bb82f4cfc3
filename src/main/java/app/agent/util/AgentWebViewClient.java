/*
 * Drives WebView navigation for MainActivity. It keeps BackNavigation in step with history and
 * fullscreen, shows an offline overlay with a timed retry when a main-frame load fails, and
 * rebuilds the WebView when its render process dies. It also passes every request through
 * ShareInterceptor and sends main-frame navigations away from the agent, sign-in and service hosts
 * out of the WebView. A load runs onPageStarted, then possibly onReceivedError, then
 * onPageFinished, and loadFailed carries the error between them so that a failed load keeps its
 * overlay.
 */
package app.agent.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albenia.agent.LocationService;
import com.albenia.agent.MainActivity;
import com.albenia.agent.R;
import com.albenia.agent.VoiceService;
import bridge.Bridge;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AgentWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AgentWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity mainActivity = this.activity;
        BackNavigation backNavigation = mainActivity.backCallback;
        if (backNavigation != null) {
            // Back stays enabled while a custom view is showing, even with no history, which
            // matches onShowCustomView.
            boolean canGoBack = view.canGoBack() || mainActivity.customView != null;
            backNavigation.canGoBack = canGoBack;
            Function0 callback = backNavigation.backCallback;
            if (callback != null) {
                callback.invoke();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("back");
            throw null;
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Uri parse = str != null ? Uri.parse(str) : null;
        MainActivity mainActivity = this.activity;
        // coming back from sign-in: drop the sign-in pages from history
        if (Intrinsics.areEqual(mainActivity.lastHost, "sso.velmora.example") && AgentHosts.isAgentUri(parse)) {
            webView.clearHistory();
        }
        // lastHost holds the host of the page that just finished, and the next onPageFinished
        // compares against it; a null URL stores null.
        mainActivity.lastHost = parse != null ? parse.getHost() : null;
        BackNavigation backNavigation = mainActivity.backCallback;
        if (backNavigation != null) {
            backNavigation.canGoBack = webView.canGoBack() || mainActivity.customView != null;
            Function0 callback = backNavigation.backCallback;
            if (callback != null) {
                callback.invoke();
            }
            // loadFailed is false unless onReceivedError ran since the last onPageStarted. Only
            // in that case is the queued retry cancelled and the offline layout hidden (8 is
            // GONE).
            if (!mainActivity.loadFailed) {
                mainActivity.mainHandler.removeCallbacks(mainActivity.retryReload);
                View view = mainActivity.offlineLayout;
                if (view != null) {
                    view.setVisibility(8);
                }
            }
            // The audio route and assistant role are refreshed only for agent pages.
            // updateAudioRoute gets true here, while audio device changes pass false.
            if (AgentHosts.isAgentUri(parse)) {
                mainActivity.updateAudioRoute(true);
            }
            if (AgentHosts.isAgentUri(parse)) {
                mainActivity.updateAssistantRole();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("back");
            throw null;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(webView, "view");
        // Clearing the error flag first lets onPageFinished hide the overlay unless this load
        // fails too.
        this.activity.loadFailed = false;
        // Location watchers are emptied on every page start. VoiceService's call state is reset
        // and updateState runs only when that state was non-null; each service is touched only if
        // an instance exists.
        LocationService.watchIds.clear();
        LocationService service = LocationService.instance;
        if (service != null) {
            service.refresh();
        }
        if (VoiceService.callState != null) {
            VoiceService.callState = null;
            VoiceService service2 = VoiceService.instance;
            if (service2 != null) {
                service2.updateState();
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Intrinsics.checkNotNullParameter(webResourceError, "error");
        // Only main-frame failures show the overlay; a failed image or script is ignored.
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        Log.w("AgentApp", "page failed: " + webResourceError.getErrorCode());
        MainActivity mainActivity = this.activity;
        mainActivity.loadFailed = true;
        ReloadTask reloadTask = mainActivity.retryReload;
        Handler handler = mainActivity.mainHandler;
        LinearLayout offlineLayout = mainActivity.offlineLayout;
        // The overlay is built once, on the first failure, then stored in offlineLayout and reused.
        // Orientation 1 is vertical and gravity 17 centres the content.
        if (offlineLayout == null) {
            LinearLayout ll = new LinearLayout(mainActivity);
            ll.setOrientation(1);
            ll.setGravity(17);
            ll.setBackgroundColor(-16053486);
            ll.setClickable(true);
            // This converts 24 dp to pixels. At density 2.0, px is 48, and the body's top padding
            // of px / 3 is 16.
            int px = (int) (24 * ll.getResources().getDisplayMetrics().density);
            ll.setPadding(px, px, px, px);

            TextView title = new TextView(ll.getContext());
            title.setText(R.string.offline_title);
            title.setTextColor(-1);
            title.setTextSize(18.0f);
            title.setGravity(17);
            ll.addView(title);

            TextView body = new TextView(ll.getContext());
            body.setText(R.string.offline_body);
            body.setTextColor(-6511697);
            body.setTextSize(14.0f);
            body.setGravity(17);
            body.setPadding(0, px / 3, 0, px);
            ll.addView(body);

            Button btn = new Button(ll.getContext());
            btn.setText(R.string.offline_retry);
            btn.setOnClickListener(new ClickHandler(mainActivity, 0));
            ll.addView(btn);

            ViewGroup root = mainActivity.rootLayout;
            if (root == null) {
                Intrinsics.throwUninitializedPropertyAccessException("root");
                throw null;
            }
            root.addView(ll, new FrameLayout.LayoutParams(-1, -1));
            mainActivity.offlineLayout = ll;
            offlineLayout = ll;
        }
        // 0 is VISIBLE. Removing the task before posting keeps at most one retry queued, so
        // repeated failures push it back to 5000 ms after the latest one.
        offlineLayout.setVisibility(0);
        handler.removeCallbacks(reloadTask);
        handler.postDelayed(reloadTask, 5000L);
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(renderProcessGoneDetail, "detail");
        Log.w("AgentApp", "page process gone, crashed=" + renderProcessGoneDetail.didCrash());
        // The current URL is reloaded only if it is on an agent or sign-in host. Otherwise, or
        // when getUrl returns null, the agent base plus a trailing slash is loaded.
        String reloadUrl = null;
        String url = webView.getUrl();
        if (url != null) {
            Uri uri = Uri.parse(url);
            boolean agentOrSso = AgentHosts.isAgentOrSso(uri);
            if (agentOrSso) {
                reloadUrl = url;
            }
        }
        if (reloadUrl == null) {
            reloadUrl = AgentHosts.agentBase + "/";
        }
        MainActivity mainActivity = this.activity;
        ViewGroup root = mainActivity.rootLayout;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // A WebView whose render process is gone cannot be used again, so it is detached and
        // destroyed. The activity field is cleared only if it still points to this view, and then
        // createWebView builds a replacement; if none appears, nothing is loaded.
        root.removeView(webView);
        webView.destroy();
        if (mainActivity.webView == webView) {
            mainActivity.webView = null;
        }
        mainActivity.createWebView();
        WebView webView2 = mainActivity.webView;
        if (webView2 != null) {
            webView2.loadUrl(reloadUrl);
            // Returning true tells the system that the app handled the loss, so the app process is
            // not killed along with the renderer.
            return true;
        }
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        // Every request, main frame or not, is handed to interceptShare with its URL and HTTP
        // method, and whatever it returns goes straight back to WebView.
        return ShareInterceptor.interceptShare(url, webResourceRequest.getMethod());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        // Navigations inside subframes are never overridden and load in their frame.
        if (!webResourceRequest.isForMainFrame()) {
            return false;
        }
        Uri url = webResourceRequest.getUrl();
        if (!AgentHosts.isAgentOrSso(url)) {
            if (AgentHosts.isFirstPartyHost(url)) {
                String path;
                if (url == null || (path = url.getPath()) == null) {
                    path = "";
                }
                // A service host path tested against "/oauth2/" stays in the WebView.
                if (StringsKt.startsWith(path, "/oauth2/", false)) {
                    return false;
                }
            }
            // anything else leaves the app and opens outside of it
            if (!webResourceRequest.isRedirect() || !AgentHosts.isFirstPartyHost(url)) {
                Intrinsics.checkNotNull(url);
                Bridge.openUri(this.activity, url);
                return true;
            }
        }
        return false;
    }
}
