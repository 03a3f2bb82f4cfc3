/*
 * Shared helpers for the app's Robolectric tests: reset clears the static state the app keeps
 * across activities, launch builds MainActivity and runs the main looper, and listen puts a
 * WebView subclass in Bridge.webViewRef that turns every dispatched page event into a JSONArray in
 * events. post sends page messages through a new WebMessageBridge, wrapping PageMessage and
 * PageReply as the boundary InvocationHandlers the WebView library would pass. Because launch
 * calls listen only after setup and idling, events sent while the activity starts are not
 * recorded. events is static and only reset empties it, so each test must call reset first.
 */
package com.albenia.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.agent.util.ActivityCallback;
import app.agent.util.DownloadUtils;
import app.agent.util.ShareInterceptor;
import app.agent.util.UpdateManager;
import app.bridge.WebMessageBridge;

import bridge.Bridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the app's start, the page's side of the bridge, and the events it hears. */
final class Page {
    /**
     * Origin of the agent site, used for page messages and for the URLs the tests expect.
     */
    static final String AGENT = "https://agent.velmora.example";

    /** Every page event the app sent, as its detail array. */
    static final List<JSONArray> events = new ArrayList<>();

    private Page() {}

    /** Clears the app's static state between tests, as a new process would. */
    static void reset() {
        // Each line clears a static field or cache that would otherwise carry one test's calls,
        // locations, share, update or downloads into the next.
        VoiceService.callState = null;
        VoiceService.instance = null;
        VoiceService.defaultMedia = app.agent.util.MediaState.defaultState;
        VoiceService.relaxedTimers = true;
        LocationService.watchIds.clear();
        LocationService.instance = null;
        ShareInterceptor.shareSession = null;
        UpdateManager.pendingUpdate = null;
        DownloadUtils.pendingNames.clear();
        DownloadUtils.downloadCache.clear();
        events.clear();
        // The daily update check counts as done, so only the tests about it reach the update server.
        app().getSharedPreferences("updates", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit();
    }

    /**
     * A plain launcher start, as from the home screen.
     */
    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the activity posted during setup before the listener replaces the bridge's
        // WebView.
        idle();
        listen(activity);
        return activity;
    }

    /** Puts a WebView that keeps every evaluated script where Bridge.sendEvent looks. */
    static WebView listener;

    static void listen(Context context) {
        // The subclass never runs scripts or calls the callback; it only records event dispatches
        // and ignores every other script.
        listener = new WebView(context) {
            @Override
            public void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
                String prefix = "window.dispatchEvent(new CustomEvent('albenia',{detail:";
                if (script.startsWith(prefix)) {
                    try {
                        // Cuts off the prefix and the last three characters, so a script ending in
                        // ...detail:["lockChanged","1"]})) leaves ["lockChanged","1"]; text that
                        // is not a JSON array fails the test with the whole script as message.
                        events.add(new JSONArray(script.substring(prefix.length(), script.length() - 3)));
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(script, e);
                    }
                }
            }
        };
        // The reference is weak, so the static listener field is what keeps this WebView alive for
        // the test.
        Bridge.webViewRef = new WeakReference<>(listener);
    }

    static void idle() {
        // Runs everything already due on the main looper without moving the clock, so delayed work
        // stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due, such as a delayed
        // retry.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for the app's single-thread worker to finish what it was given, then the main thread. */
    static void drain(java.util.concurrent.ExecutorService executor) throws Exception {
        // An executor with one thread runs tasks in order, so the empty task finishes only after
        // earlier ones; get rethrows a failure in it as an ExecutionException.
        executor.submit(() -> { }).get();
        idle();
    }

    /** Events named name, in the order sent. */
    static List<JSONArray> events(String name) {
        List<JSONArray> found = new ArrayList<>();
        for (JSONArray event : events) {
            // Matches on the event name in element 0.
            if (name.equals(event.optString(0))) {
                found.add(event);
            }
        }
        return found;
    }

    static void post(MainActivity activity, String json) {
        // Sends from the agent origin as the main frame.
        post(activity, json, AGENT, true);
    }

    /** Delivers a page message as the WebView does: boundary objects behind InvocationHandlers. */
    static void post(MainActivity activity, String json, String origin, boolean mainFrame) {
        // A new bridge is built for each message, so nothing is kept on the bridge between posts.
        WebMessageBridge listener = new WebMessageBridge(new ActivityCallback(activity, 5));
        listener.onPostMessage(activity.webView,
                BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new PageMessage(json)),
                Uri.parse(origin), mainFrame,
                BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new PageReply()));
        // The bridge hands work to the main thread, so tests see its effects only after idling.
        idle();
    }

    /** Answers the pending system permission prompt as the platform does, one grant per asked
     *  permission: the result of the activity's REQUEST_PERMISSIONS start goes back to it. */
    static void answerPermissions(MainActivity activity, boolean... grants) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        // Earlier started-for-result intents are consumed and dropped until the permission request
        // is found.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[grants.length];
        // grants pairs by index with the asked names, so it must not be longer; for two names and
        // grants (true, false) the results are granted then denied, and the application's shadow
        // is set the same way.
        for (int i = 0; i < grants.length; i++) {
            results[i] = grants[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grants[i]) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names[i]);
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A string-only page message: the payload getter throws, and it has no ports or features, so
     * only getData can be used.
     */
    public static final class PageMessage implements WebMessageBoundaryInterface {
        private final String data;

        PageMessage(String data) {
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public InvocationHandler getMessagePayload() {
            throw new UnsupportedOperationException("string messages only");
        }

        @Override
        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }

        @Override
        public String[] getSupportedFeatures() {
            return new String[0];
        }
    }

    /**
     * Reply side of the page: replies are dropped, and the peer is created once and reused so
     * repeated lookups return the same object.
     */
    public static final class PageReply implements JsReplyProxyBoundaryInterface {
        private Object peer;

        @Override
        public void postMessage(String message) {
        }

        @Override
        public void postMessageWithPayload(InvocationHandler payload) {
        }

        @Override
        public Object getOrCreatePeer(Callable<Object> creator) {
            try {
                if (peer == null) {
                    peer = creator.call();
                }
                return peer;
            } catch (Exception e) {
                // A failing peer creator fails the test instead of being passed on as a checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }
}
