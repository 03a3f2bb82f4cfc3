/*
 * Tests drive VoiceService only through the messages the page posts with Page.post, then run the
 * service that the message asked Android to start and read back what it shows: the notification
 * posted under id 1, its foreground service type, the wake lock and the state recorded by the
 * media session shadow. The statics VoiceService.callState, VoiceService.instance and
 * VoiceService.defaultMedia carry state between the page, the activity and the service, so the
 * tests assert on them directly. Each test must post its opening message before calling
 * startedService, because that helper consumes the start request the message queued.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.view.KeyEvent;

import app.agent.util.CallState;
import app.agent.util.MediaButtonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.ShadowRecordingMediaSession;

/** The call card and the media card: VoiceService, its buttons and media keys. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    MainActivity activity;
    Application app;

    @Before
    public void setUp() {
        Page.reset();
        activity = Page.launch();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the service the app asked Android to start. */
    VoiceService startedService() {
        // getNextStartedService removes the queued start request, so each call to this helper
        // matches one message that started the service. Passing that same intent to buildService,
        // then create and startCommand with start id 1, runs onCreate and onStartCommand in the
        // order Android would.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1).get();
    }

    static ShadowRecordingMediaSession session(VoiceService service) {
        // The cast only succeeds when ShadowRecordingMediaSession is the shadow configured for
        // MediaSession. Otherwise Shadow.extract returns another shadow type and the cast throws
        // ClassCastException.
        return (ShadowRecordingMediaSession) Shadow.extract(service.mediaSession);
    }

    static Notification card(VoiceService service) {
        // The call card and the media card are both read under notification id 1. A later post
        // replaces the card in place, so tests can call this again after each message.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Titles are kept in the card's button order, so tests that compare against List.of also check
     * the order, not just membership.
     */
    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * Each recorded event is turned into its JSON text, for example ["callAction","talk"], so the
     * expected lists compare both the event name and its arguments.
     */
    static List<String> sent(String name) {
        List<String> values = new ArrayList<>();
        for (JSONArray event : Page.events(name)) {
            values.add(event.toString());
        }
        return values;
    }

    @Test
    public void callMessageShowsTheCallCardUntilTheCallCloses() {
        // The microphone permission is granted only in this test, and only here is the microphone
        // foreground type expected alongside media playback.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"listening\"}");
        // callState is set as soon as the message is posted, before the service has even started.
        assertEquals(new CallState("listening", false, false), VoiceService.callState);
        VoiceService service = startedService();

        Notification call = card(service);
        assertEquals("android.app.Notification$CallStyle", call.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Listening", call.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(actions(call).contains("Mute"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                service.getForegroundServiceType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // micOff adds " · microphone off" to the phase text and turns the Mute button into Unmute.
        // A call with the camera on enables picture-in-picture.
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"thinking\",\"micOff\":true,\"camera\":true}");
        Notification muted = card(service);
        assertEquals("Thinking · microphone off", muted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(actions(muted).contains("Unmute"));
        assertTrue(activity.pipEnabled);

        // The activity is put into picture-in-picture before the call closes. After the close the
        // test expects the task to be moved to the back and picture-in-picture to be disabled.
        activity.enterPictureInPictureMode(activity.buildPipParams());
        // A call message without "open" closes the call. Closing clears callState and stops the
        // service, which nulls instance.
        Page.post(activity, "{\"t\":\"call\"}");
        assertNull(VoiceService.callState);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(VoiceService.instance);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.pipEnabled);
    }

    @Test
    public void withoutNotificationsTheCallIsAMediaCardWithItsOwnHangUp() {
        // With notifications disabled the call is shown in a MediaStyle card that has its own Hang
        // up button. Only the media playback type is expected, and the paused phase appears as
        // STATE_PAUSED on the session.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"paused\"}");
        VoiceService service = startedService();
        Notification call = card(service);
        assertEquals("android.app.Notification$MediaStyle", call.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(List.of("Unmute", "Hang up"), actions(call));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        assertEquals(PlaybackState.STATE_PAUSED, session(service).playbackState.getState());
    }

    @Test
    public void notificationPermissionIsAskedOncePerInstall() {
        // The first open call launches a permission request for result. Closing and reopening the
        // call does not launch another one.
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"listening\"}");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        Page.post(activity, "{\"t\":\"call\"}");
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"listening\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cardButtonsAndMediaKeysReachThePage() {
        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"speaking\"}");
        VoiceService service = startedService();
        // Card buttons reach the service as intents whose action is the button name, sent with
        // later start ids.
        for (String action : new String[]{"call-talk", "call-pause", "call-end"}) {
            service.onStartCommand(new Intent(action), 0, 2);
        }
        // Expected mapping: onPause sends mute, onPlay sends talk and onStop sends end. The
        // headset hook down and up events are both consumed but together send a single "mic".
        MediaButtonCallback keys = new MediaButtonCallback();
        keys.onPause();
        keys.onPlay();
        keys.onStop();
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON);
        hook.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(keys.onMediaButtonEvent(hook));
        hook.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(keys.onMediaButtonEvent(hook));
        Page.idle();
        assertEquals(List.of("[\"callAction\",\"talk\"]", "[\"callAction\",\"mute\"]", "[\"callAction\",\"end\"]",
                "[\"callAction\",\"mute\"]", "[\"callAction\",\"talk\"]", "[\"callAction\",\"end\"]",
                "[\"callAction\",\"mic\"]"), sent("callAction"));

        assertNotNull(VoiceService.callState);
        // Ending the call does not clear callState at once. It is still set now and is gone only
        // after 5000 ms of idling.
        Page.idleFor(5000);
        assertNull(VoiceService.callState);

        // Once the call is cleared, the same media keys send "media" events instead of call
        // actions. seekTo takes milliseconds and sends seconds, so 1500 becomes "1.5".
        keys.onPause();
        keys.onSeekTo(1500);
        service.onStartCommand(new Intent("play"), 0, 3);
        service.onStartCommand(new Intent("stop"), 0, 4);
        Page.idle();
        assertEquals(List.of("[\"media\",\"pause\"]", "[\"media\",\"seekto\",\"1.5\"]", "[\"media\",\"play\"]",
                "[\"media\",\"stop\"]"), sent("media"));
        // A "stop" intent ends the service, so instance is null again.
        assertNull(VoiceService.instance);
    }

    @Test
    public void mediaMessageShowsTheMediaCardWithCleanedValues() {
        // A paused media message with no service running does not start one.
        Page.post(activity, "{\"t\":\"media\",\"paused\":true,\"title\":\"Brief\"}");
        assertNull(shadowOf(app).getNextStartedService());

        // 30 repeats of the 14-character "Morning brief " make 420 characters, which the service
        // cuts to 200.
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longTitle.append("Morning brief ");
        }
        // These values are cleaned: duration "Infinity" becomes 0, rate -2 becomes 1.0 and
        // position 3.2 seconds becomes 3200 ms.
        Page.post(activity, "{\"t\":\"media\",\"playing\":true,\"title\":\"" + longTitle + "\",\"artist\":\"Chief\","
                + "\"actions\":[\"seekto\",\"nexttrack\"],\"duration\":\"Infinity\",\"position\":3.2,\"rate\":-2}");
        assertEquals(200, VoiceService.defaultMedia.title.length());
        assertEquals(0.0, VoiceService.defaultMedia.duration, 0);
        assertEquals(1.0, VoiceService.defaultMedia.rate, 0);
        VoiceService service = startedService();

        Notification media = card(service);
        assertEquals("Chief", media.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Pause", "Stop"), actions(media));
        PlaybackState state = session(service).playbackState;
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals("Chief", session(service).metadata.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(3200, state.getPosition());
        // "seekto" is requested here but ACTION_SEEK_TO is absent while the duration is 0. Next
        // track is still offered.
        assertEquals(0, state.getActions() & PlaybackState.ACTION_SEEK_TO);
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, state.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT);

        // With a finite duration of 90, the same "seekto" request now enables ACTION_SEEK_TO. The
        // card switches to "Paused" with Play and Stop.
        Page.post(activity, "{\"t\":\"media\",\"paused\":true,\"actions\":[\"seekto\"],\"duration\":90}");
        assertEquals("Paused", card(service).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Play", "Stop"), actions(card(service)));
        assertEquals(PlaybackState.ACTION_SEEK_TO,
                session(service).playbackState.getActions() & PlaybackState.ACTION_SEEK_TO);
    }

    @Test
    public void timersStopAnIdleServiceAndEndAPausedCallOutOfView() {
        Page.post(activity, "{\"t\":\"media\",\"playing\":true}");
        VoiceService service = startedService();
        Page.post(activity, "{\"t\":\"media\",\"paused\":true}");
        // After playback pauses the service is still alive at 29 s and gone by 31 s, so the idle
        // stop fires somewhere in between.
        Page.idleFor(29000);
        assertNotNull(VoiceService.instance);
        Page.idleFor(2000);
        assertNull(VoiceService.instance);

        Page.post(activity, "{\"t\":\"call\",\"open\":true,\"phase\":\"paused\"}");
        service = startedService();
        // A paused call with the activity stopped still holds the wake lock at 5 minutes. By 10
        // minutes "end" has been sent, and callState clears 5 s after that.
        activity.onStop();
        Page.idleFor(5 * 60 * 1000L);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Page.idleFor(5 * 60 * 1000L);
        assertEquals(List.of("[\"callAction\",\"end\"]"), sent("callAction"));
        Page.idleFor(5000);
        assertNull(VoiceService.callState);
    }

    @Test
    public void pageLoadAndActivityEndClearTheCall() {
        VoiceService.callState = new CallState("listening", false, false);
        // Starting a page load of the agent root clears a call left in callState.
        NavigationTest.client(activity).onPageStarted(activity.webView, Page.AGENT + "/", null);
        assertNull(VoiceService.callState);

        VoiceService.callState = new CallState("listening", false, false);
        // Destroying any MainActivity clears callState too.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(VoiceService.callState);
    }
}
