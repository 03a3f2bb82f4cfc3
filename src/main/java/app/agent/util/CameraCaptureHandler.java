/*
 * Turns a permission result map into a camera launch whose output is a new cache file exposed
 * through a content Uri. The Uri is built by hand from the roots and authority returned by
 * FileProvider.c. It is stored in activity.cameraUri before the launch, so the later capture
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

// Camera permission result: on grant, builds a content Uri for
// cacheDir/capture/<millis>.{jpg,mp4}, stores it on the activity and
// launches the camera app with it. Without the grant, or when the
// launch fails, the cancel result is delivered instead.
public final class CameraCaptureHandler implements H.l_2 {
    public final MainActivity activity;
    public final boolean video;

    public CameraCaptureHandler(MainActivity activity, boolean video) {
        this.activity = activity;
        this.video = video;
    }

    @Override
    public final Object b(Object result) {
        Map<?, ?> got = (Map<?, ?>) result;
        MainActivity activity = this.activity;
        B.p cancel = B.p.a;
        // Only an explicit TRUE counts as granted; a missing CAMERA entry yields null and takes
        // the cancel branch.
        if (I.c_2.a(got.get(Manifest.permission.CAMERA), Boolean.TRUE)) {
            File dir = new File(activity.getCacheDir(), "capture");
            // The mkdirs result is ignored; a false return, as when the directory already exists,
            // does not stop the flow.
            dir.mkdirs();
            // The name is the current time in milliseconds plus the extension, for example
            // <millis>.mp4 when video is set.
            File file = new File(dir, System.currentTimeMillis()
                + "." + (video ? "mp4" : "jpg"));
            l.a_2 paths =
                FileProvider.c(activity, "com.albenia.agent.files");
            String canonicalPath;
            try {
                // The canonical form resolves symlinks and dot segments, so the prefix test below
                // compares against the file's real location.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException(
                    "Failed to resolve canonical path for " + file);
            }
            // Pick the most specific configured root that contains the file.
            Map.Entry mostSpecific = null;
            for (Object item : paths.b.entrySet()) {
                Map.Entry root = (Map.Entry) item;
                String rootPath = ((File) root.getValue()).getPath();
                // Appending "/" keeps a root /x/cache from matching /x/cache2/f, and preferring
                // the longer root path makes a nested root win over its parent.
                if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(rootPath) + "/")
                        && (mostSpecific == null
                            || rootPath.length() > ((File) mostSpecific.getValue()).getPath().length())) {
                    mostSpecific = root;
                }
            }
            // This exception is thrown, not turned into a cancel, because it lies outside the try
            // block around the launch.
            if (mostSpecific == null) {
                throw new IllegalArgumentException(
                    "Failed to find configured root that contains " + canonicalPath);
            }
            String rootPath = ((File) mostSpecific.getValue()).getPath();
            // Example: root /x/cache and file /x/cache/capture/1.jpg give capture/1.jpg; the
            // endsWith branch avoids cutting one character too many when the root already ends in
            // a slash.
            String relative = rootPath.endsWith("/")
                ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
            // The root name is fully encoded, while the relative part keeps its slashes, giving a
            // path such as name/capture/1.jpg.
            String encodedPath = Uri.encode((String) mostSpecific.getKey())
                + "/" + Uri.encode(relative, "/");
            Uri captureUri = new Uri.Builder()
                .scheme("content")
                .authority(paths.a)
                .encodedPath(encodedPath)
                .build();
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
                activity.documentLauncher.a(intent);
            } catch (Exception _x) {
                activity.cameraUri = null;
                activity.deliverFileChooserResult(cancel);
            }
        } else {
            activity.deliverFileChooserResult(cancel);
        }
        return A.e_2.c;
    }
}
