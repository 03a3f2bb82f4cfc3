/*
 * Checks how MainActivity decides what its WebView shows: view and assist intents, main-frame
 * navigation to other sites, the back button, fullscreen video, load errors with the offline page,
 * a lost renderer, recreation and the return from sign-in. The helpers read the last URL recorded
 * by the WebView's shadow and the WebViewClient the app installed, so tests call client callbacks
 * directly, as the WebView would. Page.reset clears VoiceService.callState before each test; the
 * tests that set a live call rely on that.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.agent.util.CallState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links, assist, back, offline and recovery, fullscreen video. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() {
        Page.reset();
    }

    /**
     * The last URL handed to loadUrl as recorded by the shadow, not what a real page would
     * display.
     */
    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * The client the app installed on its current WebView; after a renderer loss it belongs to the
     * new WebView.
     */
    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * A view intent carrying the URL as its data.
     */
    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void agentLinksLoadInTheAppAndOthersDoNot() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, view(Page.AGENT + "/chat/ops")).setup();
        MainActivity activity = controller.get();
        assertEquals(Page.AGENT + "/chat/ops", loaded(activity));

        // newIntent delivers a second link to the running activity, which loads it in place.
        controller.newIntent(view(Page.AGENT + "/approvals"));
        assertEquals(Page.AGENT + "/approvals", loaded(activity));

        // A call in the "listening" state counts as live, so the call link is ignored and the page
        // stays on approvals.
        VoiceService.callState = new CallState("listening", false, false);
        controller.newIntent(view(Page.AGENT + "/chat/chief?call=1"));
        assertEquals(Page.AGENT + "/approvals", loaded(activity));

        // A link outside the agent site is not loaded; the app opens the agent root instead.
        assertEquals(Page.AGENT + "/", loaded(Page.launch(view("https://example.org/x"))));
    }

    @Test
    public void mainFrameNavigationAwayOpensOutsideExceptSignInPaths() {
        MainActivity activity = Page.launch();
        WebViewClient client = client(activity);

        // Returning true means the app took the navigation itself, by starting a view intent for
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Web.page("https://example.org/doc")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/doc", opened.getDataString());

        // On the sign-in host one path stays in the WebView while another path on the same host
        // still leaves, so the check goes by path, not just host.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Web.page("https://id.velmora.example/oauth2/start")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Web.page("https://id.velmora.example/help")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Web.page(Page.AGENT + "/chat/chief")));
        // The same foreign site, as a request built with both flags false rather than through
        // Web.page, is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                new Web("https://example.org/frame", false, false, "GET")));
    }

    @Test
    public void assistOpensTheCallPageUnlessACallIsLive() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_ASSIST)).setup();
        // Assist with no call running loads the chief chat with the call flag.
        assertEquals(Page.AGENT + "/chat/chief?call=1", loaded(controller.get()));

        controller.get().webView.loadUrl(Page.AGENT + "/chat/ops");
        // A "speaking" call is live, so a second assist changes nothing and the ops page stays.
        VoiceService.callState = new CallState("speaking", false, false);
        controller.newIntent(new Intent(Intent.ACTION_ASSIST));
        assertEquals(Page.AGENT + "/chat/ops", loaded(controller.get()));
    }

    @Test
    public void backGoesBackInHistoryAndLeavesWhenThereIsNone() {
        MainActivity activity = Page.launch();
        // With no enabled callback at start, back falls through to the system and leaves the
        // activity.
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        shadowOf(activity.webView).setCanGoBack(true);
        // Each history update rechecks canGoBack and turns the back callback on or off to match.
        client(activity).doUpdateVisitedHistory(activity.webView, Page.AGENT + "/chat/chief", false);
        assertTrue(activity.backCallback.isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        client(activity).doUpdateVisitedHistory(activity.webView, Page.AGENT + "/", false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Once there is no history, the callback is off and back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts how often the page is told its custom view was hidden.
     */
    static final class Hidden implements WebChromeClient.CustomViewCallback {
        int hidden;

        @Override
        public void onCustomViewHidden() {
            hidden++;
        }
    }

    @Test
    public void fullscreenVideoCoversThePageAndBackLeavesIt() {
        MainActivity activity = Page.launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View video = new View(activity);
        Hidden callback = new Hidden();

        chrome.onShowCustomView(video, callback);
        ViewGroup root = activity.rootLayout;
        // The video is added as the root's last child, covering the page.
        assertSame(video, root.getChildAt(root.getChildCount() - 1));
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // This bar behaviour lets hidden system bars come back briefly on a swipe while the video
        // is up.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertTrue(activity.backCallback.isEnabled());

        View second = new View(activity);
        Hidden secondCallback = new Hidden();
        // A second fullscreen request while one is showing is answered at once with a hidden call
        // and its view is never attached.
        chrome.onShowCustomView(second, secondCallback);
        assertEquals(1, secondCallback.hidden);
        assertNull(second.getParent());

        // Back now leaves fullscreen instead of going back in history, removes the view and turns
        // the callback off again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, callback.hidden);
        assertNull(video.getParent());
        assertNull(activity.customView);
        assertFalse(activity.backCallback.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsOfflinePageThatRetriesAndGoodLoadHidesIt() {
        MainActivity activity = Page.launch();
        WebView web = activity.webView;
        WebViewClient client = client(activity);
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A failed image load is not the page itself, so the offline layout is never even created.
        client.onReceivedError(web, new Web(Page.AGENT + "/logo.png", false, false, "GET"), error);
        assertNull(activity.offlineLayout);

        client.onPageStarted(web, Page.AGENT + "/", null);
        client.onReceivedError(web, Web.page(Page.AGENT + "/"), error);
        // An error for the main page between start and finish shows the offline layout, with child
        // 2 as its retry button.
        client.onPageFinished(web, Page.AGENT + "/");
        ViewGroup offline = activity.offlineLayout;
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(3, offline.getChildCount());

        offline.getChildAt(2).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Advancing the main looper five seconds brings one more reload on its own, without a
        // click.
        Page.idleFor(5000);
        assertEquals(2, shadowOf(web).getReloadInvocations());

        client.onPageStarted(web, Page.AGENT + "/", null);
        client.onPageFinished(web, Page.AGENT + "/");
        // A load that starts and finishes with no error hides the offline layout.
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void goneRendererGetsANewWebViewThatReloadsAgentPages() {
        MainActivity activity = Page.launch();
        WebView old = activity.webView;
        old.loadUrl("https://sso.velmora.example/login");
        RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        // Returning true tells the WebView the loss is handled, so the process is not ended.
        assertTrue(client(activity).onRenderProcessGone(old, crashed));
        assertNotSame(old, activity.webView);
        // The new WebView reloads the sign-in page that the old one was showing.
        assertEquals("https://sso.velmora.example/login", loaded(activity));

        WebView second = activity.webView;
        second.loadUrl("https://example.org/");
        client(activity).onRenderProcessGone(second, crashed);
        // A foreign page is not reloaded after a renderer loss; the agent root is loaded instead.
        assertEquals(Page.AGENT + "/", loaded(activity));
        // The replacement WebView sits at index 0, under any overlays.
        assertSame(activity.webView, activity.rootLayout.getChildAt(0));
    }

    @Test
    public void recreatedActivityRestoresAgentPagesOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().webView.loadUrl(Page.AGENT + "/chat/ops");
        controller.recreate();
        // Recreation reloads the agent page that was showing.
        assertEquals(Page.AGENT + "/chat/ops", loaded(controller.get()));

        controller.get().webView.loadUrl("https://example.org/");
        controller.recreate();
        // A foreign page is not restored; recreation falls back to the agent root.
        assertEquals(Page.AGENT + "/", loaded(controller.get()));
    }

    @Test
    public void returningFromSignInDropsItsHistory() {
        MainActivity activity = Page.launch();
        WebViewClient client = client(activity);
        client.onPageFinished(activity.webView, "https://sso.velmora.example/login");
        assertFalse(shadowOf(activity.webView).wasClearHistoryCalled());
        client.onPageFinished(activity.webView, Page.AGENT + "/");
        // History is cleared only once a page finishes back on the agent site after sign-in, not
        // on the sign-in page itself.
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }
}
