/*
 * Shared helpers for saving downloads: a single-thread executor that runs save jobs one at a time,
 * a main-thread handler for messages, and a map from URL to suggested file name. `resolveFileName`
 * builds a usable file name from a suggested name, a Content-Disposition header and a URL.
 * `saveToDownloads` writes a stream into the public Downloads collection through MediaStore. Both
 * report to the user only through `showToast`, which posts to the main thread so worker threads
 * can call it.
 */
package app.agent.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.albenia.agent.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public abstract class DownloadUtils {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by download URL; `DownloadStarter` removes an entry when that URL's download starts,
     * so each suggestion is used at most once.
     */
    public static final ConcurrentHashMap pendingNames = new ConcurrentHashMap();
    public static final HashMap downloadCache = new HashMap();

    /**
     * Candidates are checked in a fixed order: the suggested name, then the name from the header,
     * then the URL's last path segment if it contains a dot. The first one that is not blank is
     * cleaned and returned. For example, header `attachment; filename="a:b"` with no other
     * candidates and type `application/pdf` gives "a_b", which has no dot, so the result is
     * "a_b.pdf".
     */
    public static String resolveFileName(String suggestedName, String contentDisposition, String url, String mimeType) {
        String headerName;
        fromHeader: {
            if (contentDisposition != null) {
                // Extended form: filename*=charset'language'encoded-value
                Matcher extended = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                // The extended form wins when present, and its value is percent-decoded with the
                // charset it names, or with UTF-8 when that is empty.
                if (extended.find(0)) {
                    headerName = null;
                    try {
                        String value = StringsKt.trim((CharSequence) extended.group(2)).toString();
                        // Strip surrounding quotes
                        int start = 0;
                        int end = value.length() - 1;
                        while (start <= end && value.charAt(start) == '"') {
                            start++;
                        }
                        while (end >= start && value.charAt(end) == '"') {
                            end--;
                        }
                        String charset = extended.group(1);
                        headerName = URLDecoder.decode(value.substring(start, end + 1), charset.length() == 0 ? "UTF-8" : charset);
                    } catch (Exception e) {
                        // Undecodable value: fall back to the plain form
                    }
                    // If decoding threw, `headerName` is still null and the plain `filename=` form
                    // is tried next.
                    if (headerName != null) {
                        break fromHeader;
                    }
                }
                Matcher plain = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"|filename\\s*=\\s*([^;]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                if (plain.find(0)) {
                    String quoted = plain.group(1);
                    // The quoted alternative is preferred; an empty quoted value falls back to the
                    // unquoted group, which is null for `filename=""`, giving an empty name.
                    String value = (quoted == null || quoted.length() == 0) ? plain.group(2) : quoted;
                    headerName = StringsKt.trim((CharSequence) (value == null ? "" : value)).toString();
                } else {
                    headerName = null;
                }
            } else {
                headerName = null;
            }
        }
        String lastPathSegment;
        if (url == null || (lastPathSegment = Uri.parse(url).getLastPathSegment()) == null
                || lastPathSegment.indexOf('.') < 0) {
            lastPathSegment = null;
        }
        // First candidate that is not blank
        String chosen = null;
        candidates:
        for (String candidate : Arrays.asList(suggestedName, headerName, lastPathSegment)) {
            if (candidate != null) {
                for (int i = 0; i < candidate.length(); i++) {
                    char c = candidate.charAt(i);
                    // A candidate made only of whitespace or space characters is skipped.
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        chosen = candidate;
                        break candidates;
                    }
                }
            }
        }
        String name = chosen == null ? "download" : chosen;
        // Replaces path separators, characters that are invalid in file names, and control
        // characters with underscores, so the name cannot point into another directory.
        String sanitized = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]").matcher(name).replaceAll("_");
        String trimmed = StringsKt.trim((CharSequence) sanitized).toString();
        // Drop leading dots
        int start = 0;
        // Leading dots are removed, so ".profile" becomes "profile" and "..." becomes empty, which
        // then falls back to "download".
        while (start < trimmed.length() && trimmed.charAt(start) == '.') {
            start++;
        }
        String withoutDots = trimmed.substring(start);
        // Caps the name at 150 characters before any extension is appended.
        String limited = withoutDots.substring(0, Math.min(150, withoutDots.length()));
        String fileName = "download";
        if (limited.length() != 0) {
            fileName = limited;
        }
        // An extension is added only when the name has no dot at all and the MIME map knows the
        // type.
        if (fileName.indexOf('.') < 0 && mimeType != null) {
            String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extensionFromMimeType != null) {
                fileName = fileName + "." + extensionFromMimeType;
            }
        }
        return fileName;
    }

    /**
     * Creates the Downloads entry marked as pending, copies the input into it, and then clears the
     * pending mark so the file becomes visible. If the entry cannot be created, only a failure
     * message is shown. If opening or copying throws, including when the output stream is null,
     * the half-written entry is deleted and a failure message is shown.
     */
    public static void saveToDownloads(Context context, String fileName, String mimeType, InputStream input) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_display_name", fileName);
        values.put("mime_type", mimeType);
        values.put("is_pending", Integer.valueOf(1));
        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            showToast(context, context.getString(R.string.download_failed, fileName));
            return;
        }
        try {
            OutputStream output = contentResolver.openOutputStream(uri);
            Objects.requireNonNull(output);
            try (OutputStream out = output) {
                // The output stream is closed by the try-with-resources block before the pending
                // flag is cleared.
                ByteStreamsKt.copyTo(input, out, 65536);
            }
            values.clear();
            values.put("is_pending", Integer.valueOf(0));
            contentResolver.update(uri, values, null, null);
            showToast(context, context.getString(R.string.download_saved, fileName));
            return;
        } catch (Exception e) {
            // Remove the incomplete entry below
        }
        contentResolver.delete(uri, null, null);
        showToast(context, context.getString(R.string.download_failed, fileName));
    }

    public static void showToast(Context context, String str) {
        DownloadWorkTask toastTask = new DownloadWorkTask(context, 1, str);
        mainHandler.post(toastTask);
    }
}
