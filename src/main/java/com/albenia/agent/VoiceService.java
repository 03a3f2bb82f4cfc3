/*
 * Keeps the process in the foreground and shows either a live call or media playback through one
 * MediaSession and one notification with id 1. Notification buttons send intents back to this
 * service, and onStartCommand logs or forwards each action before calling updateState. updateState
 * takes the media branch when the static callState is null and the call branch otherwise, and
 * rebuilds the session metadata, the playback state and the notification. The static fields
 * instance, callState, defaultMedia and relaxedTimers are shared with other classes, and the
 * instance check stops a replaced or torn-down service from changing anything. Timers posted on a
 * main-looper handler drive the idle stop and the call-time tasks, and tearDown and onDestroy
 * cancel them.
 */
package com.albenia.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Set;

import kotlin.collections.SetsKt;

import bridge.Bridge;

import app.agent.util.CallState;
import app.agent.util.ClearCallTask;
import app.agent.util.CriticalTextHelper;
import app.agent.util.LocationApiCompat;
import app.agent.util.MediaButtonCallback;
import app.agent.util.MediaState;
import app.agent.util.VoiceTask;
import app.agent.util.WakeLockRenewer;

/**
 * Foreground service that keeps the process alive during a voice call or
 * media playback, and publishes a MediaSession for the lock-screen media card.
 */
public final class VoiceService extends Service {

    /** The running service, or null when none is active. */
    public static volatile VoiceService instance;

    /** Current call, or null when no call is live. */
    @Nullable
    public static CallState callState;

    /**
     * Groups the headset hook and the play/pause key codes so callers can match a KeyEvent's code
     * with a single contains check.
     */
    public static final Set<Integer> mediaKeyCodes = SetsKt.setOf(new Integer[]{
        KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE
    });

    /** Media state applied when the service is started without an action. */
    public static MediaState defaultMedia = MediaState.defaultState;

    /** Chooses the shorter idle timeout and skips the mute reminder. */
    public static boolean relaxedTimers = true;

    /**
     * Created in onCreate and never reassigned, so it is non-null for the rest of the lifecycle;
     * tearDown only deactivates it, and onDestroy releases it.
     */
    public MediaSession mediaSession;
    /**
     * A partial lock that is not reference counted, so the repeated timed acquire calls in
     * updateState do not stack up, and one release in tearDown or onDestroy frees it.
     */
    @Nullable
    public PowerManager.WakeLock wakeLock;
    /**
     * A 256x256 render of the launcher icon, or null if rendering failed; every use checks for
     * null first.
     */
    @Nullable
    public Bitmap artwork;

    /** Foreground service type last passed to startForeground; 0 when not in
     *  the foreground. */
    public int foregroundType;

    /**
     * Holds the last listening state that was requested, so setTileListening contacts the system
     * only when the state changes.
     */
    public boolean tileListening;

    /** Wall-clock start of the ongoing call, shown by the notification's
     *  chronometer. */
    public long callStartTime;

    /**
     * All timers post here, so they run on the main thread in order with the lifecycle callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted only by scheduleIdleStop and removed as soon as a call update runs.
     */
    public final VoiceTask stopWhenIdle = new VoiceTask(this, 0);

    /**
     * Posted five minutes after each call update, which is half of the ten-minute wake lock
     * timeout used there.
     */
    public final WakeLockRenewer refreshTask = new WakeLockRenewer(this);

    /**
     * Posted ten minutes after a call update in which the call needs attention, unless
     * relaxedTimers is set.
     */
    public final VoiceTask muteReminderTask = new VoiceTask(this, 1);

    /**
     * Media keys start with "media|" and call keys start with "call|", so switching between the
     * two branches always forces a repost.
     */
    public String lastNotificationKey = "";

    /** Latest media state. */
    @NonNull
    public MediaState mediaInfo = MediaState.defaultState;

    // ── Lifecycle ──
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that onStartCommand and updateState accept this object as
        // the live service.
        instance = this;

        // Channels — voice is low importance, call is default importance.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel voice = new NotificationChannel(
            "voice", getString(R.string.voice_channel),
            NotificationManager.IMPORTANCE_LOW);
        voice.setDescription(getString(R.string.voice_channel_about));
        voice.setShowBadge(false);
        NotificationChannel call = new NotificationChannel(
            "call", getString(R.string.call_channel),
            NotificationManager.IMPORTANCE_DEFAULT);
        call.setDescription(getString(R.string.call_channel_about));
        // Deliberately silent and without vibration.
        call.setSound(null, null);
        call.enableVibration(false);
        call.setShowBadge(false);
        // Public visibility lets the call card show its content on the lock screen.
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Both channels must exist before updateState posts its first notification on "voice" or
        // "call".
        nm.createNotificationChannels(Arrays.asList(voice, call));

        MediaSession session = new MediaSession(this, "Albenia");
        session.setCallback(new MediaButtonCallback());
        // Tapping the session brings MainActivity forward with SINGLE_TOP instead of stacking a
        // new copy.
        session.setSessionActivity(PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
        // Activated at once so the session can take controls before any metadata exists.
        session.setActive(true);
        mediaSession = session;

        // Launcher icon rendered as artwork for the metadata and notification.
        try {
            // Any failure, including a missing drawable, is swallowed by the catch below, and
            // artwork stays null.
            Drawable drawable = getDrawable(R.mipmap.ic_launcher);
            if (drawable == null) throw new IllegalStateException();
            Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 256, 256);
            drawable.draw(new Canvas(bmp));
            artwork = bmp;
        } catch (Exception ignored) {}

        PowerManager pm = getSystemService(PowerManager.class);
        PowerManager.WakeLock lock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "Albenia:voice");
        // Without this, every acquire in updateState would need its own matching release.
        lock.setReferenceCounted(false);
        wakeLock = lock;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent is treated the same as an intent with no action.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "stop":
                    Bridge.sendEvent("media", "stop");
                    // A stop request ends the service only when no call is live; during a call it
                    // falls through to updateState, which redraws the call card.
                    if (callState == null) { tearDown(); return START_NOT_STICKY; }
                    break;
                case "pause":
                    Bridge.sendEvent("media", "pause");
                    break;
                case "play":
                    Bridge.sendEvent("media", "play");
                    break;
                case "call-end":
                    sendCallAction("end");
                    // Runs after 5000 ms on the handler; onDestroy's removeCallbacksAndMessages
                    // drops it, but tearDown does not remove it.
                    handler.postDelayed(new ClearCallTask(), 5000);
                    break;
                case "call-talk":
                    sendCallAction("talk");
                    break;
                case "call-pause":
                    sendCallAction("mute");
                    break;
                default: break;
            }
        }
        // Only the live instance updates its state.
        if (instance != this) return START_NOT_STICKY;
        // Only a start without an action resets mediaInfo to defaultMedia; button intents keep the
        // current media state.
        if ((intent != null ? intent.getAction() : null) == null) {
            mediaInfo = defaultMedia;
        }
        updateState();
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        // Passing null removes every pending callback, including the ClearCallTask posted for
        // call-end.
        handler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Released after the timers are cleared, so no posted task can reach a released session.
        mediaSession.release();
        super.onDestroy();
    }

    @Nullable @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Returns false below API 31 whatever the user setting; the call branch then uses the
     * MediaStyle fallback, because CallStyle needs API 31.
     */
    public boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT >= 31
            && getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public void updateState() {
        if (instance != this) return;
        // The tile listens only while a call is live.
        setTileListening(callState != null);
        if (callState == null) {
            // A nonzero callStartTime here means a call has just ended; its timers are cancelled,
            // and if nothing is playing the service stops instead of showing a ready card.
            if (callStartTime != 0) {
                callStartTime = 0;
                handler.removeCallbacks(refreshTask);
                handler.removeCallbacks(muteReminderTask);
                if (!mediaInfo.playing) { tearDown(); return; }
            }
            String title  = mediaInfo.title.isEmpty()
                ? getString(R.string.app_name) : mediaInfo.title;
            double duration = mediaInfo.duration;
            String album = mediaInfo.album;
            String artist = mediaInfo.artist;
            // Playing or paused media keeps its own artist and fills in a status only when the
            // artist is empty; idle media always shows the ready text.
            if (mediaInfo.playing) {
                if (artist.isEmpty()) artist = getString(R.string.voice_speaking);
            } else if (mediaInfo.paused) {
                if (artist.isEmpty()) artist = getString(R.string.voice_paused);
            } else {
                artist = getString(R.string.voice_ready);
            }

            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
            if (album.length() > 0) {
                meta.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            }
            // Duration is in seconds; for example, 12.5 becomes 12500 ms.
            if (duration > 0) {
                meta.putLong(MediaMetadata.METADATA_KEY_DURATION,
                    (long) (duration * 1000));
            }
            if (artwork != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
            }
            mediaSession.setMetadata(meta.build());

            // Playing offers play/pause and pause, paused offers play/pause and play, and stopped
            // offers neither; stop is always added below.
            long state = 0;
            if (mediaInfo.playing)       state = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE;
            else if (mediaInfo.paused)   state = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY;
            state |= PlaybackState.ACTION_STOP;
            Set<String> actions = mediaInfo.actions;
            // Seeking is offered only when the duration is known, because a seek bar needs a
            // length.
            if (actions.contains("seekto") && duration > 0) {
                state |= PlaybackState.ACTION_SEEK_TO;
            }
            if (actions.contains("seekforward"))  state |= PlaybackState.ACTION_FAST_FORWARD;
            if (actions.contains("seekbackward")) state |= PlaybackState.ACTION_REWIND;
            if (actions.contains("nexttrack"))    state |= PlaybackState.ACTION_SKIP_TO_NEXT;
            if (actions.contains("previoustrack")) state |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;

            int pbState = mediaInfo.playing ? PlaybackState.STATE_PLAYING
                : mediaInfo.paused ? PlaybackState.STATE_PAUSED
                : PlaybackState.STATE_STOPPED;

            // A negative position is reported as unknown, and 3.2 becomes 3200 ms; the speed is 0
            // unless playing, so the system does not move a paused position forward from the
            // elapsedRealtime timestamp.
            PlaybackState pb = new PlaybackState.Builder()
                .setActions(state)
                .setState(pbState,
                    mediaInfo.position >= 0
                        ? (long) (mediaInfo.position * 1000) : PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    mediaInfo.playing ? (float) mediaInfo.rate : 0f,
                    SystemClock.elapsedRealtime())
                .build();
            mediaSession.setPlaybackState(pb);

            // The key leaves out album, duration, position and actions, so changes to those update
            // only the session and do not repost the notification.
            String key = "media|" + title + "|" + artist
                + "|" + mediaInfo.playing + "|" + mediaInfo.paused;
            // Also reposts when the service is still in the foreground under another type, for
            // example media plus microphone left over from a call.
            if (!key.equals(lastNotificationKey) || foregroundType != ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) {
                Notification.Action pp = mediaInfo.playing
                    ? buildAction(android.R.drawable.ic_media_pause, "pause", R.string.voice_pause)
                    : buildAction(android.R.drawable.ic_media_play, "play", R.string.voice_play);
                Notification.Action stop = buildAction(
                    android.R.drawable.ic_menu_close_clear_cancel, "stop", R.string.voice_stop);
                // Compact indices 0 and 1 are the play/pause and stop actions, in the order they
                // are added.
                Notification n = buildNotification(title, artist, "voice")
                    .setShowWhen(false)
                    .addAction(pp).addAction(stop)
                    .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                    .build();
                showNotification(n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                lastNotificationKey = key;
            }

            // Held for at most 600000 ms (ten minutes) from this update.
            if (wakeLock != null) wakeLock.acquire(10 * 60 * 1000L);
            scheduleIdleStop();
            return;
        }

        // Set only on the first update of a call, so the chronometer keeps counting from the start
        // of the call.
        if (callStartTime == 0) callStartTime = System.currentTimeMillis();
        handler.removeCallbacks(stopWhenIdle);
        String title = getString(R.string.call_title);
        int phaseId;
        // Any phase not listed here is shown with the paused text.
        switch (callState.phase) {
            case "listening": phaseId = R.string.call_listening; break;
            case "thinking":  phaseId = R.string.call_thinking;  break;
            case "speaking":  phaseId = R.string.call_speaking;  break;
            case "paused":    phaseId = R.string.call_paused;    break;
            case "error":     phaseId = R.string.call_error;     break;
            default:          phaseId = R.string.call_paused;    break;
        }
        String subtitle;
        // The muted wording applies only while thinking or speaking; with micOff and the phase
        // "listening", the plain listening text is shown.
        if (callState.micOff && (callState.phase.equals("thinking")
                || callState.phase.equals("speaking"))) {
            subtitle = getString(R.string.call_doing_muted, getString(phaseId));
        } else {
            subtitle = getString(phaseId);
        }
        // All four actions stay enabled so headset play/pause keys still reach the session during
        // a call.
        long callActions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP;
        // With the call card available, the media card is blanked; otherwise the session itself
        // shows the call.
        if (notificationsAllowed()) {
            // The call card carries the state; the media card stays empty.
            mediaSession.setMetadata(null);
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(callActions)
                .setState(PlaybackState.STATE_NONE,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f,
                    SystemClock.elapsedRealtime())
                .build());
        } else {
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);
            if (artwork != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
            }
            mediaSession.setMetadata(meta.build());
            // A call that needs attention is reported as paused at speed 0; otherwise it is
            // reported as playing at speed 1.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(callActions)
                .setState(callState.isInactive()
                        ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    callState.isInactive() ? 0f : 1f,
                    SystemClock.elapsedRealtime())
                .build());
        }
        // Reactivated on every call update.
        mediaSession.setActive(true);
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        // The microphone type is added on API 30+ only with RECORD_AUDIO granted and either
        // relaxedTimers set or the flag already present; with relaxedTimers false and the service
        // in media-only mode, the type stays media only.
        if (Build.VERSION.SDK_INT >= 30 && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && ((foregroundType & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0
                    || relaxedTimers)) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // Including notificationsAllowed means that toggling notifications switches the card style
        // on the next update.
        String key = "call|" + callState.phase + "|" + callState.micOff
            + "|" + notificationsAllowed();
        if (!key.equals(lastNotificationKey) || foregroundType != type) {
            // A call that needs attention offers unmute, which sends "call-talk"; otherwise it
            // offers mute, which sends "call-pause".
            Notification.Action talk = callState.isInactive()
                ? buildAction(R.drawable.ic_call_mic, "call-talk", R.string.call_unmute)
                : buildAction(R.drawable.ic_call_mic_off, "call-pause", R.string.call_mute);
            Notification n;
            if (notificationsAllowed()) {
                // Stands for the caller that CallStyle.forOngoingCall requires.
                Person me = new Person.Builder()
                    .setName(getString(R.string.app_name))
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                    .setImportant(true)
                    .build();
                Notification.Builder call = buildNotification(title, subtitle, "call")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setShowWhen(true)
                    .setWhen(callStartTime)
                    .setUsesChronometer(true);
                // The request code, intent and flags match what buildAction("call-end") produces,
                // so the hang-up button and that action resolve to the same PendingIntent.
                call.setStyle(Notification.CallStyle.forOngoingCall(me,
                    PendingIntent.getService(this, "call-end".hashCode(),
                        new Intent(this, VoiceService.class).setAction("call-end"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
                call.addAction(talk);
                // On API 36+, the status-bar chip text is set and promotion of the ongoing call is
                // requested.
                if (Build.VERSION.SDK_INT >= 36) {
                    // The chip shows the call's state in the status bar.
                    String chip;
                    // micOff or a paused phase is checked first, so a muted call always shows the
                    // muted chip; unknown phases fall to the paused chip.
                    if (callState.micOff || callState.phase.equals("paused")) {
                        chip = getString(R.string.chip_muted);
                    } else if (callState.phase.equals("listening")) {
                        chip = getString(R.string.chip_listening);
                    } else if (callState.phase.equals("thinking")) {
                        chip = getString(R.string.chip_thinking);
                    } else if (callState.phase.equals("speaking")) {
                        chip = getString(R.string.chip_speaking);
                    } else chip = getString(R.string.chip_paused);
                    CriticalTextHelper.setCriticalText(call, chip);
                    call.getExtras().putBoolean(
                        "android.requestPromotedOngoing", true);
                }
                n = call.build();
            } else {
                // This fallback card shows its own hang-up action, so compact indices 0 and 1 are
                // talk and hang-up.
                Notification.Action hangup = buildAction(
                    android.R.drawable.ic_menu_close_clear_cancel, "call-end", R.string.call_end);
                n = buildNotification(title, subtitle, "call")
                    .setShowWhen(true)
                    .setWhen(callStartTime)
                    .setUsesChronometer(true)
                    .addAction(talk)
                    .addAction(hangup)
                    .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                    .build();
            }
            showNotification(n, type);
            lastNotificationKey = key;
        }

        if (wakeLock != null) wakeLock.acquire(10 * 60 * 1000L);
        // The refresh task is removed before it is reposted, so at most one is ever pending.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 5 * 60 * 1000L);
        handler.removeCallbacks(muteReminderTask);
        // The reminder is re-armed on every update and dropped once attention is no longer needed.
        if (callState.isInactive() && !relaxedTimers) {
            handler.postDelayed(muteReminderTask, 10 * 60 * 1000L);
        }
    }

    /**
     * Replaces the card through notify when the foreground type is unchanged; otherwise it calls
     * startForeground with the new type, and if that is refused it retries as media only. If both
     * attempts fail, foregroundType keeps its old value, so the next update tries again.
     */
    public void showNotification(Notification n, int type) {
        // tearDown resets foregroundType to 0, so the first post after a start always goes through
        // startForeground.
        if (foregroundType == type) {
            try {
                getSystemService(NotificationManager.class)
                    .notify(1, n);
            } catch (Exception e) {
                // Only the exception's class name is logged.
                Log.w("AlbeniaVoice", "notification refused: "
                    + e.getClass().getSimpleName());
            }
            return;
        }
        try {
            startForeground(1, n, type);
            foregroundType = type;
        } catch (Exception e) {
            Log.w("AlbeniaVoice", "foreground " + type + " refused: "
                + e.getClass().getSimpleName());
            // The retry is skipped when plain media was the type that was refused, since a retry
            // would repeat the same call.
            if (type != ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) {
                try {
                    startForeground(1, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                } catch (Exception e2) {
                    Log.w("AlbeniaVoice", "foreground media refused: "
                        + e2.getClass().getSimpleName());
                }
            }
        }
    }

    /** Stops the service after a while when neither a call nor playback is
     *  active. */
    public void scheduleIdleStop() {
        // Cleared first so that only one idle stop is ever pending.
        handler.removeCallbacks(stopWhenIdle);
        if (callState == null && !mediaInfo.playing) {
            // The idle stop runs after 30000 ms when relaxed and after 180000 ms otherwise.
            handler.postDelayed(stopWhenIdle, relaxedTimers
                ? 30 * 1000L : 3 * 60 * 1000L);
        }
    }

    // ── Helpers ──
    /** Forwards a call control action. */
    public static void sendCallAction(String action) {
        // onStartCommand maps call-end, call-talk and call-pause to "end", "talk" and "mute"
        // before calling here.
        Bridge.sendEvent("callAction", action);
    }

    public void setTileListening(boolean listening) {
        if (listening == tileListening) return;
        tileListening = listening;
        try {
            // Asks the system to bind CallTile so that the tile can refresh its state.
            TileService.requestListeningState(this,
                new ComponentName(this, CallTile.class));
        } catch (Exception e) {
            Log.w("AlbeniaVoice", "tile: " + e.getClass().getSimpleName());
        }
    }

    /**
     * instance is cleared first so late calls on this object return early; the session is only
     * deactivated here, and onDestroy releases it later.
     */
    public void tearDown() {
        setTileListening(false);
        if (instance == this) instance = null;
        handler.removeCallbacks(stopWhenIdle);
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(muteReminderTask);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        mediaSession.setActive(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Resetting to 0 means the next post must go through startForeground again.
        foregroundType = 0;
        stopSelf();
    }

    public Notification.Builder buildNotification(String title, String text,
                                                    String channel) {
        // The content intent uses request code 0 and the same intent as the session activity, so
        // both resolve to one PendingIntent.
        Notification.Builder b = new Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_albenia)
            // Re-posting the same card is an update, not a new alert.
            .setOnlyAlertOnce(true)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT);
        if (Build.VERSION.SDK_INT >= 31) {
            LocationApiCompat.setForegroundBehavior(b);
        }
        // Reuses the rendered launcher icon when artwork is present.
        if (artwork != null) b.setLargeIcon(artwork);
        return b;
    }

    /**
     * Using kind.hashCode() as the request code gives each action kind its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes its extras; the intent returns to onStartCommand with kind as
     * its action.
     */
    public Notification.Action buildAction(int icon, String kind, int labelRes) {
        return new Notification.Action.Builder(
            Icon.createWithResource(this, icon),
            getString(labelRes),
            PendingIntent.getService(this, kind.hashCode(),
                new Intent(this, VoiceService.class).setAction(kind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }
}
