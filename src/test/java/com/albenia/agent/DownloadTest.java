/*
 * Drives the WebView's download listener the way the page would and checks what ends up in the
 * MediaStore Downloads collection. Each test first registers, through nextSave, an output stream
 * for the Downloads row the next insert should create. It then starts a download and drains
 * DownloadUtils.executor through settle. Finally it reads the written bytes, the last inserted
 * ContentValues and the latest toast. A download-name page message, posted before onDownloadStart
 * for the same href, supplies the suggested file name. The nextRow counter is shared state, so
 * nextSave and any hand-built row URI must advance it in the order the inserts happen.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import app.agent.util.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** data:, blob: and agent-site downloads land in Downloads. The site is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    MainActivity activity;
    /**
     * Listener the activity registered on its WebView; calling onDownloadStart on it is how each
     * test starts a download.
     */
    DownloadListener downloads;
    ShadowContentResolver resolver;
    /**
     * Number of the last Downloads row handed out; JUnit makes a new instance per test, so it
     * starts at 0 and the first save is expected at row 1.
     */
    int nextRow;

    @Before
    public void setUp() {
        Page.reset();
        activity = Page.launch();
        // Read from the shadow after launch, so it is the listener the activity itself installed.
        downloads = shadowOf(activity.webView).getDownloadListener();
        // The shadow resolver records inserts, updates and deletes, and serves registered output
        // streams for given URIs.
        resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** The Downloads row the next save creates, and the bytes written into it. */
    ByteArrayOutputStream nextSave() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Pre-increment, so rows are numbered from 1 and each call claims the next. The stream is
        // registered before the download starts because the save writes on the executor, and its
        // bytes must land in this buffer.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + ++nextRow), bytes);
        return bytes;
    }

    ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Only the newest insert is checked, so callers read it right after the save they care
        // about.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    String saved(ByteArrayOutputStream bytes) {
        // Decodes as UTF-8; the binary case reads its buffer as ISO-8859-1 instead so each byte
        // maps to one char.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    void settle() throws Exception {
        // Drained twice, so tasks that the first round's tasks queue onto the same executor also
        // finish before the assertions run.
        Page.drain(DownloadUtils.executor);
        Page.drain(DownloadUtils.executor);
    }

    @Test
    public void dataUrlIsSavedUnderTheNameThePageSuggested() throws Exception {
        String url = "data:text/csv;base64,YSxiCjEsMgo=";
        // The download-name message comes first, and its name has no extension, so .csv is
        // expected from the text/csv MIME type.
        Page.post(activity, "{\"t\":\"download-name\",\"href\":\"" + url + "\",\"name\":\"totals\"}");
        ByteArrayOutputStream file = nextSave();
        // Null content disposition: the name can only come from the page message.
        downloads.onDownloadStart(url, "ua", null, "text/csv", 8);
        settle();
        assertEquals("a,b\n1,2\n", saved(file));
        assertEquals("totals.csv", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The row is inserted with IS_PENDING 1 while bytes are written, and the last update sets
        // it to 0, which is how MediaStore marks the file finished.
        assertEquals(1, (int) lastInsert().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        assertEquals(0, (int) updates.get(updates.size() - 1).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Saved totals.csv to Downloads", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream plain = nextSave();
        // No media type and no name message: the expected name is the default base download with a
        // .txt extension.
        downloads.onDownloadStart("data:,hello%20world", "ua", null, null, 0);
        settle();
        assertEquals("hello world", saved(plain));
        assertEquals("download.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Percent-encoding is undone byte for byte: a plus sign stays, %FF is the byte 0xFF.
        ByteArrayOutputStream binary = nextSave();
        downloads.onDownloadStart("data:application/octet-stream,1+1%3D2%FF", "ua", null, null, 0);
        settle();
        // ISO-8859-1 maps byte 0xFF to U+00FF, so this compares the raw bytes rather than a UTF-8
        // decoding.
        assertEquals("1+1=2\u00ff", binary.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void blobIsReadByTheBridgeScriptAndSavedFromItsChunks() throws Exception {
        // Blob contents exist only inside the page, so the app has to ask the page's script to
        // read them.
        String blob = "blob:" + Page.AGENT + "/6f1c";
        Page.post(activity, "{\"t\":\"download-name\",\"href\":\"" + blob + "\",\"name\":\"minutes.txt\"}");
        downloads.onDownloadStart(blob, "ua", null, "text/plain", 0);
        Page.idle();
        // onDownloadStart for a blob sends a saveBlob event holding the URL at index 1 and the
        // suggested name at index 2.
        JSONArray event = Page.events("saveBlob").get(0);
        assertEquals(blob, event.getString(1));
        assertEquals("minutes.txt", event.getString(2));

        File script = new File("src/main/assets/bridge.js");
        // Runs the real bridge.js under Node with a harness given the blob URL, name and text; the
        // harness prints the messages the script posts as one JSON array.
        Process node = new ProcessBuilder("node", "src/test/resources/bridge-harness.js", script.getPath(),
                blob, event.getString(2), "Minutes of the Monday call").redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The output is the failure message, and stderr is merged into it, so a Node error shows
        // in the assertion.
        assertEquals(out, 0, node.waitFor());
        JSONArray messages = new JSONArray(out);
        assertEquals("save-begin", messages.getJSONObject(0).getString("t"));

        ByteArrayOutputStream file = nextSave();
        // Each message from the script is replayed into the activity in order, save-begin first.
        for (int i = 0; i < messages.length(); i++) {
            Page.post(activity, messages.getJSONObject(i).toString());
            // The bad chunk goes in right after save-begin with the same id, so it lands inside
            // the open save, yet the saved text must still match exactly.
            if (i == 0) {
                // A chunk that is not base64 is skipped.
                Page.post(activity, "{\"t\":\"save-chunk\",\"id\":\"" + messages.getJSONObject(0).getString("id")
                        + "\",\"data\":\"@@@\"}");
            }
        }
        settle();
        assertEquals("Minutes of the Monday call", saved(file));
        assertEquals("minutes.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // 209715201 is 200 × 1024 × 1024 + 1 bytes, one over 200 MiB, and the declared size alone
        // makes the save fail.
        Page.post(activity, "{\"t\":\"save-begin\",\"id\":\"big\",\"name\":\"huge.bin\",\"size\":209715201}");
        Page.post(activity, "{\"t\":\"save-end\",\"id\":\"big\"}");
        settle();
        assertEquals("Could not download huge.bin", ShadowToast.getTextOfLatestToast());
        // A rejected save must leave nothing behind in DownloadUtils.downloadCache.
        assertTrue(DownloadUtils.downloadCache.isEmpty());
    }

    @Test
    public void agentSiteFilesAreFetchedWithTheSessionAndOthersOpenOutside() throws Exception {
        ByteArrayOutputStream report = nextSave();
        // No MIME type and no name message, yet the name report.txt and the type text/plain must
        // still be derived.
        downloads.onDownloadStart(Page.AGENT + "/go/report.txt", "ua", null, null, 0);
        settle();
        assertEquals("Albenia stand-in report\nline two\n", saved(report));
        assertEquals("report.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("Downloading report.txt"));

        // No session cookie yet, so this path fails with only the failure toast.
        downloads.onDownloadStart(Page.AGENT + "/private/notes.txt", "ua", null, null, 0);
        settle();
        assertEquals("Could not download notes.txt", ShadowToast.getTextOfLatestToast());

        // With a cookie set for the agent origin the same URL succeeds, so the fetch must carry
        // the WebView's cookies.
        CookieManager.getInstance().setCookie(Page.AGENT, "session=stub-session-7f3a");
        ByteArrayOutputStream notes = nextSave();
        // The page name has a space and no extension; .txt is appended and the space kept.
        Page.post(activity, "{\"t\":\"download-name\",\"href\":\"" + Page.AGENT + "/private/notes.txt\",\"name\":\"my notes\"}");
        downloads.onDownloadStart(Page.AGENT + "/private/notes.txt", "ua", null, null, 0);
        settle();
        assertEquals("Signed-in only notes\n", saved(notes));
        assertEquals("my notes.txt", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // A URL off the agent site is not fetched here; it goes out as an ACTION_VIEW intent.
        downloads.onDownloadStart("https://example.org/file.zip", "ua", null, null, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/file.zip", opened.getDataString());
    }

    @Test
    public void fileNamesFollowTheirRules() {
        // The ':' becomes '_', and .pdf comes from application/pdf.
        assertEquals("a_b.pdf", DownloadUtils.resolveFileName(null, "attachment; filename=\"a:b\"", null, "application/pdf"));
        // The RFC 6266 filename* parameter, percent-encoded UTF-8, takes precedence over the plain
        // filename.
        assertEquals("résumé.txt", DownloadUtils.resolveFileName(null,
                "attachment; filename=\"plain.txt\"; filename*=UTF-8''r%C3%A9sum%C3%A9.txt", null, "text/plain"));
        // A blank page name is ignored in favour of the header.
        assertEquals("plain.txt", DownloadUtils.resolveFileName(" ", "attachment; filename=plain.txt", null, null));
        // The last path segment is used without its query, and its own extension is kept although
        // the MIME type says image/png.
        assertEquals("photo.jpg", DownloadUtils.resolveFileName(null, null, Page.AGENT + "/f/photo.jpg?x=1", "image/png"));
        // A segment without an extension falls back to download plus the MIME type's extension.
        assertEquals("download.png", DownloadUtils.resolveFileName(null, null, Page.AGENT + "/f/photo", "image/png"));
        // Leading dots are stripped.
        assertEquals("profile", DownloadUtils.resolveFileName("..profile", null, null, null));
        // The '/' separators become '_' and the leading dots go, leaving one flat name.
        assertEquals("_etc_passwd", DownloadUtils.resolveFileName("../etc/passwd", null, null, null));
        String longName = "x".repeat(200) + ".txt";
        // The base is cut to 150 chars and the extension kept: 150 + 4 = 154.
        assertEquals(150 + 4, DownloadUtils.resolveFileName(longName, null, null, "text/plain").length());
    }

    @Test
    public void aFailedWriteDeletesTheHalfWrittenEntry() throws Exception {
        // Built by hand, advancing nextRow the same way nextSave does.
        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + ++nextRow);
        // The supplier yields null, so the output stream for the new row cannot be opened.
        resolver.registerOutputStreamSupplier(row, () -> null);
        DownloadUtils.saveToDownloads(RuntimeEnvironment.getApplication(), "a.txt", "text/plain",
                new ByteArrayInputStream(new byte[]{1}));
        Page.idle();
        // The inserted row, and only it, is deleted again.
        assertEquals(List.of(row), resolver.getDeletedUris());
        assertEquals("Could not download a.txt", ShadowToast.getTextOfLatestToast());
    }
}
