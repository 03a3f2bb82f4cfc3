/*
 * Covers how the activity answers the page's geo-once, geo-watch and geo-clear messages and the
 * WebChromeClient geolocation and media permission prompts. Messages go in through Page.post, and
 * replies come back as geoFix or geoError events collected in Page.events. Watches are handed to
 * LocationService, whose static watchIds and instance are shared with the activity. The tests
 * therefore build that service from the intent the app started. Permission prompts queue, one
 * shown at a time and answered through Page.answerPermissions before the next is asked. Requests
 * from other origins are denied without a prompt.
 */
package com.albenia.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location for the page and the page's permission requests, through the permission queue. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    MainActivity activity;
    /**
     * The activity's LocationManager; its shadow controls providers, last-known fixes and
     * simulated updates.
     */
    LocationManager lm;

    @Before
    public void setUp() {
        Page.reset();
        activity = Page.launch();
        lm = activity.getSystemService(LocationManager.class);
    }

    /**
     * Grants both permissions straight on the application shadow, so no prompt is shown.
     */
    void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Longitude and time are fixed, and only latitude and accuracy vary so fixes can be told
     * apart. Elapsed realtime is set to now, giving each fix an age of zero.
     */
    static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(106.8);
        location.setAccuracy(accuracy);
        location.setTime(1765900000000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Every event as JSON text, in the order sent.
     */
    static List<String> sent() {
        List<String> values = new ArrayList<>();
        for (org.json.JSONArray event : Page.events) {
            values.add(event.toString());
        }
        return values;
    }

    @Test
    public void geoOnceAnswersWithAFreshFixOrTheCurrentOne() throws Exception {
        grantLocation();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -6.1, 30));
        // Two cached fixes: GPS with accuracy 30 and network with 8. With maxAge 60000 the answer
        // is the network fix at -6.2.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -6.2, 8));
        Page.post(activity, "{\"t\":\"geo-once\",\"id\":3,\"maxAge\":60000}");
        // A geoFix event holds the request id at index 1 and the position JSON as a string at
        // index 2.
        JSONObject cached = new JSONObject(Page.events("geoFix").get(0).getString(2));
        assertEquals(3, Page.events("geoFix").get(0).getInt(1));
        assertEquals(-6.2, cached.getDouble("latitude"), 0);
        assertEquals(8.0, cached.getDouble("accuracy"), 0);
        // A fix without altitude reports JSON null, and timestamp is the fix's own time.
        assertTrue(cached.isNull("altitude"));
        assertEquals(1765900000000L, cached.getLong("timestamp"));

        Page.events.clear();
        // Without maxAge the answer is not the cached network fix but the simulated update below,
        // at -7.5.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Page.post(activity, "{\"t\":\"geo-once\",\"id\":4}");
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, -7.5, 4));
        Page.idle();
        assertEquals(-7.5, new JSONObject(Page.events("geoFix").get(0).getString(2)).getDouble("latitude"), 0);
    }

    @Test
    public void geoOnceReportsWhyItHasNoPosition() {
        Page.post(activity, "{\"t\":\"geo-once\",\"id\":1}");
        // Both location permissions denied.
        Page.answerPermissions(activity, false, false);
        grantLocation();
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        Page.post(activity, "{\"t\":\"geo-once\",\"id\":2}");
        shadowOf(lm).setLocationEnabled(false);
        Page.post(activity, "{\"t\":\"geo-once\",\"id\":3}");
        // A geoError event holds id, code and text. Codes 1 and 2 are the W3C Geolocation
        // PERMISSION_DENIED and POSITION_UNAVAILABLE values. Providers disabled and location
        // switched off both give 2, with different texts.
        assertEquals(List.of("[\"geoError\",\"1\",\"1\",\"Location permission denied\"]",
                "[\"geoError\",\"2\",\"2\",\"No location provider\"]",
                "[\"geoError\",\"3\",\"2\",\"Location is off on this phone\"]"), sent());
    }

    @Test
    public void geoWatchFollowsTheFirstProviderUntilTheLastWatchClears() {
        grantLocation();
        Page.post(activity, "{\"t\":\"geo-watch\",\"id\":5}");
        // Robolectric does not run started services, so the test builds LocationService from the
        // intent the first watch started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        LocationService service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        // The second watch joins the running service, with no second instance.
        Page.post(activity, "{\"t\":\"geo-watch\",\"id\":6}");
        assertEquals(Set.of(5, 6), LocationService.watchIds);
        assertSame(service, LocationService.instance);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        LocationManager followed = service.getSystemService(LocationManager.class);
        // One fix reaches every watch id as its own geoFix; the ids are sorted because their order
        // is not fixed.
        shadowOf(followed).simulateLocation(fix(LocationManager.GPS_PROVIDER, -6.3, 5));
        Page.idle();
        List<String> ids = new ArrayList<>();
        for (org.json.JSONArray event : Page.events("geoFix")) {
            ids.add(event.optString(1));
        }
        ids.sort(null);
        assertEquals(List.of("5", "6"), ids);

        // Clearing 5 keeps the service; clearing the last id stops it and sets instance to null.
        Page.post(activity, "{\"t\":\"geo-clear\",\"id\":5}");
        assertSame(service, LocationService.instance);
        Page.post(activity, "{\"t\":\"geo-clear\",\"id\":6}");
        assertNull(LocationService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Page.events.clear();
        // Once stopped, later fixes produce no events.
        shadowOf(followed).simulateLocation(fix(LocationManager.GPS_PROVIDER, -6.4, 5));
        Page.idle();
        assertTrue(Page.events.isEmpty());
    }

    @Test
    public void pageLoadClearsWatchesAndStopsTheService() {
        grantLocation();
        Page.post(activity, "{\"t\":\"geo-watch\",\"id\":5}");
        LocationService service = Robolectric.buildService(LocationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // A page start on the agent root clears every watch and stops the service.
        NavigationTest.client(activity).onPageStarted(activity.webView, Page.AGENT + "/", null);
        assertTrue(LocationService.watchIds.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * allowed stays null until invoke runs, so a missing answer differs from a denial.
     */
    static final class Answer implements GeolocationPermissions.Callback {
        String origin;
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allowed = allow;
        }
    }

    @Test
    public void geolocationPromptAsksOnlyForTheAgentSite() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Answer other = new Answer();
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", other);
        // Another origin is refused at once, with no Android permission request.
        assertEquals(Boolean.FALSE, other.allowed);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Answer agent = new Answer();
        chrome.onGeolocationPermissionsShowPrompt(Page.AGENT, agent);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With the first permission denied and the second granted, the page is still allowed.
        Page.answerPermissions(activity, false, true);
        assertEquals(Page.AGENT, agent.origin);
        assertEquals(Boolean.TRUE, agent.allowed);
    }

    /**
     * Records grant and deny, so tests can see which resources were given.
     */
    static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void cameraAndMicrophoneRequestsGrantWhatAndroidGranted() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        MediaRequest other = new MediaRequest("https://example.org", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        // A request for the protected media id alone is denied even for the agent origin.
        MediaRequest drm = new MediaRequest(Page.AGENT, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(drm);
        assertTrue(drm.denied);

        MediaRequest call = new MediaRequest(Page.AGENT, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // Of audio, video and protected media, only audio and video map to the Android permissions
        // asked below.
        chrome.onPermissionRequest(call);
        // A second request waits for the first prompt to be answered.
        MediaRequest second = new MediaRequest(Page.AGENT, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(second);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // RECORD_AUDIO denied and CAMERA granted: only video capture is granted, the protected
        // media id is dropped, and the request is not denied.
        Page.answerPermissions(activity, false, true);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
        assertFalse(call.denied);

        // Once the first prompt is answered, the queued request's prompt follows.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Its only permission denied, the queued request is denied as a whole.
        Page.answerPermissions(activity, false);
        assertTrue(second.denied);

        // Already granted: answered at once, without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRequest third = new MediaRequest(Page.AGENT, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(third);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, third.granted);
    }
}
