/*
 * Adapts one untyped delegate object to several callback roles, and each method casts delegate to
 * the type it needs: a WebView provider factory, a WebSettings boundary, a ProfileInstallReceiver,
 * a View or an ActivityCallback. A bridge must therefore be built around a delegate that matches
 * the methods later called on it, or the cast throws ClassCastException. The provider-factory
 * methods wrap the delegate's results in boundary proxies through BoundaryInterfaceReflectionUtil.castToSuppLibClass, while
 * getSupportedFeatures reports a fixed feature list. onPostMessage is the main path: it unwraps a
 * page message, drops anything not from the main frame of a trusted origin, parses the string
 * payload as JSON and switches on its "t" field to drive calls, media, downloads, shortcuts,
 * haptics and location. File saves span three messages that share DownloadUtils.downloadCache, keyed by
 * id, and must arrive as begin, then chunks, then end.
 */
package app.bridge;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.internal.JavaScriptReplyProxyImpl;
import androidx.webkit.internal.WebViewFeatureInternal;

import com.albenia.agent.AlbeniaWidget;
import com.albenia.agent.CallTile;
import com.albenia.agent.LocationService;
import com.albenia.agent.MainActivity;
import com.albenia.agent.R;
import com.albenia.agent.VoiceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import app.agent.util.ActivityCallback;
import app.agent.util.AgentHosts;
import app.agent.util.CallState;
import app.agent.util.ChatIds;
import app.agent.util.DownloadUtils;
import app.agent.util.DownloadWorkTask;
import app.agent.util.LocationPermissionCallback;
import app.agent.util.LocationRequestTask;
import app.agent.util.LockStateTask;
import app.agent.util.MainStateAction;
import app.agent.util.MediaState;
import app.agent.util.SaveSession;
import app.agent.util.ShowKeyboardTask;
import app.agent.util.TileAddedListener;
import app.agent.util.UpdateManager;

import bridge.Bridge;
import sequences.GeneratorStep;
import keyboard.ViewRef;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import model.ShareTarget;
import shortcut.ShortcutHelper;
import shortcut.ShortcutSpec;
import support.AgentSupport;

/**
 * Shared glue around a single delegate object: WebView provider factory and
 * settings calls, profile installer result logging, keyboard handling for a
 * view, and the JS message listener that dispatches the page's commands.
 */
@SuppressWarnings({"deprecation", "unused"})
public class WebMessageBridge
implements
    WebMessageListenerBoundaryInterface, ProfileInstaller.DiagnosticsCallback, ProviderFactory {

    // The one piece of state; its runtime type decides which methods of this instance can work,
    // since each one casts it on every call.
    public Object delegate;

    // Wraps an existing object unchanged, which is how the provider factory, settings, installer,
    // View and ActivityCallback roles are set up.
    public WebMessageBridge(Object delegate) {
        this.delegate = delegate;
    }

    // Builds a bridge whose delegate is a fresh empty container: kind 4 gives a
    // CopyOnWriteArrayList, and any other value gives a LinkedHashMap that keeps insertion order.
    public WebMessageBridge(int kind) {
        switch (kind) {
            case 4:
                delegate = new CopyOnWriteArrayList<>();
                return;
            default:
                delegate = new LinkedHashMap<>();
                return;
        }
    }

    // Chooses the delegate by platform level, so that the same constructor call works on every
    // API.
    public WebMessageBridge(View view) {
        // From API 30 on, the view is held in a ViewRef, and the view field is set again after
        // construction.
        if (Build.VERSION.SDK_INT >= 30) {
            ViewRef ref = new ViewRef(view);
            ref.view = view;
            delegate = ref;
            return;
        }
        // Below API 30, the view goes into a nested bridge through the Object constructor, so this
        // bridge's delegate is that inner bridge rather than the view itself.
        delegate = new WebMessageBridge((Object) view);
    }

    // Leaves delegate null; onPostMessage uses this form for ports and assigns delegate right
    // afterwards.
    public WebMessageBridge() {}

    // ── Profile installer callback ──────────────────────────────────────

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    // Forwards to the wrapped provider factory, unlike getSupportedFeatures below, which returns a
    // fixed list without touching the delegate.
    @Override
    public String[] fetchSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    // Turns an installer result code into a log line, then records the code on the
    // ProfileInstallReceiver delegate. Code 9, and any code outside 1 to 11, logs an empty
    // message. Example: code 7 logs RESULT_IO_EXCEPTION at error level and casts data to
    // Throwable, so data must then be a Throwable or null.
    @Override
    public void onResultReceived(int code, Object data) {
        String msg;
        switch (code) {
        case 1:  msg = "RESULT_INSTALL_SUCCESS";               break;
        case 2:  msg = "RESULT_ALREADY_INSTALLED";             break;
        case 3:  msg = "RESULT_UNSUPPORTED_ART_VERSION";       break;
        case 4:  msg = "RESULT_NOT_WRITABLE";                  break;
        case 5:  msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";    break;
        case 6:  msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";    break;
        case 7:  msg = "RESULT_IO_EXCEPTION";                  break;
        case 8:  msg = "RESULT_PARSE_EXCEPTION";               break;
        case 10: msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";     break;
        case 11: msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";      break;
        default: msg = "";
        }

        // Codes 6 to 8 carry the exception that caused them
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", msg);
        } else {
            Log.e("ProfileInstaller", msg, (Throwable) data);
        }
        ((ProfileInstallReceiver) delegate).setResultCode(code);
    }

    // ── WebSettings ─────────────────────────────────────────────────────

    public void disableAlgorithmicDarkening() {
        ((WebSettingsBoundaryInterface) delegate).setAlgorithmicDarkeningAllowed(false);
    }

    public void enableWebauthn() {
        ((WebSettingsBoundaryInterface) delegate).setWebauthnSupport(1);
    }

    // ── Soft keyboard ───────────────────────────────────────────────────

    public void restoreFocus() {
        // Expects delegate to be the View itself, as given to the Object constructor; a null
        // delegate returns at once.
        View view = (View) delegate;
        if (view == null) return;
        View focusView;
        // A view that is neither in edit mode nor a text editor does not take focus itself; the
        // view that already holds focus in its window hierarchy is used instead.
        if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
            focusView = view.getRootView().findFocus();
        } else {
            view.requestFocus();
            focusView = view;
        }
        // If nothing holds focus, falls back to the window's android.R.id.content view so that a
        // target still exists.
        if (focusView == null) {
            focusView = view.getRootView().findViewById(android.R.id.content);
        }
        // Work is posted only while the target's window has focus, and it runs on a later pass of
        // the view's message queue, not inline.
        if (focusView != null && focusView.hasWindowFocus()) {
            focusView.post(new ShowKeyboardTask(focusView));
        }
    }

    public void hideKeyboard() {
        View view = (View) delegate;
        if (view != null) {
            // Flags 0 asks for an ordinary hide, and the request is tied to the view's current
            // window token.
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ── WebViewProviderFactoryBoundaryInterface ─────────────────────────

    @Override
    public StaticsBoundaryInterface getStatics() {
        // Each factory product is returned as a proxy built by BoundaryInterfaceReflectionUtil.castToSuppLibClass for the named boundary
        // interface, so callers see the typed interface and not the raw object.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        // Fixed list: the listener API and array-buffer payloads, the two features that
        // onPostMessage relies on.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // Gives the delegate factory the WebView and wraps the provider it returns.
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).createWebView(webView));
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).getWebkitToCompatConverter());
    }

    // ── WebMessageListenerBoundaryInterface ─────────────────────────────

    @Override
    public void onPostMessage(WebView view, InvocationHandler message,
                               Uri sourceOrigin, boolean isMainFrame,
                               InvocationHandler replyProxy) {
        // Every step below runs before the origin check, so messages from any frame still have
        // their ports and payload unwrapped and a reply peer created.
        try {
            WebMessageBoundaryInterface msg = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebMessageBoundaryInterface.class, message);
            InvocationHandler[] ports = msg.getPorts();
            // Each raw port handler gets its own empty bridge whose delegate is the wrapped port
            // boundary.
            WebMessageBridge[] wrappedPorts = new WebMessageBridge[ports.length];
            for (int i = 0; i < ports.length; i++) {
                WebMessageBridge port = new WebMessageBridge();
                port.delegate = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                        WebMessagePortBoundaryInterface.class, ports[i]);
                wrappedPorts[i] = port;
            }

            // Payload type 0 is a string, 1 an array buffer
            WebMessageCompat data;
            // When the payload feature is supported, the typed payload is read; otherwise
            // msg.getData() is taken as a string.
            if (WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupported()) {
                WebMessagePayloadBoundaryInterface payload = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                        WebMessagePayloadBoundaryInterface.class, msg.getMessagePayload());
                int payloadType = payload.getType();
                if (payloadType == 0) {
                    data = new WebMessageCompat(payload.getAsString());
                } else if (payloadType == 1) {
                    data = new WebMessageCompat(payload.getAsArrayBuffer());
                } else {
                    // A payload type other than 0 or 1 leaves data null, and the message is
                    // dropped on the next line.
                    data = null;
                }
            } else {
                data = new WebMessageCompat(msg.getData());
            }
            if (data == null) return;

            final JsReplyProxyBoundaryInterface reply = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    JsReplyProxyBoundaryInterface.class, replyProxy);
            // Attaches a ReplyProxy to the reply boundary on first use; later messages get the
            // existing peer back rather than a new one.
            reply.getOrCreatePeer(() -> new JavaScriptReplyProxyImpl(reply));
            // The delegate must be an ActivityCallback for this listener; its activity receives
            // all of the UI and permission work below.
            MainActivity ctx = ((ActivityCallback) delegate).activity;

            // Only the main frame of a trusted origin may send commands
            if (!isMainFrame || !AgentHosts.isAgentUri(sourceOrigin)) return;

            // Only string payloads go on to JSON parsing; an array-buffer message from a trusted
            // main frame raises IllegalStateException.
            if (data.getType() != 0) {
                throw new IllegalStateException("Wrong data accessor type detected. "
                        + (data.getType() != 0 ? data.getType() != 1 ? "Unknown" : "ArrayBuffer" : "String")
                        + " expected, but got " + "String");
            }
            String text = data.getData();

            JSONObject json;
            try {
                // Null text and malformed JSON both end quietly, with no reply to the page.
                if (text == null) return;
                json = new JSONObject(text);
            } catch (Exception ex) {
                return;
            }
            // optString returns an empty string for a missing "t", which matches no case and falls
            // to default.
            String type = json.optString("t");
            if (type == null) return;
            switch (type) {
                case "call": {
                    // All four fields default to false or empty when absent, so a bare
                    // {"t":"call"} ends any call.
                    boolean callOn = json.optBoolean("open");
                    String phase = StringsKt.take(json.optString("phase"), 20);
                    boolean callMuted = json.optBoolean("muted");
                    boolean callMicOff = json.optBoolean("micOff");
                    // Static call state that VoiceService reads; null means no call, and a live
                    // service is told to refresh right away.
                    VoiceService.callState = callOn
                            ? new CallState(phase, callMuted, callMicOff) : null;
                    VoiceService svc = VoiceService.instance;
                    // A stopped service is started only when a call opens; closing a call with no
                    // service running does nothing more.
                    if (svc != null) svc.updateState();
                    else if (callOn) ContextCompat.startForegroundService(ctx, new Intent(ctx, VoiceService.class));
                    if (callOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(ctx,
                                Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            SharedPreferences sp = ctx.getSharedPreferences(
                                    "albenia", Context.MODE_PRIVATE);
                            // The preference flag limits the notification prompt to a single
                            // request per install, whatever the user answered.
                            if (!sp.getBoolean("asked_notifications", false)) {
                                sp.edit().putBoolean("asked_notifications", true).apply();
                                ctx.requestPermissionsThen(
                                        CollectionsKt.listOf(Manifest.permission.POST_NOTIFICATIONS),
                                        new GeneratorStep(1));
                            }
                        }
                    }
                    // Picture-in-picture is wanted only during a call with "camera" set, and the
                    // params are rebuilt only when that wish changes, to avoid redundant updates.
                    boolean wantPip = callOn && json.optBoolean("camera");
                    if (wantPip != ctx.pipEnabled) {
                        ctx.pipEnabled = wantPip;
                        if (ctx.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                            try { ctx.setPictureInPictureParams(ctx.buildPipParams()); }
                            catch (Exception e) {
                                Log.w("Albenia", "pip: " + e.getClass().getSimpleName());
                            }
                        }
                    }
                    // Ending a call while in picture-in-picture sends the task to the back instead
                    // of leaving the small window open.
                    if (!callOn && ctx.isInPictureInPictureMode()) {
                        ctx.moveTaskToBack(false);
                    }
                    break;
                }
                case "lock": {
                    // Turning the lock on needs a secure keyguard; turning it off skips the check
                    // and goes straight to the lock request.
                    boolean wantLock = json.optBoolean("on");
                    if (wantLock) {
                        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
                        // With no secure lock screen, the user sees a toast and a "lockChanged"
                        // event with value 0 is recorded, so the page learns that the lock stayed
                        // off.
                        if (km == null || !km.isDeviceSecure()) {
                            Toast.makeText(ctx, R.string.lock_needs_screen_lock, Toast.LENGTH_LONG).show();
                            Bridge.sendEvent("lockChanged", "0");
                            break;
                        }
                    }
                    AgentSupport.promptUser(ctx, new LockStateTask(ctx, wantLock),
                            new MainStateAction(ctx, 2));
                    break;
                }
                case "whats-new":
                    UpdateManager.showChangelog(ctx, 14);
                    break;
                case "add-tile": {
                    // Tiles can only be requested from API 33 on
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(ctx, R.string.tile_add_by_hand, Toast.LENGTH_LONG).show();
                        break;
                    }
                    StatusBarManager sbm = ctx.getSystemService(StatusBarManager.class);
                    // The tile points at CallTile with its label and status icon, and the result
                    // is delivered on the main executor to TileAddedListener.
                    sbm.requestAddTileService(
                            new ComponentName(ctx, CallTile.class),
                            ctx.getString(R.string.tile_call),
                            Icon.createWithResource(ctx, R.drawable.ic_stat_albenia),
                            ctx.getMainExecutor(),
                            new TileAddedListener(ctx));
                    break;
                }
                case "check-update":
                    // Passes true to the update check, unlike any other caller of checkForUpdates.
                    UpdateManager.checkForUpdates(ctx, true);
                    break;
                case "haptic": {
                    String kind = json.optString("k");
                    int sdk = Build.VERSION.SDK_INT;
                    int confirm = sdk >= 30
                            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
                    int feedback = sdk >= 30
                            ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
                    switch (kind) {
                        case "success":
                            feedback = confirm;
                            break;
                        case "tap":
                            feedback = HapticFeedbackConstants.VIRTUAL_KEY;
                            break;
                        case "tick":
                            feedback = HapticFeedbackConstants.CLOCK_TICK;
                            break;
                        case "warn":
                            // "warn" falls through with REJECT on API 30 and above, or LONG_PRESS
                            // below it.
                            break;
                        case "press":
                            feedback = HapticFeedbackConstants.LONG_PRESS;
                            break;
                        // Unknown kinds return from the whole listener, so neither view feedback
                        // nor vibration happens.
                        default:
                            return;
                    }
                    View hapticView = ctx.webView;
                    // View feedback is tried first; if it succeeds, the vibrator is never touched.
                    if (hapticView != null && hapticView.performHapticFeedback(feedback)) {
                        break;
                    }
                    // Fall back to a predefined vibration when the view gave no feedback
                    int effect = VibrationEffect.EFFECT_CLICK;
                    switch (kind) {
                        case "success":
                            effect = VibrationEffect.EFFECT_DOUBLE_CLICK;
                            break;
                        case "tick":
                            effect = VibrationEffect.EFFECT_TICK;
                            break;
                        case "warn":
                            effect = VibrationEffect.EFFECT_HEAVY_CLICK;
                            break;
                        case "press":
                            effect = VibrationEffect.EFFECT_HEAVY_CLICK;
                            break;
                        default:
                            break;
                    }
                    Vibrator vibrator = null;
                    try {
                        // From API 31, the default vibrator comes from VibratorManager; earlier,
                        // the Vibrator service is used directly. Any failure is only logged.
                        if (sdk >= 31) {
                            VibratorManager manager = ctx.getSystemService(VibratorManager.class);
                            if (manager != null) {
                                vibrator = manager.getDefaultVibrator();
                            }
                        } else {
                            vibrator = ctx.getSystemService(Vibrator.class);
                        }
                        if (vibrator != null) {
                            vibrator.vibrate(VibrationEffect.createPredefined(effect));
                        }
                    } catch (Exception e) {
                        Log.w("Albenia", "haptic: " + e.getClass().getSimpleName());
                    }
                    break;
                }
                case "download-name": {
                    String href = json.optString("href");
                    String name = json.optString("name");
                    // Both href and name must be non-empty before the pair is stored.
                    if (!href.isEmpty() && !name.isEmpty()) {
                        // The map is cleared once it holds more than 50 entries, so its size peaks
                        // at 51: at 51 entries the next insert clears the map and leaves 1.
                        if (DownloadUtils.pendingNames.size() > 50) DownloadUtils.pendingNames.clear();
                        DownloadUtils.pendingNames.put(href, name);
                    }
                    break;
                }
                case "save-begin": {
                    String id = json.optString("id");
                    String name = json.optString("name");
                    String mime = json.optString("mime");
                    // 200 MiB limit per saved file
                    if (json.optLong("size") > 209715200L) {
                        String error = ctx.getString(R.string.download_failed,
                                name.length() == 0 ? "file" : name);
                        DownloadUtils.showToast(ctx, error);
                        break;
                    }
                    // Bytes go to a uniquely named temp file in the cache directory; the stream
                    // stays open across the later chunk messages.
                    File file = File.createTempFile("blob", ".part", ctx.getCacheDir());
                    FileOutputStream stream = new FileOutputStream(file);
                    // Registers the session under the page's id, which save-chunk and save-end
                    // must send again.
                    DownloadUtils.downloadCache.put(id, new SaveSession(file, stream, name, mime));
                    break;
                }
                case "save-chunk": {
                    String id = json.optString("id");
                    String chunk = json.optString("data");
                    // Chunks for an unknown id are ignored, including ids whose session was
                    // dropped for size.
                    SaveSession session = (SaveSession) DownloadUtils.downloadCache.get(id);
                    if (session == null) break;
                    FileOutputStream stream = session.stream;
                    byte[] bytes;
                    try {
                        // A chunk that is not valid Base64 is skipped, and the session stays open
                        // for later chunks.
                        bytes = Base64.decode(chunk, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                    // The count is raised before writing. Example: after 209,000,000 bytes, a
                    // 1,000,000-byte chunk brings the total to 210,000,000, which exceeds
                    // 209,715,200, so the file is closed, deleted and its session removed.
                    if ((session.written += (long) bytes.length) > 209715200L) {
                        stream.close();
                        session.file.delete();
                        DownloadUtils.downloadCache.remove(id);
                        break;
                    }
                    try {
                        stream.write(bytes);
                    } catch (IOException e) {
                        // A failed write ends the session: its stream is closed and the partial
                        // file deleted before the error goes on.
                        stream.close();
                        session.file.delete();
                        DownloadUtils.downloadCache.remove(id);
                        throw e;
                    }
                    break;
                }
                case "save-end": {
                    String id = json.optString("id");
                    // Removing the session first means a repeated save-end for the same id finds
                    // nothing and does nothing.
                    SaveSession session = (SaveSession) DownloadUtils.downloadCache.remove(id);
                    if (session == null) break;
                    session.stream.close();
                    // With the stream closed, the finished session and the activity go to the
                    // download executor, off the message thread.
                    DownloadUtils.executor.execute(new DownloadWorkTask(session, 2, ctx));
                    break;
                }
                case "assistant": {
                    RoleManager rm = ctx.getSystemService(RoleManager.class);
                    // If the role is held already, the activity only refreshes its state;
                    // otherwise the system request screen is launched with request code 41 for the
                    // activity's result handler.
                    if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                        if (rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
                            ctx.updateAssistantRole();
                        } else {
                            Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT);
                            ctx.startActivityForResult(intent, 41);
                        }
                    } else {
                        String unavailable = ctx.getString(R.string.assistant_unavailable);
                        Toast.makeText(ctx, unavailable, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "media": {
                    boolean playing = json.optBoolean("playing");
                    boolean paused = json.optBoolean("paused");
                    String title = StringsKt.take(json.optString("title"), 200);
                    String artist = StringsKt.take(json.optString("artist"), 200);
                    String album = StringsKt.take(json.optString("album"), 200);
                    JSONArray actionArray = json.optJSONArray("actions");
                    Set<String> actions;
                    // Duplicate action names collapse while first-seen order is kept; a missing
                    // array gives an empty set.
                    if (actionArray != null) {
                        List<String> actionNames = new ArrayList<>(actionArray.length());
                        for (int i = 0; i < actionArray.length(); i++) {
                            actionNames.add(actionArray.optString(i));
                        }
                        actions = new LinkedHashSet<>(actionNames);
                    } else {
                        actions = Collections.emptySet();
                    }
                    // Non-finite numbers fall back to the defaults; the rate must also be positive
                    double duration = json.optDouble("duration", 0.0);
                    // Math.abs of NaN or infinity is not <= Double.MAX_VALUE, so both reset to the
                    // default. Example: position Infinity becomes -1.0.
                    if (!(Math.abs(duration) <= Double.MAX_VALUE)) {
                        duration = 0.0;
                    }
                    double position = json.optDouble("position", -1.0);
                    if (!(Math.abs(position) <= Double.MAX_VALUE)) {
                        position = -1.0;
                    }
                    double rate = json.optDouble("rate", 1.0);
                    // Example: rate 0 or -2 fails rate > 0.0 and becomes 1.0.
                    if (!(Math.abs(rate) <= Double.MAX_VALUE && rate > 0.0)) {
                        rate = 1.0;
                    }
                    MediaState state = new MediaState(playing, paused, title, artist, album,
                            actions, duration, position, rate);
                    // The state is stored statically even with no service running, so a service
                    // started later can read it.
                    VoiceService.defaultMedia = state;
                    VoiceService svc = VoiceService.instance;
                    // A running service gets the new state and a refresh; a stopped one is started
                    // only while media is playing.
                    if (svc != null) { svc.mediaInfo = state; svc.updateState(); }
                    else if (playing) ContextCompat.startForegroundService(ctx, new Intent(ctx, VoiceService.class));
                    break;
                }
                case "theme": {
                    // A missing "dark" field counts as dark, and bar styling is reapplied only
                    // when the value differs from the activity's current one.
                    boolean darkTheme = json.optBoolean("dark", true);
                    if (!Objects.equals(ctx.darkTheme, darkTheme)) {
                        ctx.darkTheme = darkTheme;
                        SystemBarStyle barStyle = darkTheme
                                ? SystemBarStyle.dark(Color.TRANSPARENT) : SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT);
                        EdgeToEdge.enable(ctx, barStyle, barStyle);
                        ctx.getWindow().setNavigationBarContrastEnforced(false);
                    }
                    break;
                }
                case "add-widget": {
                    AppWidgetManager awm = ctx.getSystemService(AppWidgetManager.class);
                    // Where pinning is unsupported or the manager is missing, the user is told to
                    // add the widget by hand.
                    if (awm != null && awm.isRequestPinAppWidgetSupported()) {
                        awm.requestPinAppWidget(
                                new ComponentName(ctx, AlbeniaWidget.class), null, null);
                    } else {
                        Toast.makeText(ctx, R.string.widget_add_by_hand, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case "share-targets": {
                    JSONArray arr = json.optJSONArray("list");
                    // A missing list is treated as empty, which removes every existing share
                    // shortcut below.
                    if (arr == null) arr = new JSONArray();
                    List<ShareTarget> cands = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        ShareTarget candidate = null;
                        if (o != null) {
                            String id = o.optString("id");
                            String label = StringsKt.take(StringsKt.trim((CharSequence) o.optString("title")).toString(), 40);
                            // An entry is kept only if its id matches the chat id pattern and its
                            // trimmed title is not empty.
                            if (ChatIds.namePattern.matcher(id).matches() && label.length() > 0) {
                                candidate = new ShareTarget(id, label);
                            }
                        }
                        if (candidate != null) {
                            cands.add(candidate);
                        }
                    }
                    // First entry per id wins, at most four targets
                    HashSet<String> seenIds = new HashSet<>();
                    List<ShareTarget> unique = new ArrayList<>();
                    for (ShareTarget candidate : cands) {
                        if (seenIds.add(candidate.id)) {
                            unique.add(candidate);
                        }
                    }
                    // Example: candidates a, b, a, c, d, e become a, b, c, d, e after dedup, and
                    // then a, b, c, d.
                    List<ShareTarget> targets =
                            new ArrayList<>(unique.subList(0, Math.min(4, unique.size())));
                    try {
                        List<String> existing = new ArrayList<>();
                        // Collects the ids of the current dynamic shortcuts so that stale share
                        // entries can be found.
                        for (Object shortcut : ShortcutManagerCompat.getDynamicShortcuts(ctx)) {
                            existing.add(((ShortcutInfoCompat) shortcut).getId());
                        }
                        Set<String> wanted = new LinkedHashSet<>();
                        for (ShareTarget t : targets) {
                            wanted.add("share-" + t.id);
                        }
                        // Share shortcuts that are no longer wanted
                        List<String> stale = new ArrayList<>();
                        for (String id : existing) {
                            // Only ids with the "share-" prefix are candidates for removal; other
                            // dynamic shortcuts stay.
                            if (id.startsWith("share-") && !wanted.contains(id)) {
                                stale.add(id);
                            }
                        }
                        if (!stale.isEmpty()) {
                            ShortcutManagerCompat.removeDynamicShortcuts(ctx, stale);
                        }
                        // One icon object is shared by all of the pushed shortcuts.
                        IconCompat glyph = IconCompat.createWithResource(ctx, R.mipmap.ic_launcher);
                        for (int index = 0; index < targets.size(); index++) {
                            ShareTarget t = targets.get(index);
                            String chatId = t.id;
                            String label = t.label;
                            ShortcutSpec shortcut = new ShortcutSpec();
                            shortcut.context = ctx;
                            shortcut.id = "share-" + chatId;
                            shortcut.shortLabel = label;
                            shortcut.longLabel = label;
                            shortcut.icon = glyph;
                            Uri chatUri = Uri.parse(AgentHosts.agentBase + "/chat/" + chatId);
                            shortcut.intents = new Intent[]{new Intent(Intent.ACTION_VIEW, chatUri,
                                    ctx, MainActivity.class)};
                            Set<String> categoryNames = SetsKt.setOf("com.albenia.agent.SHARE_TARGET");
                            HashSet<String> categories = new HashSet<>();
                            categories.addAll(categoryNames);
                            shortcut.categories = categories;
                            shortcut.longLived = true;
                            // Ranks start at 10, so four targets get ranks 10 to 13 in list order.
                            shortcut.rank = index + 10;
                            // These checks run after the fields are set; a failure throws, the
                            // catch below logs it, and later targets are not pushed.
                            if (TextUtils.isEmpty(shortcut.shortLabel)) {
                                throw new IllegalArgumentException("Shortcut must have a non-empty label");
                            }
                            Intent[] intents = shortcut.intents;
                            if (intents == null || intents.length == 0) {
                                throw new IllegalArgumentException("Shortcut must have an intent");
                            }
                            ShortcutHelper.pushDynamicShortcut(ctx, shortcut);
                        }
                    } catch (Exception e) {
                        // Any failure in the shortcut update is only logged by exception class
                        // name, so the page gets no error back.
                        Log.w("AlbeniaShare", "share targets: " + e.getClass().getSimpleName());
                    }
                    break;
                }
                case "geo-once": {
                    int id = json.optInt("id");
                    // Mode 0 asks for a single fix; the task runs only after the permission
                    // callback for both location permissions.
                    LocationRequestTask task = new LocationRequestTask(ctx, json, 0);
                    ctx.requestPermissionsThen(Arrays.asList("android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"),
                            new LocationPermissionCallback(task, id));
                    break;
                }
                case "geo-watch": {
                    int id = json.optInt("id");
                    // Mode 1 starts a watch under the given id, through the same permission path
                    // as geo-once.
                    LocationRequestTask task = new LocationRequestTask(ctx, json, 1);
                    ctx.requestPermissionsThen(Arrays.asList("android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"),
                            new LocationPermissionCallback(task, id));
                    break;
                }
                case "geo-clear": {
                    int id = json.optInt("id");
                    // Boxing the id makes the call remove by value, not by position, should the
                    // collection be a list.
                    LocationService.watchIds.remove(Integer.valueOf(id));
                    // The location service stops only when the last watch id is gone; other
                    // watches keep it running.
                    if (LocationService.watchIds.isEmpty()) {
                        LocationService service = LocationService.instance;
                        if (service != null) {
                            service.stop();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (IOException e) {
            // The listener interface declares no checked exceptions
            throw WebMessageBridge.<RuntimeException>sneakyThrow(e);
        }
    }

    // Lets a checked exception leave a method that declares none: T is inferred as
    // RuntimeException, so the compiler requires no throws clause, while the original IOException
    // is thrown unchanged at run time.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and is erased at run time, so this throws the original object; the
        // declared return value is never produced.
        throw (T) thrown;
    }
}
