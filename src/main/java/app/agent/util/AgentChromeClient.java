/*
 * Connects the page's WebChromeClient events to MainActivity. Geolocation and camera or microphone
 * requests are honoured only for origins AgentHosts accepts, and they go through
 * requestPermissionsThen with a callback object that answers the page later. Fullscreen video
 * attaches the page's custom view to the activity root and changes the system bars. File chooser
 * requests become a camera capture, a media picker or a GET_CONTENT intent. State is shared
 * through MainActivity fields (customView, customViewCallback, fileChooserCallback, backCallback),
 * so root and backCallback must be set before these events arrive or the handlers throw.
 */
package app.agent.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.albenia.agent.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import sequences.GeneratorStep;

public final class AgentChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AgentChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A 1×1 bitmap is returned instead of null, so a blank image serves as the video poster.
        Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        return createBitmap;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // An origin that AgentHosts does not accept is refused at once, and the user is never
        // asked.
        if (!AgentHosts.isAgentUri(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        List perms = CollectionsKt.listOf(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"});
        // Kind 0 makes the handler answer this callback for this origin from the result map of the
        // two location permissions.
        ResultHandler handler = new ResultHandler(callback, 0, origin);
        this.activity.requestPermissionsThen(perms, handler);
    }

    @Override
    public final void onHideCustomView() {
        MainActivity mainActivity = this.activity;
        View customView = mainActivity.customView;
        if (customView != null) {
            ViewGroup root = mainActivity.rootLayout;
            if (root == null) {
                Intrinsics.throwUninitializedPropertyAccessException("root");
                throw null;
            }
            root.removeView(customView);
        }
        // customView and its callback are cleared even when no view was attached, which leaves the
        // activity ready for the next onShowCustomView.
        mainActivity.customView = null;
        mainActivity.customViewCallback = null;
        Window window = mainActivity.getWindow();
        FrameLayout rootLayout = mainActivity.rootLayout;
        if (rootLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // The compat controller picks the bar API for the SDK level; the system bars are shown again.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, rootLayout);
        controller.show(WindowInsetsCompat.Type.systemBars());
        BackNavigation backNavigation = mainActivity.backCallback;
        if (backNavigation != null) {
            WebView webView = mainActivity.webView;
            // With fullscreen gone, back handling depends only on WebView history; a null webView
            // counts as having no history.
            backNavigation.canGoBack = webView != null && webView.canGoBack();
            Function0 callback = backNavigation.backCallback;
            if (callback != null) {
                // invoke() runs after canGoBack is written, so it sees the new value.
                callback.invoke();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("back");
            throw null;
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        if (!AgentHosts.isAgentUri(request.getOrigin())) {
            request.deny();
            return;
        }
        
        String[] resources = request.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        ArrayList newPerms = new ArrayList();
        // Only audio and video capture are kept. A request for audio capture plus protected media
        // ID keeps just audio capture.
        for (String resource : resources) {
            if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE") || Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                newPerms.add(resource);
            }
        }
        
        // If nothing is left, the whole request is denied rather than partly granted.
        if (newPerms.isEmpty()) {
            request.deny();
        } else {
            GeneratorStep transformer = new GeneratorStep(2);
            ArrayList perms = new ArrayList(CollectionsKt.collectionSizeOrDefault(newPerms, 10));
            int size = newPerms.size();
            int i = 0;
            // Each kept resource is mapped through transformer into perms, one entry per resource
            // and in the same order. WebPermissionCallback receives the kept list, the request and
            // the same transformer.
            while(i < size) {
                Object next = newPerms.get(i);
                i++;
                perms.add(transformer.invoke(next));
            }
            WebPermissionCallback callback = new WebPermissionCallback(newPerms, request, transformer);
            this.activity.requestPermissionsThen(perms, callback);
        }
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(customViewCallback, "callback");
        MainActivity mainActivity = this.activity;
        // Only one custom view is allowed at a time. A second one that arrives while the first is
        // showing is dismissed at once through its own callback, and the first stays in place.
        if (mainActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        ViewGroup root = mainActivity.rootLayout;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // -1 is MATCH_PARENT. Because the view is added last to the FrameLayout, it covers the
        // whole root and sits on top of the WebView.
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        
        Window window = mainActivity.getWindow();
        FrameLayout rootLayout = mainActivity.rootLayout;
        if (rootLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // The same compat controller as in onHideCustomView; here the bars are hidden and come back
        // only transiently on a swipe.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, rootLayout);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        BackNavigation backNav = mainActivity.backCallback;
        if (backNav != null) {
            // canGoBack is forced to true so a back press reaches the back callback while
            // fullscreen is showing, whatever the history holds.
            backNav.canGoBack = true;
            Function0 callback = backNav.backCallback;
            if (callback != null) {
                callback.invoke();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("back");
            throw null;
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(filePathCallback, "callback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "params");
        MainActivity mainActivity = this.activity;
        ValueCallback previousCallback = mainActivity.fileChooserCallback;
        // A chooser still waiting from an earlier call is answered with null before it is
        // replaced, so the page's earlier callback is not left waiting.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = filePathCallback;
        
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        Intrinsics.checkNotNullExpressionValue(acceptTypes, "getAcceptTypes(...)");
        
        ArrayList allTypes = new ArrayList();
        int length = acceptTypes.length;
        int i = 0;
        while(i < length) {
            String type = acceptTypes[i];
            Intrinsics.checkNotNull(type);
            String delim = ",";

            Intrinsics.checkNotNullParameter(delim, "string");
            int start = 0;
            int index = type.indexOf(delim, 0);
            if (index == -1) {
                allTypes.add(type.subSequence(0, type.length()).toString());
            } else {
                ArrayList parts = new ArrayList(10);
                do {
                    parts.add(type.subSequence(start, index).toString());
                    // start moves past the comma. The text after the last comma is added once the
                    // loop ends.
                    start = delim.length() + index;
                    index = type.indexOf(delim, start);
                } while (index != -1);
                parts.add(type.subSequence(start, type.length()).toString());
                allTypes.addAll(parts);
            }
            i++;
        }
        
        ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(allTypes, 10));
        int size2 = allTypes.size();
        int j = 0;
        while(j < size2) {
            Object next = allTypes.get(j);
            j++;
            // Each piece is trimmed and is then lower-cased with Locale.ROOT, so the
            // result does not depend on the device language.
            String str = StringsKt.trim((String) next).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");
            mapped.add(str);
        }

        ArrayList filtered = new ArrayList();
        int k = 0;
        while(k < mapped.size()) {
            Object next = mapped.get(k);
            k++;
            String item = (String) next;
            // Empty pieces, such as those left by a trailing comma, are dropped here.
            if (item.length() > 0) {
                filtered.add(item);
            }
        }
        
        ArrayList standardized = new ArrayList(CollectionsKt.collectionSizeOrDefault(filtered, 10));
        int size = filtered.size();
        int l = 0;
        while(l < size) {
            Object item = filtered.get(l);
            l++;
            String str = (String) item;
            String resolved;
            // a leading dot marks a file extension, mapped to its MIME type
            if (str.length() > 0 && CharsKt.equals(str.charAt(0), '.', false)) {
                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                int idx = 1;
                // str is non-empty in this branch, so idx stays 1 and the substring drops only the
                // leading character.
                if (idx > str.length()) {
                    idx = str.length();
                }
                String ext = str.substring(idx);
                Intrinsics.checkNotNullExpressionValue(ext, "substring(...)");
                resolved = singleton.getMimeTypeFromExtension(ext);
                if (resolved == null) {
                    resolved = "*/*";
                }
            } else {
                resolved = str;
            }
            standardized.add(resolved);
        }
        
        boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Each flag needs a non-empty list in which every type passes the test against that prefix
        // string. An empty accept list leaves all three false, so it ends up in the GET_CONTENT
        // branch unless capture is enabled.
        boolean toImages = !standardized.isEmpty() && standardized.stream().allMatch(t -> StringsKt.startsWith((String) t, "image/", false));
        boolean toVideos = !standardized.isEmpty() && standardized.stream().allMatch(t -> StringsKt.startsWith((String) t, "video/", false));
        boolean pickMedia = !standardized.isEmpty() && standardized.stream().allMatch(t -> StringsKt.startsWith((String) t, "image/", false) || StringsKt.startsWith((String) t, "video/", false));

        try {
            if (fileChooserParams.isCaptureEnabled()) {
                // Capture takes priority over the type flags. The camera permission is requested
                // first, and toVideos is passed on to CameraCaptureHandler.
                mainActivity.requestPermissionsThen(CollectionsKt.listOf("android.permission.CAMERA"), new CameraCaptureHandler(mainActivity, toVideos));
            } else if (!pickMedia) {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                Intent categoried = intent.addCategory("android.intent.category.OPENABLE");
                Intrinsics.checkNotNullExpressionValue(categoried, "addCategory(...)");
                List filteredToConcrete = CollectionsKt.distinct(standardized);
                Intent typed;
                if (filteredToConcrete.size() == 1) {
                    typed = categoried.setType((String) filteredToConcrete.get(0));
                } else {
                    typed = categoried.setType("*/*");
                }
                if (filteredToConcrete.size() > 1) {
                    typed.putExtra("android.intent.extra.MIME_TYPES", (String[]) filteredToConcrete.toArray(new String[0]));
                }
                typed.putExtra("android.intent.extra.ALLOW_MULTIPLE", multiple);
                mainActivity.filePickerLauncher.launch(typed);
            } else {
                // The media type is chosen by checking toImages first, then toVideos, then
                // neither. multiple selects multipleMediaPickerLauncher and a single pick selects
                // mediaPickerLauncher.
                ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType = toImages ? ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE
                        : toVideos ? ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE : ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
                PickVisualMediaRequest req = new PickVisualMediaRequest.Builder().setMediaType(mediaType).build();
                (multiple ? mainActivity.multipleMediaPickerLauncher : mainActivity.mediaPickerLauncher).launch(req);
            }
        } catch (Exception e) {
            // Any failure while launching is logged with only the exception class name, and
            // deliverChosenFiles is then called with CollectionsKt.emptyList().
            Log.w("AgentApp", "no file picker: " + e.getClass().getSimpleName());
            mainActivity.deliverChosenFiles(CollectionsKt.emptyList());
        }
        // Returning true tells WebView that the app now owns filePathCallback and will answer it
        // later.
        return true;
    }
}
