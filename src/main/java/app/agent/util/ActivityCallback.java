/*
 * Callback object for `MainActivity` with two roles. As a window-insets listener, it sets the root
 * view's padding based on the installed WebView version. Through `onResult`, it handles activity
 * results by `kind`. Kinds 0 to 3 turn file-chooser, media-picker, multi-picker and camera
 * results into a URI list for `deliverChosenFiles`. Any other kind completes the oldest
 * queued permission request and then starts the next one.
 */
package app.agent.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.albenia.agent.MainActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class ActivityCallback implements OnApplyWindowInsetsListener, ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // System bars and display cutout
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        int barsBottom = insets.bottom;
        // Keyboard
        Insets imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        int imeBottom = imeInsets.bottom;
        MainActivity mainActivity = this.activity;
        // While a custom view is shown, it gets no padding and the insets are consumed so children
        // add none.
        if (mainActivity.customView != null) {
            view.setPadding(0, 0, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        }
        // From version 139, padding stays at zero and the insets pass on unchanged to the
        // children.
        if (mainActivity.webViewVersion >= 139) {
            view.setPadding(0, 0, 0, 0);
        } else if (mainActivity.webViewVersion >= 136) {
            // Only the part of the keyboard above the system bars is padded; for example, keyboard
            // 900 and bars 60 give 840, and a hidden keyboard (0) gives a negative value that is
            // clamped to 0.
            int imeExtra = imeBottom - barsBottom;
            if (imeExtra < 0) {
                imeExtra = 0;
            }
            view.setPadding(0, 0, 0, imeExtra);
        } else {
            // Older versions get full bar padding on every side, plus the taller of bars and
            // keyboard at the bottom, and the insets are consumed.
            view.setPadding(insets.left, insets.top, insets.right, Math.max(barsBottom, imeBottom));
            return WindowInsetsCompat.CONSUMED;
        }
        return windowInsetsCompat;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        onResult(obj);
    }

    public void onResult(Object obj) {
        // Every path below reports a list, empty when nothing was picked or the result was
        // cancelled, so the pending chooser always gets an answer.
        List list = CollectionsKt.emptyList();
        switch (this.kind) {
            case 0: {
                ActivityResult activityResult = (ActivityResult) obj;
                Intent intent = activityResult.getData();
                MainActivity mainActivity = this.activity;
                // Only RESULT_OK with returned data yields files.
                if (activityResult.getResultCode() == Activity.RESULT_OK && intent != null) {
                    ClipData clipData = intent.getClipData();
                    // A multi-item ClipData takes priority over the single data URI; items without
                    // a URI are skipped.
                    if (clipData != null) {
                        IntRange until = RangesKt.until(0, clipData.getItemCount());
                        ArrayList arrayList = new ArrayList();
                        IntIterator it = until.iterator();
                        while (it.hasNext()) {
                            Uri uri = clipData.getItemAt(it.nextInt()).getUri();
                            if (uri != null) {
                                arrayList.add(uri);
                            }
                        }
                        list = arrayList;
                    } else {
                        Uri data = intent.getData();
                        if (data != null) {
                            list = CollectionsKt.listOf(data);
                        }
                    }
                }
                mainActivity.deliverChosenFiles(list);
                return;
            }
            case 1: {
                Uri uri = (Uri) obj;
                MainActivity mainActivity = this.activity;
                if (uri != null) {
                    list = CollectionsKt.listOf(uri);
                }
                mainActivity.deliverChosenFiles(list);
                return;
            }
            case 2: {
                List uris = (List) obj;
                this.activity.deliverChosenFiles(uris);
                return;
            }
            case 3: {
                ActivityResult activityResult = (ActivityResult) obj;
                MainActivity mainActivity = this.activity;
                // The stored capture URI is read and cleared before the result code is checked, so
                // it is cleared even on cancel.
                Uri uri = mainActivity.cameraUri;
                mainActivity.cameraUri = null;
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = activityResult.getData();
                    if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            // A URI returned by the camera app replaces the stored capture URI.
                            uri = data;
                        }
                    }
                    if (uri != null) {
                        list = CollectionsKt.listOf(uri);
                    }
                }
                mainActivity.deliverChosenFiles(list);
                return;
            }
            default: {
                Map map = (Map) obj;
                MainActivity mainActivity = this.activity;
                // Results are matched to requests in queue order, so this assumes the queue's
                // first entry is the request that just finished; an empty queue throws here.
                Pair pair = (Pair) mainActivity.pendingPermissionQueue.removeFirst();
                List permissions = (List) pair.getFirst();
                Function1 resultCallback = (Function1) pair.getSecond();
                int capacity;
                // Ordered map sized for the request's permissions, with at least 16 slots, so the
                // callback sees permissions in request order.
                Map linkedHashMap = new LinkedHashMap((capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(permissions, 10))) < 16 ? 16 : capacity);
                Iterator it = permissions.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    String permission = (String) next;
                    // A permission counts as granted if the result map says true or a direct check
                    // grants it, which covers permissions missing from the result map.
                    linkedHashMap.put(next, Boolean.valueOf(Objects.equals(map.get(permission), Boolean.TRUE) || ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED));
                }
                resultCallback.invoke(linkedHashMap);
                // The flag is cleared before the next queued request is processed, so that request
                // can be launched.
                mainActivity.permissionRequestPending = false;
                mainActivity.processPendingPermissions();
                return;
            }
        }
    }
}
