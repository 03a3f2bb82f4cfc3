/*
 * Decodes a `data:` URL on a background thread and saves its bytes as a file in Downloads. It
 * splits the URL at the first comma into a header and a body. It takes the media type from the
 * header, defaulting to `text/plain`, and decodes the body as Base64 or percent-encoding. The
 * result goes through `DownloadUtils.resolveFileName` and `DownloadUtils.saveToDownloads`.
 */
package app.agent.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class DataUrlSaver implements Runnable {
    public final Context context;
    public final String dataUrl;
    public final String suggestedName;

    public DataUrlSaver(Context context, String dataUrl, String suggestedName) {
        this.context = context;
        this.dataUrl = dataUrl;
        this.suggestedName = suggestedName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte[] bytes;
        Context context = this.context;
        Objects.requireNonNull(context);
        String dataUrl = this.dataUrl;
        int commaIndex = dataUrl.indexOf(',');
        // A URL without a comma has no body, so nothing is saved and no message is shown.
        if (commaIndex >= 0) {
            // Between "data:" and the comma: media type and parameters
            String header = dataUrl.substring(5, commaIndex);
            String body = dataUrl.substring(commaIndex + 1);
            // Header ends with ";base64", ignoring case
            boolean isBase64 = header.regionMatches(true, header.length() - 7, ";base64", 0, 7);
            int semicolon = header.indexOf(';');
            // Only the part before the first `;` is the media type; for `data:text/csv;base64,...`
            // that is `text/csv`.
            String mimeType = semicolon < 0 ? header : header.substring(0, semicolon);
            if (mimeType.length() == 0) {
                mimeType = "text/plain";
            }
            try {
                if (isBase64) {
                    bytes = Base64.decode(body, Base64.DEFAULT);
                } else {
                    // Percent-decoded byte for byte: a plus sign stays a plus sign, and each %XX
                    // gives the byte XX, so binary bodies are saved unchanged.
                    String latin1 = new String(body.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                    String decoded = URLDecoder.decode(latin1.replace("+", "%2B"), "ISO-8859-1");
                    bytes = decoded.getBytes(StandardCharsets.ISO_8859_1);
                }
            } catch (Exception e) {
                // A body that fails to decode is dropped silently, and no save or failure message
                // follows.
                return;
            }
            // No header or URL is passed, so the name comes from the suggested name or falls back
            // to "download" plus an extension for the media type.
            String fileName = DownloadUtils.resolveFileName(this.suggestedName, null, null, mimeType);
            Objects.requireNonNull(bytes);
            DownloadUtils.saveToDownloads(context, fileName, mimeType, new ByteArrayInputStream(bytes));
        }
    }
}
