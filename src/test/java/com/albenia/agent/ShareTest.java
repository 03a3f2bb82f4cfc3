/*
 * Tests the path of a share from another app into a chat: MainActivity turns the share intent's
 * extras, streams and clip data into ShareInterceptor.shareSession and loads the share page, and
 * ShareInterceptor.interceptShare then serves that page, the file bytes by index and a done
 * endpoint, also through the client installed on the service worker controller. OtherAppFiles,
 * registered under the "com.example.files" authority in setUp, answers the name, type and byte
 * reads the app makes for each shared URI. The second test sets a session by hand to check which
 * requests are refused.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;

import app.agent.util.Message;
import app.agent.util.ShareInterceptor;
import app.agent.util.SharedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowServiceWorkerController;

/** Sharing text and files from another app into a chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Another app's files: a display name, a type and the bytes "<name> bytes". */
    public static final class OtherAppFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Gives one row whatever the projection, naming the file "Report " plus its last path
            // segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"Report " + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes only from the name's suffix: ".png" is an image, anything else a PDF.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each open writes the file anew in the cache and returns it read-only, so the app
            // reads "<segment> bytes".
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write((uri.getLastPathSegment() + " bytes").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Page.reset();
        // Registers the provider under the authority the shared URIs use.
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.example.files");
    }

    static WebResourceResponse get(String path) {
        // A GET on the agent origin, the only method and host the interceptor answers.
        return ShareInterceptor.interceptShare(Uri.parse(Page.AGENT + path), "GET");
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads the whole response stream as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void sharedTextAndFilesReachTheChosenChat() throws Exception {
        // Only the first stream comes from the other app's provider; the app's own files authority
        // and the file URI are left out of the record's items.
        ArrayList<Uri> streams = new ArrayList<>(List.of(Uri.parse("content://com.example.files/a.pdf"),
                Uri.parse("content://com.albenia.agent.files/capture/1.jpg"), Uri.parse("file:///sdcard/b.pdf")));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_SUBJECT, "Q3 numbers")
                .putExtra(Intent.EXTRA_TEXT, "  Q3 numbers ")
                .putExtra(Intent.EXTRA_TITLE, "Please check")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "share-ops");
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://com.example.files/c.png"));
        // A clip item with text only adds no file, while the clip's URI adds c.png after a.pdf.
        clip.addItem(new ClipData.Item("just text"));
        share.setClipData(clip);

        MainActivity activity = Page.launch(share);

        Message record = ShareInterceptor.shareSession;
        assertEquals(Page.AGENT + "/__albenia/share?id=" + record.id, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Q3 numbers\nPlease check", record.text);
        assertEquals("ops", record.label);
        assertEquals(List.of(
                new SharedFile(Uri.parse("content://com.example.files/a.pdf"), "Report a.pdf", "application/pdf"),
                new SharedFile(Uri.parse("content://com.example.files/c.png"), "Report c.png", "image/png")),
                record.items);

        String page = body(get("/__albenia/share?id=" + record.id));
        // org.json escapes a slash as "\/", so the types appear that way in the page's embedded
        // data.
        assertTrue(page, page.contains("\"id\":\"" + record.id + "\",\"text\":\"Q3 numbers\\nPlease check\","
                + "\"files\":[{\"i\":0,\"name\":\"Report a.pdf\",\"type\":\"application\\/pdf\"},"
                + "{\"i\":1,\"name\":\"Report c.png\",\"type\":\"image\\/png\"}],\"to\":\"ops\""));

        WebResourceResponse file = get("/__albenia/share/" + record.id + "/0");
        assertEquals(200, file.getStatusCode());
        assertEquals("application/pdf", file.getMimeType());
        // Index 0 serves the first item with its provider type and bytes.
        assertEquals("a.pdf bytes", body(file));

        // The page's service worker asks through the client the app installed.
        WebResourceResponse fromWorker = ((ShadowServiceWorkerController.StandInController)
                ServiceWorkerController.getInstance()).client.shouldInterceptRequest(
                        Web.page(Page.AGENT + "/__albenia/share/" + record.id + "/1"));
        assertEquals("c.png bytes", body(fromWorker));
        // Index 2 is past the two items, so it is not found.
        assertEquals(404, get("/__albenia/share/" + record.id + "/2").getStatusCode());

        // Finishing answers with no content and drops the session, so the share page then
        // redirects to the chief chat.
        assertEquals(204, get("/__albenia/share/" + record.id + "/done").getStatusCode());
        assertNull(ShareInterceptor.shareSession);
        assertTrue(body(get("/__albenia/share?id=" + record.id)).contains("location.replace(\"/chat/chief\")"));
    }

    @Test
    public void sharePageServesOnlyTheLiveRecordOnTheAgentSite() throws Exception {
        ArrayList<SharedFile> files = new ArrayList<>();
        // The arguments are id, text, files, creation time and chat label; the file list is empty.
        ShareInterceptor.shareSession = new Message("abcd1234", "hi", files, System.currentTimeMillis(), "chief");

        // An unknown id redirects to the chief chat.
        assertTrue(body(get("/__albenia/share?id=zzzz9999")).contains("location.replace(\"/chat/chief\")"));
        // Done with the wrong id still answers 204 but leaves the live session in place.
        assertEquals(204, get("/__albenia/share/zzzz9999/done").getStatusCode());
        assertEquals("abcd1234", ShareInterceptor.shareSession.id);
        // A non-numeric index and index 0 of an empty list both give 404.
        assertEquals(404, get("/__albenia/share/abcd1234/x").getStatusCode());
        assertEquals(404, get("/__albenia/share/abcd1234/0").getStatusCode());
        // POST, another host and a path outside the share page are not intercepted, so the WebView
        // loads them as usual.
        assertNull(ShareInterceptor.interceptShare(Uri.parse(Page.AGENT + "/__albenia/share?id=abcd1234"), "POST"));
        assertNull(ShareInterceptor.interceptShare(Uri.parse("https://example.org/__albenia/share?id=abcd1234"), "GET"));
        assertNull(get("/chat/chief"));

        // A record created 15 minutes ago is treated like a missing one and redirects.
        ShareInterceptor.shareSession = new Message("abcd1234", "hi", files, System.currentTimeMillis() - 900000L, "chief");
        assertTrue(body(get("/__albenia/share?id=abcd1234")).contains("location.replace(\"/chat/chief\")"));
    }

    @Test
    public void plainTextShareGoesToChiefUnlessTheShortcutNamesAValidChat() {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "hello")
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "share-Not Valid"));
        assertEquals("chief", ShareInterceptor.shareSession.label);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith(Page.AGENT + "/__albenia/share?id="));

        ShareInterceptor.shareSession = null;
        // Text of only spaces makes no session and the app opens the agent root.
        MainActivity empty = Page.launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "   "));
        assertNull(ShareInterceptor.shareSession);
        assertEquals(Page.AGENT + "/", shadowOf(empty.webView).getLastLoadedUrl());
    }
}
