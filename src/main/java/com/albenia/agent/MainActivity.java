/*
 * MainActivity hosts one full-screen WebView for the agent site and links it to Android. It loads
 * pages for VIEW, ASSIST and share intents, turns shared text and files into a pending share
 * record, and reports audio route, assistant role and picture-in-picture state through
 * Bridge.sendEvent. Lifecycle callbacks share state. onStop stamps stoppedAt, which onStart
 * reads to decide whether the lock overlay comes up. Permission requests wait in a queue and only
 * one system prompt runs at a time. onCreate must set rootLayout before createWebView, which adds
 * the WebView at index 0 so the lock overlay added later sits above it.
 */
package com.albenia.agent;

import app.agent.util.AgentChromeClient;
import app.agent.util.AgentHosts;
import app.agent.util.AgentWebViewClient;
import app.agent.util.ActivityCallback;
import app.agent.util.AudioDeviceListener;
import app.agent.util.BackNavigation;
import app.agent.util.ChatIds;
import app.agent.util.ClickHandler;
import app.agent.util.DownloadStarter;
import app.agent.util.LocationApiCompat;
import app.agent.util.MainStateAction;
import app.agent.util.Message;
import app.agent.util.ReloadTask;
import app.agent.util.ShareInterceptor;
import app.agent.util.SharedFile;
import app.agent.util.UpdateManager;

import bridge.Bridge;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONObject;

import app.bridge.WebMessageBridge;

import shortcut.ShortcutHelper;
import shortcut.ShortcutSpec;

import support.AgentSupport;
import support.AppUtils;

import worker.WorkerClient;

public final class MainActivity extends ComponentActivity {

    /**
     * Device type codes from AudioDeviceInfo.getType() that updateAudioRoute checks first; any
     * match yields the "headphones" route.
     */
    public static final Set<Integer> HEADPHONE_TYPES = SetsKt.setOf(new Integer[]{3, 4, 22, 23, 26});
    /**
     * Checked only when no headphone type is present; a match yields "bluetooth".
     */
    public static final Set<Integer> BLUETOOTH_TYPES = SetsKt.setOf(new Integer[]{8, 7, 27});

    /**
     * Main-looper handler that receives audio device callbacks and the delayed ReloadTask;
     * onDestroy clears every message and callback queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    public WebView webView;
    public LinearLayout lockOverlay;

    public LinearLayout offlineLayout;
    /**
     * Wall-clock millis of the last onStop, zero until the first stop; onStart compares it with a
     * 60 second grace window.
     */
    public long stoppedAt;
    public Boolean darkTheme;
    /**
     * Major version of the WebView package as parsed in onCreate, or 0 when the package or its
     * version name is missing or not a plain integer.
     */
    public int webViewVersion;
    public boolean loadFailed;
    /**
     * Reloads the page after a failed load; it holds the activity, so it must not outlive the
     * handler cleanup in onDestroy.
     */
    public final ReloadTask retryReload = new ReloadTask(this, 1);
    public boolean pipEnabled;
    public String lastHost;
    public BackNavigation backCallback;
    /**
     * Pending answer for a WebView file chooser; deliverChosenFiles or onDestroy answers it once
     * and then nulls it, so a second answer never reaches the same callback.
     */
    public ValueCallback fileChooserCallback;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public View customView;
    /**
     * The activity-result API requires registration before the activity is STARTED, so all
     * launchers are created as field initializers; the ActivityCallback index selects which result
     * handler runs.
     */
    public final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 0));
    /**
     * Keeps onStart from registering the lock observer again on every return to the foreground.
     */
    public boolean lockObserverRegistered;
    public Uri cameraUri;
    public final ActivityResultLauncher mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityCallback(this, 1));
    public final ActivityResultLauncher multipleMediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new ActivityCallback(this, 2));
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityCallback(this, 3));
    /**
     * FIFO of whole permission requests; only the head is worked on, by processPendingPermissions.
     */
    public final ArrayDeque<Pair> pendingPermissionQueue = new ArrayDeque<>();
    /**
     * Set while a permission prompt launched from processPendingPermissions is outstanding; while
     * it is true no further prompt is launched.
     */
    public boolean permissionRequestPending;
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityCallback(this, 4));
    public final AudioDeviceListener audioDeviceListener = new AudioDeviceListener(this);
    /**
     * Last reported route. It starts empty, so the first updateAudioRoute call always reports
     * because no label equals "".
     */
    public String audioRoute = "";

    /**
     * Maps the current output devices to one label, with headphones ranked above bluetooth and
     * speaker as the fallback. The label is reported only when it differs from audioRoute, unless
     * force is set. Example: devices holding one headphone type and one bluetooth type give
     * "headphones", because the first scan stops on the headphone entry.
     */
    public final void updateAudioRoute(boolean force) {
        AudioManager audioManager = getSystemService(AudioManager.class);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        ArrayList arrayList = new ArrayList(devices.length);
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            arrayList.add(Integer.valueOf(audioDeviceInfo.getType()));
        }
        List list = arrayList;
        String str = null;
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (HEADPHONE_TYPES.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                    str = "headphones";
                    break;
                }
            }
        }
        // The bluetooth scan runs only when no headphone type matched.
        if (str == null && !list.isEmpty()) {
            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                if (BLUETOOTH_TYPES.contains(Integer.valueOf(((Number) it2.next()).intValue()))) {
                    str = "bluetooth";
                    break;
                }
            }
        }
        // Reached with no known type, including an empty device array, so the route is never null.
        if (str == null) {
            str = "speaker";
        }
        String str2 = str;
        // force lets callers resend the current route even when nothing changed.
        if (!Intrinsics.areEqual(str2, this.audioRoute) || force) {
            this.audioRoute = str2;
            Bridge.sendEvent("audioRoute", str2);
        }
    }

    /**
     * Reports "1" only when the assistant role is held; a missing RoleManager also reports "0". It
     * runs on resume and after the request code 41 result.
     */
    public final void updateAssistantRole() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        Bridge.sendEvent("assistantRole", (roleManager != null && roleManager.isRoleHeld("android.app.role.ASSISTANT")) ? "1" : "0");
    }

    /**
     * Picks the highest refresh rate among modes that share the current physical resolution, so
     * the resolution itself never changes. Example: with modes 1080x2400@60, 1080x2400@120 and
     * 720x1600@144, the 720x1600 mode is filtered out and the 120 Hz mode is chosen.
     */
    public final void updateRefreshRate() {
        Display defaultDisplay;
        // getDisplay() on the activity exists from API 30; older releases use the WindowManager
        // default display.
        if (Build.VERSION.SDK_INT >= 30) {
            defaultDisplay = getDisplay();
        } else {
            defaultDisplay = getWindowManager().getDefaultDisplay();
        }
        Display display = defaultDisplay;
        if (display == null) {
            return;
        }
        Display.Mode mode = display.getMode();
        Display.Mode[] supportedModes = display.getSupportedModes();
        ArrayList arrayList = new ArrayList();
        for (Display.Mode mode2 : supportedModes) {
            if (mode2.getPhysicalWidth() == mode.getPhysicalWidth() && mode2.getPhysicalHeight() == mode.getPhysicalHeight()) {
                arrayList.add(mode2);
            }
        }
        ArrayList arrayList2 = arrayList;
        Display.Mode mode3 = null;
        Iterator it = arrayList2.iterator();
        // Linear max search; Float.compare(...) < 0 is strict, so equal rates keep the earlier
        // mode.
        if (it.hasNext()) {
            Object obj = it.next();
            if (it.hasNext()) {
                float refreshRate = ((Display.Mode) obj).getRefreshRate();
                do {
                    Object obj2 = it.next();
                    float refreshRate2 = ((Display.Mode) obj2).getRefreshRate();
                    if (Float.compare(refreshRate, refreshRate2) < 0) {
                        obj = obj2;
                        refreshRate = refreshRate2;
                    }
                } while (it.hasNext());
            }
            mode3 = (Display.Mode) obj;
        }
        Display.Mode mode4 = mode3;
        if (mode4 != null) {
            // Already preferred, so the window attributes are not reapplied on repeated calls such
            // as each configuration change.
            if (getWindow().getAttributes().preferredDisplayModeId == mode4.getModeId()) {
                return;
            }
            Window window = getWindow();
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.preferredDisplayModeId = mode4.getModeId();
            window.setAttributes(attributes);
            Log.i("AgentApp", "screen mode " + mode4.getModeId() + ": " + mode4.getRefreshRate() + " Hz");
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring a different display or mode set, so the preferred mode
        // is chosen again.
        updateRefreshRate();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        SystemBarStyle barStyle = SystemBarStyle.dark(Color.TRANSPARENT);
        EdgeToEdge.enable(this, barStyle, barStyle);
        super.onCreate(bundle);
        getWindow().setNavigationBarContrastEnforced(false);
        WebView.setWebContentsDebuggingEnabled(false);
        // getCurrentWebViewPackage can return null. The fallback reads the package name through a
        // reflective WebViewUpdateService call, and any reflection or lookup failure leaves the
        // package null, so the version becomes 0.
        PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
        if (currentWebViewPackage == null) {
            try {
                String name = (String) Class.forName("android.webkit.WebViewUpdateService")
                        .getMethod("getCurrentWebViewPackageName", (Class<?>[]) null).invoke(null, (Object[]) null);
                currentWebViewPackage = name != null ? getPackageManager().getPackageInfo(name, 0) : null;
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | PackageManager.NameNotFoundException e) {
                currentWebViewPackage = null;
            }
        }
        int intValue = 0;
        if (currentWebViewPackage != null) {
            String versionName = currentWebViewPackage.versionName;
            if (versionName != null) {
                // Keeps the text before the first dot, e.g. "120.0.6099.230" becomes "120".
                String major = StringsKt.substringBefore(versionName, '.', versionName);
                // Lenient integer parse of the major version; yields null on anything but a valid int
                Integer parsed = null;
                int length = major.length();
                if (length != 0) {
                    char first = major.charAt(0);
                    int limit = -Integer.MAX_VALUE;
                    int index = 0;
                    boolean negative = false;
                    boolean valid = true;
                    // A character below '0' is allowed only as a leading sign; a lone sign or any
                    // other symbol marks the input invalid.
                    if (first < '0') {
                        if (length == 1) {
                            valid = false;
                        } else if (first == '+') {
                            index = 1;
                        } else if (first == '-') {
                            limit = Integer.MIN_VALUE;
                            index = 1;
                            negative = true;
                        } else {
                            valid = false;
                        }
                    }
                    if (valid) {
                        // Integer.MIN_VALUE / 36
                        int limitBeforeMultiply = -59652323;
                        int result = 0;
                        while (index < length) {
                            // A non-digit stops the loop early, which leaves index short of length
                            // and parsed null.
                            int digit = Character.digit((int) major.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            // A cheap threshold is tried first; only when result passes it is the
                            // exact limit/10 computed, and if result is still below that,
                            // multiplying by 10 would overflow.
                            if (result < limitBeforeMultiply) {
                                if (limitBeforeMultiply != -59652323) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (result < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            int scaled = result * 10;
                            // Subtracting the digit would pass the limit, so the value does not
                            // fit in an int.
                            if (scaled < limit + digit) {
                                break;
                            }
                            result = scaled - digit;
                            index++;
                        }
                        // Only a fully consumed string yields a value; any early break keeps
                        // intValue at 0.
                        if (index >= length) {
                            parsed = negative ? result : -result;
                        }
                    }
                }
                if (parsed != null) {
                    intValue = parsed;
                }
            }
        }
        this.webViewVersion = intValue;
        Log.i("AgentApp", "WebView " + intValue + ", WebAuthn " + WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION"));
        FrameLayout frameLayout = new FrameLayout(this);
        // Same background color the WebView and the lock overlay use.
        frameLayout.setBackgroundColor(-16053486);
        this.rootLayout = frameLayout;
        setContentView(frameLayout);
        FrameLayout frameLayout2 = this.rootLayout;
        // Window insets for the root layout are handled by ActivityCallback index 6.
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout2, new ActivityCallback(this, 6));
        updateRefreshRate();
        this.backCallback = new BackNavigation(this);
        // Registered with this activity as lifecycle owner, so the back callback is removed
        // automatically when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, this.backCallback);
        // The service worker client is installed only when both features are available; the
        // controller is the platform's single instance.
        if (WebViewFeature.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE") && WebViewFeature.isFeatureSupported("SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST")) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new WorkerClient(5));
        }
        // createWebView adds its view to rootLayout, so it must run after rootLayout is assigned
        // and set as content view.
        createWebView();
        // Cutoff is one day back; files in cache/capture last modified before it are deleted, and
        // a missing directory makes listFiles return null, which skips the step.
        long currentTimeMillis = System.currentTimeMillis() - 86400000;
        File[] listFiles = new File(getCacheDir(), "capture").listFiles();
        if (listFiles != null) {
            ArrayList arrayList = new ArrayList();
            for (File file : listFiles) {
                if (file.lastModified() < currentTimeMillis) {
                    arrayList.add(file);
                }
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((File) it.next()).delete();
            }
        }
        // Three launcher shortcuts. Any exception while building or pushing them is logged by
        // class name only and skips the shortcuts not yet pushed, without stopping onCreate.
        ShortcutSpec[] shortcuts = new ShortcutSpec[3];
        IconCompat icon = IconCompat.createWithResource(this, R.mipmap.ic_launcher);
        try {
            shortcuts[0] = createShortcut(this, icon, "ask", R.string.shortcut_ask_short, R.string.shortcut_ask, "/chat/chief", 0);
            shortcuts[1] = createShortcut(this, icon, "call", R.string.shortcut_call_short, R.string.shortcut_call, "/chat/chief?call=1", 1);
            shortcuts[2] = createShortcut(this, icon, "inbox", R.string.shortcut_inbox_short, R.string.shortcut_inbox, "/approvals", 2);
            Iterator it2 = CollectionsKt.listOf(shortcuts).iterator();
            while (it2.hasNext()) {
                ShortcutHelper.pushDynamicShortcut(this, (ShortcutSpec) it2.next());
            }
        } catch (Exception e) {
            Log.w("AgentApp", "shortcuts: ".concat(e.getClass().getSimpleName()));
        }
        AudioManager audioManager = getSystemService(AudioManager.class);
        // Device changes are delivered on the main handler; onDestroy unregisters the same
        // listener.
        audioManager.registerAudioDeviceCallback(this.audioDeviceListener, this.mainHandler);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the recents thumbnail is disabled while the app lock is on.
            setRecentsScreenshotEnabled(!getSharedPreferences("albenia", 0).getBoolean("lock_on", false));
        }
        SharedPreferences sharedPreferences = getSharedPreferences("updates", 0);
        // seen_code is compared with 15, the same code the bridge JSON reports. Any difference,
        // including first run or a lower stored value, stores 15 and walks the cache/update
        // directory deleting every file found.
        int seenCode = sharedPreferences.getInt("seen_code", 0);
        if (seenCode != 15) {
            sharedPreferences.edit().putInt("seen_code", 15).apply();
            File updateDir = new File(getCacheDir(), "update");
            Iterator updateFiles = FilesKt.walkBottomUp(updateDir).iterator();
            // Clear the cached update download
            boolean allDeleted = true;
            while (updateFiles.hasNext()) {
                File updateFile = (File) updateFiles.next();
                allDeleted = (updateFile.delete() || !updateFile.exists()) && allDeleted;
            }
        }
        // A stored code from 1 to 14 shows the changelog from that code. Zero means nothing was
        // stored, and then the changelog from 14 appears only if the package was updated after
        // install. Example: seenCode 12 calls showChangelog(this, 12); seenCode 0 on a fresh
        // install has equal install and update times and shows nothing.
        if (seenCode < 15) {
            if (seenCode > 0) {
                UpdateManager.showChangelog(this, seenCode);
            } else {
                boolean updated;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    updated = packageInfo.lastUpdateTime > packageInfo.firstInstallTime;
                } catch (Exception e) {
                    updated = false;
                }
                if (updated) {
                    UpdateManager.showChangelog(this, 14);
                }
            }
        }
        // ReloadTask variant 0 runs after four seconds unless onDestroy removes it first.
        this.mainHandler.postDelayed(new ReloadTask(this, 0), 4000L);
        // On recreation the saved URL is reloaded only if it belongs to an agent or SSO host,
        // otherwise the root page; the launch intent is not handled again, so a share is not
        // replayed.
        if (bundle != null) {
            String restoredUrl = null;
            String string = bundle.getString("url");
            if (string != null && AgentHosts.isAgentOrSso(Uri.parse(string))) {
                restoredUrl = string;
            }
            WebView webView = this.webView;
            if (webView != null) {
                webView.loadUrl(restoredUrl == null ? AgentHosts.agentBase + "/" : restoredUrl);
            }
        } else if (!handleIncomingIntent(getIntent())) {
            WebView webView2 = this.webView;
            if (webView2 != null) {
                webView2.loadUrl(AgentHosts.agentBase + "/");
            }
        }
    }

    /**
     * Builds a shortcut whose VIEW intent targets agentBase plus path on this activity, so
     * handleIncomingIntent loads that page when it is launched. An empty short label throws
     * IllegalArgumentException, which the try block in onCreate catches.
     */
    public static final ShortcutSpec createShortcut(MainActivity activity, IconCompat iconCompat, String id, int shortLabelRes, int longLabelRes, String path, int rank) {
        ShortcutSpec shortcut = new ShortcutSpec();
        shortcut.context = activity;
        shortcut.id = id;
        shortcut.shortLabel = activity.getString(shortLabelRes);
        shortcut.longLabel = activity.getString(longLabelRes);
        shortcut.icon = iconCompat;
        shortcut.intents = new Intent[]{new Intent("android.intent.action.VIEW", Uri.parse(AgentHosts.agentBase + path), activity, MainActivity.class)};
        shortcut.rank = rank;
        if (TextUtils.isEmpty(shortcut.shortLabel)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] intents = shortcut.intents;
        if (intents == null || intents.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        return shortcut;
    }

    /**
     * An empty selection is sent as null, which WebView treats as a cancelled chooser; the
     * callback is then cleared so it is answered at most once.
     */
    public final void deliverChosenFiles(List list) {
        ValueCallback valueCallback = this.fileChooserCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(list.isEmpty() ? null : (Uri[]) list.toArray(new Uri[0]));
        }
        this.fileChooserCallback = null;
    }

    /**
     * Creates and configures the WebView. Each optional feature is gated on
     * WebViewFeature.isFeatureSupported and WebViewFeatureInternal, throwing when unsupported.
     * Any Throwable, including IOException from the asset or JSONException, goes through
     * sneakyThrow unchecked, so a failure here ends onCreate.
     */
    public final void createWebView() {
        try {
            WebView webView2 = new WebView(this);
            webView2.setBackgroundColor(-16053486);
            webView2.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            WebSettings settings = webView2.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // File URLs, script-opened windows and multiple windows are refused, so all navigation
            // stays in this single WebView.
            settings.setAllowFileAccess(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            // The user agent gains a suffix with the same version string that the bridge JSON
            // carries.
            settings.setUserAgentString(settings.getUserAgentString() + " AlbeniaAndroid/0.1.14");
            if (WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION")) {
                WebSettings webSettings = webView2.getSettings();
                if (!WebViewFeatureInternal.WEB_AUTHENTICATION.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                settingsBridge(webSettings).enableWebauthn();
            }
            if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                WebSettings webSettings = webView2.getSettings();
                if (!WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                // From API 33 the platform settings hold the switch; before, the WebView's boundary.
                if (WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupportedByFramework()) {
                    webSettings.setAlgorithmicDarkeningAllowed(false);
                } else {
                    settingsBridge(webSettings).disableAlgorithmicDarkening();
                }
            }
            CookieManager.getInstance().setAcceptCookie(true);
            // Messages posted to the "AlbeniaAndroid" object are accepted only from the
            // agentBase origin and handled by ActivityCallback index 5.
            if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                Set origins = SetsKt.setOf(AgentHosts.agentBase);
                ActivityCallback messageCallback = new ActivityCallback(this, 5);
                if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                String[] allowedOrigins = (String[]) origins.toArray(new String[0]);
                WebViewProviderBoundaryInterface boundary = WebViewGlueCommunicator.getFactory().createWebView(webView2);
                WebMessageBridge listenerAdapter = new WebMessageBridge(messageCallback);
                boundary.addWebMessageListener("AlbeniaAndroid", allowedOrigins, BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(listenerAdapter));
            }
            // The config JSON with version, code and lock state is prepended as
            // window.__albeniaApp ahead of bridge.js. The combined script is registered to run
            // at document start only for the agentBase origin, so the bridge sees its config
            // before page scripts run.
            if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                JSONObject jSONObject = new JSONObject()
                        .put("version", "0.1.14")
                        .put("code", 15)
                        .put("lock", getSharedPreferences("albenia", 0).getBoolean("lock_on", false));
                InputStream stream = getAssets().open("bridge.js");
                // The reader is closed on both paths: closeFinally on failure, with the exception
                // rethrown, and close() after a successful read.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
                String bridgeScript;
                try {
                    bridgeScript = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                reader.close();
                // Example start of the script:
                // window.__albeniaApp={"version":"0.1.14","code":15,"lock":false}; followed by a
                // newline and the bridge source.
                String script = "window.__albeniaApp=" + jSONObject + ";\n" + bridgeScript;
                Set origins = SetsKt.setOf(AgentHosts.agentBase);
                if (!WebViewFeatureInternal.DOCUMENT_START_SCRIPT.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                String[] allowedOrigins = (String[]) origins.toArray(new String[0]);
                WebViewGlueCommunicator.getFactory().createWebView(webView2).addDocumentStartJavaScript(script, allowedOrigins);
            }
            webView2.setWebViewClient(new AgentWebViewClient(this));
            webView2.setWebChromeClient(new AgentChromeClient(this));
            webView2.setDownloadListener(new DownloadStarter(this));
            FrameLayout frameLayout = this.rootLayout;
            // Index 0 keeps the WebView beneath any overlay added to rootLayout, such as the lock
            // screen.
            frameLayout.addView(webView2, 0, new FrameLayout.LayoutParams(-1, -1));
            this.webView = webView2;
            // The static weak reference lets other code reach the WebView without keeping this
            // activity alive.
            Bridge.webViewRef = new WeakReference<>(webView2);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** The WebView's boundary for these settings, behind the bridge that drives it. */
    private static WebMessageBridge settingsBridge(WebSettings settings) {
        return new WebMessageBridge(BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebSettingsBoundaryInterface.class,
                WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter().convertSettings(settings)));
    }

    /**
     * Returns true when the intent was consumed, even if no WebView exists to load into; false
     * tells onCreate to load the root page instead.
     */
    public final boolean handleIncomingIntent(Intent intent) {
        // Ignore intents replayed from the recents list
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return false;
        }
        String action = intent.getAction();
        if (action == null) {
            return false;
        }
        switch (action) {
            case "android.intent.action.SEND":
            case "android.intent.action.SEND_MULTIPLE":
                // SEND and SEND_MULTIPLE leave the switch and continue to the share handling
                // below.
                break;
            case "android.intent.action.VIEW": {
                Uri data = intent.getData();
                if (data == null || !AgentHosts.isAgentUri(data)) {
                    return false;
                }
                // During an active call, a VIEW link with call=1 is consumed without navigating,
                // so the call page is not reloaded.
                if (VoiceService.callState != null && Intrinsics.areEqual(data.getQueryParameter("call"), "1")) {
                    return true;
                }
                WebView webView2 = this.webView;
                if (webView2 != null) {
                    webView2.loadUrl(data.toString());
                    return true;
                }
                return true;
            }
            case "android.intent.action.ASSIST": {
                // ASSIST opens the call page unless a call is already active, in which case it is
                // consumed without navigating.
                if (VoiceService.callState != null) {
                    return true;
                }
                WebView webView3 = this.webView;
                if (webView3 != null) {
                    webView3.loadUrl(AgentHosts.agentBase + "/chat/chief?call=1");
                    return true;
                }
                return true;
            }
            default:
                return false;
        }
        ShareInterceptor.appContext = getApplicationContext();
        String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
        String title = intent.getStringExtra("android.intent.extra.TITLE");
        CharSequence sharedText = intent.getCharSequenceExtra("android.intent.extra.TEXT");
        String shareUrl = null;
        // Text parts in order subject, title, text: nulls dropped, each trimmed, empties dropped,
        // duplicates removed keeping the first. Example: subject "Hi", no title, text " Hi " gives
        // ["Hi"].
        String[] parts = {subject, title, sharedText != null ? sharedText.toString() : null};
        ArrayList<String> present = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String part = parts[i];
            if (part != null) {
                present.add(part);
            }
        }
        ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(present, 10));
        for (String part : present) {
            trimmed.add(StringsKt.trim((CharSequence) part).toString());
        }
        ArrayList<String> nonEmpty = new ArrayList<>();
        for (String part : trimmed) {
            if (part.length() > 0) {
                nonEmpty.add(part);
            }
        }
        List textLines = CollectionsKt.distinct(nonEmpty);

        // Insertion-ordered set, so a URI found both in the extras and in ClipData is kept once,
        // in first-seen order.
        LinkedHashSet<Uri> streams = new LinkedHashSet<>();
        String shareAction = intent.getAction();
        if (shareAction != null) {
            if (shareAction.equals("android.intent.action.SEND_MULTIPLE")) {
                Collection collection;
                // API 33 and later use the typed extra getters; older releases use the untyped
                // ones, with a type check for the single stream.
                if (Build.VERSION.SDK_INT >= 33) {
                    collection = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
                } else {
                    collection = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                }
                // A missing stream list is treated as empty.
                streams.addAll(collection == null ? CollectionsKt.emptyList() : collection);
            } else if (shareAction.equals("android.intent.action.SEND")) {
                Uri uri;
                if (Build.VERSION.SDK_INT >= 33) {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                } else {
                    Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                    uri = parcelableExtra instanceof Uri ? (Uri) parcelableExtra : null;
                }
                if (uri != null) {
                    streams.add(uri);
                }
            }
        }
        // ClipData items are gathered as well; items without a URI, such as plain text, are
        // skipped.
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            IntRange range = RangesKt.until(0, clipData.getItemCount());
            ArrayList<Uri> clipUris = new ArrayList<>();
            IntIterator indices = range.iterator();
            while (indices.hasNext()) {
                Uri uri = clipData.getItemAt(indices.nextInt()).getUri();
                if (uri != null) {
                    clipUris.add(uri);
                }
            }
            streams.addAll(clipUris);
        }
        // Only content from other apps; skip the app's own file provider
        ArrayList<Uri> foreignUris = new ArrayList<>();
        // Only content URIs pass, so file and other schemes are dropped along with the app's own
        // provider.
        for (Uri uri : streams) {
            if (Intrinsics.areEqual(uri.getScheme(), "content") && !Intrinsics.areEqual(uri.getAuthority(), "com.albenia.agent.files")) {
                foreignUris.add(uri);
            }
        }
        ArrayList<SharedFile> sharedFiles = new ArrayList<>();
        for (Uri uri : foreignUris) {
            Context appContext = ShareInterceptor.appContext;
            ContentResolver contentResolver = appContext.getContentResolver();
            String displayName;
            try {
                // Any query failure, a null cursor or a null column leaves the display name null;
                // the fallbacks below cover that.
                Cursor cursor = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor == null) {
                    displayName = null;
                } else {
                    try {
                        displayName = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(cursor, e);
                        throw e;
                    }
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // the name is already read
                    }
                }
            } catch (Exception e) {
                displayName = null;
            }
            String type;
            try {
                type = contentResolver.getType(uri);
            } catch (Exception e) {
                type = null;
            }
            // An unknown or failed type lookup falls back to a generic binary type.
            if (type == null) {
                type = "application/octet-stream";
            }
            // A name made only of whitespace or space characters counts as missing. Missing names
            // fall back to the URI's last path segment, and then to "shared".
            if (displayName != null) {
                boolean blank = true;
                for (int i = 0; i < displayName.length(); i++) {
                    char charAt = displayName.charAt(i);
                    if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                        blank = false;
                        break;
                    }
                }
                if (blank) {
                    displayName = null;
                }
            }
            if (displayName == null) {
                displayName = uri.getLastPathSegment();
                if (displayName == null) {
                    displayName = "shared";
                }
            }
            sharedFiles.add(new SharedFile(uri, displayName, type));
        }
        // A share record is created only when there is text or at least one file; otherwise the
        // method returns false.
        if (!textLines.isEmpty() || !sharedFiles.isEmpty()) {
            // The id is base-36 millis followed by four base-36 random characters. 1679616 is
            // 36^4, so the random part never exceeds four digits and is left-padded with zeros.
            // Example: 35 becomes "z", then "000z".
            String timePart = Long.toString(System.currentTimeMillis(), 36);
            String randomPart = Long.toString(ShareInterceptor.random.nextInt(1679616), 36);
            CharSequence paddedRandom;
            if (4 <= randomPart.length()) {
                paddedRandom = randomPart.subSequence(0, randomPart.length());
            } else {
                StringBuilder builder = new StringBuilder(4);
                for (int i = randomPart.length(); i < 4; i++) {
                    builder.append('0');
                }
                builder.append((CharSequence) randomPart);
                paddedRandom = builder;
            }
            String shareId = timePart + paddedRandom.toString();
            // A shortcut id such as "share-abc" selects chat "abc" once the prefix is stripped,
            // provided it matches ChatIds.namePattern; any other id falls back to "chief".
            String target = intent.getStringExtra("android.intent.extra.shortcut.ID");
            if (target != null) {
                if (!StringsKt.startsWith(target, "share-", false)) {
                    target = null;
                }
                if (target != null) {
                    if (StringsKt.startsWith(target, "share-", false)) {
                        target = target.substring(6);
                    }
                    if (!ChatIds.namePattern.matcher(target).matches()) {
                        target = null;
                    }
                }
            }
            String chatId = target == null ? "chief" : target;
            // Text lines are joined with newlines and the record is stored statically in
            // ShareInterceptor. Only its id travels in the URL that is loaded.
            ShareInterceptor.shareSession = new Message(shareId, CollectionsKt.joinToString(textLines, "\n", "", "", -1, "...", null), sharedFiles, System.currentTimeMillis(), chatId);
            shareUrl = AgentHosts.agentBase + "/__albenia/share?id=" + shareId;
        }
        if (shareUrl == null) {
            return false;
        }
        WebView webView4 = this.webView;
        if (webView4 != null) {
            // Still returns true without a WebView, because the share record is already stored.
            webView4.loadUrl(shareUrl);
        }
        return true;
    }

    /**
     * If every permission is already granted, the callback runs at once with each name mapped to
     * TRUE in list order; an empty list gives an empty map. Otherwise the whole request is queued
     * and the queue is served.
     */
    public final void requestPermissionsThen(List list, Function1 resultCallback) {
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (ContextCompat.checkSelfPermission(this, (String) it.next()) != PackageManager.PERMISSION_GRANTED) {
                    // The full list is queued, not only the missing names, because
                    // processPendingPermissions checks it again when it becomes the head.
                    this.pendingPermissionQueue.addLast(new Pair(list, resultCallback));
                    processPendingPermissions();
                    return;
                }
            }
        }
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
        // The map is sized from the list with a floor of 16 buckets, which avoids rehashing while
        // names are inserted.
        Map result = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            result.put(it2.next(), Boolean.TRUE);
        }
        resultCallback.invoke(result);
    }

    /**
     * Works on the queue head. If everything in it is granted by now, the head is removed,
     * answered with all TRUE, and the next head is tried recursively. Otherwise it sets
     * permissionRequestPending and prompts only for the missing names, leaving the head queued.
     */
    public final void processPendingPermissions() {
        if (this.permissionRequestPending) {
            return;
        }
        ArrayDeque<Pair> queue = this.pendingPermissionQueue;
        // Peeks at the head without removing it; an empty queue ends processing.
        Pair request = queue.peekFirst();
        if (request == null) {
            return;
        }
        Iterable permissions = (List) request.getFirst();
        Function1 resultCallback = (Function1) request.getSecond();
        ArrayList missing = new ArrayList();
        for (Object permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, (String) permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            missing.add(permission);
        }
        if (missing.isEmpty()) {
            queue.removeFirst();
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(permissions, 10));
            Map result = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (Object permission : permissions) {
                result.put(permission, Boolean.TRUE);
            }
            resultCallback.invoke(result);
            processPendingPermissions();
            return;
        }
        this.permissionRequestPending = true;
        Object[] strArr = missing.toArray(new String[0]);
        this.permissionLauncher.launch(strArr);
    }

    @Override
    public final void onDestroy() {
        // Location listeners are cleared and the service stopped before the call state is dropped,
        // so no service keeps reporting to a finished activity.
        LocationService.watchIds.clear();
        LocationService locationService = LocationService.instance;
        if (locationService != null) {
            locationService.stop();
        }
        if (VoiceService.callState != null) {
            // Clearing callState and asking the voice service to update its state ends the call
            // along with the activity.
            VoiceService.callState = null;
            VoiceService voiceService = VoiceService.instance;
            if (voiceService != null) {
                voiceService.updateState();
            }
        }
        getSystemService(AudioManager.class).unregisterAudioDeviceCallback(this.audioDeviceListener);
        this.mainHandler.removeCallbacksAndMessages(null);
        ValueCallback valueCallback = this.fileChooserCallback;
        if (valueCallback != null) {
            // An open file chooser gets null, which WebView treats as cancelled, so it is not left
            // waiting.
            valueCallback.onReceiveValue(null);
        }
        this.fileChooserCallback = null;
        WebView webView2 = this.webView;
        if (webView2 != null) {
            FrameLayout frameLayout = this.rootLayout;
            // The WebView is detached from its parent before destroy, then the field is nulled so
            // later callbacks skip it.
            frameLayout.removeView(webView2);
            webView2.destroy();
        }
        this.webView = null;
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 41 triggers a role refresh; every other result is left to the base
        // class.
        if (requestCode == 41) {
            updateAssistantRole();
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Below API 31, picture-in-picture is entered by hand when the user leaves during a call
        // with pipEnabled set and the device supports it; from API 31 the auto-enter flag in
        // buildPipParams handles this.
        if (Build.VERSION.SDK_INT < 31 && this.pipEnabled && VoiceService.callState != null && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            try {
                enterPictureInPictureMode(buildPipParams());
            } catch (Exception e) {
                Log.w("AgentApp", "pip: ".concat(e.getClass().getSimpleName()));
            }
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Reports the new picture-in-picture state as "1" or "0".
        Bridge.sendEvent("pip", isInPictureInPictureMode ? "1" : "0");
    }

    /**
     * Builds a 9:16 portrait window with two remote actions, mute and end call, which send the
     * "call-pause" and "call-end" action intents. Each action uses one string for both its title
     * and its content description.
     */
    public final PictureInPictureParams buildPipParams() {
        RemoteAction[] actions = new RemoteAction[2];
        Icon createWithResource = Icon.createWithResource(this, R.drawable.ic_call_mic_off);
        String string = getString(R.string.call_mute);
        String string1 = getString(R.string.call_mute);
        PendingIntent pauseIntent = AppUtils.actionIntent(this, "call-pause");
        actions[0] = new RemoteAction(createWithResource, string, string1, pauseIntent);
        Icon createWithResource2 = Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel);
        String string2 = getString(R.string.call_end);
        String string3 = getString(R.string.call_end);
        PendingIntent endIntent = AppUtils.actionIntent(this, "call-end");
        actions[1] = new RemoteAction(createWithResource2, string2, string3, endIntent);
        List actionList = CollectionsKt.listOf(actions);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(9, 16)).setActions(actionList);
        if (Build.VERSION.SDK_INT >= 31) {
            // Auto-enter is set only while pipEnabled is on and a call is active, so leaving the
            // app outside a call does not open picture-in-picture.
            LocationApiCompat.setPipAutoEnter(builder, this.pipEnabled && VoiceService.callState != null);
        }
        return builder.build();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // relaxedTimers is true while the activity is started and false after onStop; the voice
        // service reschedules its idle stop on each change and refreshes its state during a call.
        VoiceService.relaxedTimers = true;
        VoiceService voiceService = VoiceService.instance;
        if (voiceService != null) {
            voiceService.scheduleIdleStop();
            if (VoiceService.callState != null) {
                voiceService.updateState();
            }
        }
        // With the lock on, a stop no more than 60 seconds ago leaves the app unlocked unless the
        // overlay is already visible. A first start (stoppedAt 0) or a longer absence shows it.
        // Example: stopped 30 s ago with the overlay hidden returns early; 90 s ago shows it.
        if (getSharedPreferences("albenia", 0).getBoolean("lock_on", false)) {
            // Within the grace period only an already visible lock stays up
            if (this.stoppedAt != 0 && System.currentTimeMillis() - this.stoppedAt <= 60000) {
                View existingOverlay = this.lockOverlay;
                if (existingOverlay == null || existingOverlay.getVisibility() != View.VISIBLE) {
                    return;
                }
            }
            LinearLayout linearLayout = this.lockOverlay;
            if (linearLayout == null) {
                // The overlay is built once and reused. It is clickable and focusable so touches
                // do not reach the WebView beneath.
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(1);
                linearLayout.setGravity(17);
                linearLayout.setBackgroundColor(-16053486);
                linearLayout.setClickable(true);
                linearLayout.setFocusable(true);
                // Density-independent sizes are converted to pixels, e.g. 24 at density 2.75 gives
                // 66 px.
                int pad = (int) (24 * linearLayout.getResources().getDisplayMetrics().density);
                linearLayout.setPadding(pad, pad, pad, pad);
                ImageView iv = new ImageView(linearLayout.getContext());
                iv.setImageResource(R.mipmap.ic_launcher);
                int sz = (int) (72 * iv.getResources().getDisplayMetrics().density);
                iv.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
                linearLayout.addView(iv);

                TextView tv = new TextView(linearLayout.getContext());
                tv.setText(R.string.lock_locked);
                tv.setTextColor(-1);
                tv.setTextSize(18f);
                tv.setGravity(17);
                tv.setPadding(0, pad / 2, 0, pad);
                linearLayout.addView(tv);

                TextView btn = new TextView(linearLayout.getContext());
                btn.setText(R.string.lock_unlock);
                btn.setTextColor(-1);
                btn.setTextSize(16f);
                btn.setGravity(17);
                btn.setBackgroundResource(R.drawable.lock_button);
                int bh = (int) (32 * btn.getResources().getDisplayMetrics().density);
                int bv = (int) (12 * btn.getResources().getDisplayMetrics().density);
                btn.setPadding(bh, bv, bh, bv);
                btn.setClickable(true);
                btn.setFocusable(true);
                // ClickHandler index 1 handles the unlock button.
                btn.setOnClickListener(new ClickHandler(this, 1));
                linearLayout.addView(btn);

                FrameLayout frameLayout = this.rootLayout;
                // Added after the WebView, and bringToFront is called on every show, so the
                // overlay stays on top.
                frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
                this.lockOverlay = linearLayout;
            }
            linearLayout.setVisibility(0);
            linearLayout.bringToFront();
            if (!this.lockObserverRegistered) {
                this.lockObserverRegistered = true;
                // The observer pair is registered once per activity instance.
                AgentSupport.promptUser(this, new MainStateAction(this, 0), new MainStateAction(this, 1));
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stamped on every stop and read by onStart for the grace window.
        this.stoppedAt = System.currentTimeMillis();
        VoiceService.relaxedTimers = false;
        VoiceService voiceService = VoiceService.instance;
        if (voiceService != null) {
            voiceService.scheduleIdleStop();
            if (VoiceService.callState != null) {
                voiceService.updateState();
            }
        }
        // Cookies are written to storage when the app goes to the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current; the return value is ignored because the activity
        // already shows a page.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A pending update is consumed once. The download starts only if the app may install
        // packages; otherwise the update is dropped.
        JSONObject pending = UpdateManager.pendingUpdate;
        if (pending != null) {
            UpdateManager.pendingUpdate = null;
            if (getPackageManager().canRequestPackageInstalls()) {
                UpdateManager.startUpdateDownload(this, pending);
            }
        }
        if (this.webView != null) {
            // The assistant role can change in system settings while the app is away, so it is
            // reported again on each resume.
            updateAssistantRole();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the current URL for onCreate to restore, where only agent or SSO URLs are
        // reloaded.
        super.onSaveInstanceState(outState);
        WebView webView2 = this.webView;
        if (webView2 != null) {
            String url = webView2.getUrl();
            if (url != null) {
                outState.putString("url", url);
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is not checked, so the original Throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
