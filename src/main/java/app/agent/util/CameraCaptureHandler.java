/*
 * Turns a permission result map into a camera launch whose output is a new cache file exposed
 * through a content Uri from FileProvider.getUriForFile. It is stored in activity.cameraUri before the launch, so the later capture
 * result can be matched to the file. If the launch fails, the Uri is cleared again and the chooser
 * receives the cancel value.
 */
package app.agent.util;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.albenia.agent.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Camera permission result: on grant, builds a content Uri for
// cacheDir/capture/<millis>.{jpg,mp4}, stores it on the activity and
// launches the camera app with it. Without the grant, or when the
// launch fails, the cancel result is delivered instead.
public final class CameraCaptureHandler implements Function1 {
    public final MainActivity activity;
    public final boolean video;

    public CameraCaptureHandler(MainActivity activity, boolean video) {
        this.activity = activity;
        this.video = video;
    }

    @Override
    public final Object invoke(Object result) {
        Map<?, ?> got = (Map<?, ?>) result;
        MainActivity activity = this.activity;
        List cancel = CollectionsKt.emptyList();
        // Only an explicit TRUE counts as granted; a missing CAMERA entry yields null and takes
        // the cancel branch.
        if (Intrinsics.areEqual(got.get(Manifest.permission.CAMERA), Boolean.TRUE)) {
            File dir = new File(activity.getCacheDir(), "capture");
            // The mkdirs result is ignored; a false return, as when the directory already exists,
            // does not stop the flow.
            dir.mkdirs();
            // The name is the current time in milliseconds plus the extension, for example
            // <millis>.mp4 when video is set.
            File file = new File(dir, System.currentTimeMillis()
                + "." + (video ? "mp4" : "jpg"));
            // FileProvider picks the most specific configured root that holds the file (cache-path
            // capture/), so the Uri reads content://com.albenia.agent.files/capture/<name>.
            Uri captureUri = FileProvider.getUriForFile(activity, "com.albenia.agent.files", file);
            // Set before launching, because the camera result arrives later and needs this Uri to
            // find the written file.
            activity.cameraUri = captureUri;
            Intent intent = new Intent(video
                    ? MediaStore.ACTION_VIDEO_CAPTURE
                    : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                activity.cameraLauncher.launch(intent);
            } catch (Exception _x) {
                activity.cameraUri = null;
                activity.deliverChosenFiles(cancel);
            }
        } else {
            activity.deliverChosenFiles(cancel);
        }
        return Unit.INSTANCE;
    }
}
