/*
 * Calls the activity's WebChromeClient.onShowFileChooser with hand-built FileChooserParams. It
 * checks which intent starts and which Uri array reaches the page's callback. choose opens a
 * chooser and idles the looper. The test then peeks at the pending intent and replies through
 * answer, which takes that intent off the queue and feeds back a result. Chosen counts answers,
 * because the callback must be invoked exactly once per chooser: with null on cancel, on denial,
 * when replaced by another chooser, or when the activity is destroyed.
 */
package com.albenia.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's file chooser, through the pickers, the camera and GET_CONTENT. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    MainActivity activity;
    /**
     * Client the activity installed; onShowFileChooser on it is the entry point.
     */
    WebChromeClient chrome;

    @Before
    public void setUp() {
        Page.reset();
        activity = Page.launch();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * Counting answers catches a callback invoked twice or not at all.
     */
    static final class Chosen implements ValueCallback<Uri[]> {
        Uri[] value;
        int answers;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            answers++;
        }
    }

    /**
     * Only mode, capture flag and accept types vary; title, name hint and createIntent return
     * null, so the activity must build its intent from these three.
     */
    static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return mode;
            }

            @Override
            public String[] getAcceptTypes() {
                return accept;
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    Chosen choose(WebChromeClient.FileChooserParams params) {
        Chosen chosen = new Chosen();
        // Returning true tells WebView that the app will invoke the callback itself.
        assertTrue(chrome.onShowFileChooser(activity.webView, chosen, params));
        Page.idle();
        return chosen;
    }

    void answer(int result, Intent data) {
        // Takes the intent off the started-for-result queue, so a later peek sees the next one.
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(launched.intent, result, data);
        Page.idle();
    }

    /** A picker's result holding several items as ClipData. */
    static Intent picked(Uri first, Uri second) {
        Intent result = new Intent();
        // The empty label plus one appended item give exactly two items, in order.
        result.setClipData(ClipData.newRawUri("", first));
        result.getClipData().addItem(new ClipData.Item(second));
        return result;
    }

    @Test
    public void cameraCaptureHandsThePageTheNewPhoto() {
        Chosen chosen = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        Page.answerPermissions(activity, true);
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // EXTRA_OUTPUT must be a content URI under the app's files provider with the path
        // capture/<digits>.jpg.
        assertTrue(output.toString(), output.toString().matches("content://com\\.albenia\\.agent\\.files/capture/\\d+\\.jpg"));
        // RESULT_OK with null data: the photo sits at the output URI, so that URI is what the page
        // receives.
        answer(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen.value);

        Chosen cancelled = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, true, "video/*"));
        Intent video = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.answers);
        assertNull(cancelled.value);
        // A cancel also clears cameraUri.
        assertNull(activity.cameraUri);
    }

    @Test
    public void deniedCameraAnswersNothing() {
        // An empty accept type with capture still asks for the camera permission; a denial answers
        // once with null.
        Chosen chosen = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, true, ""));
        Page.answerPermissions(activity, false);
        assertEquals(1, chosen.answers);
        assertNull(chosen.value);
    }

    @Test
    public void imagesAndVideosGoToThePhotoPicker() {
        Chosen one = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*, .PNG"));
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri photo = Uri.parse("content://media/picker/0/photo/1");
        answer(Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, one.value);

        // Image and video types together leave the picker without a type filter, and multiple mode
        // adds EXTRA_PICK_IMAGES_MAX.
        Chosen many = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/png", "video/mp4"));
        Intent multiple = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, multiple.getAction());
        assertNull(multiple.getType());
        assertTrue(multiple.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        Uri clip = Uri.parse("content://media/picker/0/video/2");
        answer(Activity.RESULT_OK, picked(photo, clip));
        assertArrayEquals(new Uri[]{photo, clip}, many.value);
    }

    @Test
    public void otherTypesGoToGetContent() {
        Chosen docs = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, ".pdf, .jpg", "text/plain,.jpeg,"));
        Intent content = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", content.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/jpeg", "text/plain"},
                content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        answer(Activity.RESULT_OK, picked(a, b));
        assertArrayEquals(new Uri[]{a, b}, docs.value);

        Chosen single = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, false, ".pdf"));
        Intent one = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // With a single MIME type it is set directly and EXTRA_MIME_TYPES is left out.
        assertEquals("application/pdf", one.getType());
        assertTrue(!one.hasExtra(Intent.EXTRA_MIME_TYPES));
        answer(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, single.value);
    }

    @Test
    public void anOpenChooserIsAnsweredWithNullWhenReplacedOrAtTheEnd() {
        Chosen first = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, false, ".pdf"));
        // Opening a second chooser answers the first with null at once.
        Chosen second = choose(params(WebChromeClient.FileChooserParams.MODE_OPEN, false, ".pdf"));
        assertEquals(1, first.answers);
        assertNull(first.value);
        // onDestroy answers the chooser still open with null.
        activity.onDestroy();
        assertEquals(1, second.answers);
        assertNull(second.value);
    }
}
