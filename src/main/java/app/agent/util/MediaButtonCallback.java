/*
 * Routes media-session controls into the voice call while VoiceService.callState is set, and
 * records analytics events otherwise. During a call, pause mutes, play talks, stop ends the call
 * and the listed media keys toggle the mic. Seek, skip and rewind controls are only ever logged.
 */
package app.agent.util;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.view.KeyEvent;

import com.albenia.agent.VoiceService;

import bridge.Bridge;

import kotlin.jvm.internal.Intrinsics;

public final class MediaButtonCallback extends MediaSession.Callback {
    @Override // android.media.session.MediaSession.Callback
    public final void onFastForward() {
        Bridge.sendEvent("media", "seekforward");
    }

    @Override // android.media.session.MediaSession.Callback
    public final boolean onMediaButtonEvent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (VoiceService.callState != null) {
            Object extra;
            // API 34 and up read the key event through the typed getParcelableExtra; older releases use the untyped
            // getParcelableExtra and drop any extra that is not a KeyEvent.
            if (Build.VERSION.SDK_INT >= 34) {
                extra = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
            } else {
                extra = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (!KeyEvent.class.isInstance(extra)) {
                    extra = null;
                }
            }
            KeyEvent keyEvent = (KeyEvent) extra;
            // Returning true for every event of a listed key, including key-up and repeats, keeps
            // the default handling from also dispatching it to onPlay or onPause; other keys, or
            // any key outside a call, fall through to super.
            if (keyEvent != null && VoiceService.mediaKeyCodes.contains(keyEvent.getKeyCode())) {
                // Only the first key-down toggles the microphone
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                    VoiceService.sendCallAction("mic");
                }
                return true;
            }
        }
        return super.onMediaButtonEvent(intent);
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPause() {
        // Pause and play map to two separate actions, mute and talk, rather than to one toggle.
        if (VoiceService.callState != null) {
            VoiceService.sendCallAction("mute");
        } else {
            Bridge.sendEvent("media", "pause");
        }
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPlay() {
        if (VoiceService.callState != null) {
            VoiceService.sendCallAction("talk");
        } else {
            Bridge.sendEvent("media", "play");
        }
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onRewind() {
        Bridge.sendEvent("media", "seekbackward");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onSeekTo(long pos) {
        // The position is sent in seconds as a decimal string, e.g. 1500 ms becomes 1.5.
        Bridge.sendEvent("media", "seekto", String.valueOf(((double) pos) / 1000.0d));
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onSkipToNext() {
        Bridge.sendEvent("media", "nexttrack");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onSkipToPrevious() {
        Bridge.sendEvent("media", "previoustrack");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onStop() {
        if (VoiceService.callState != null) {
            VoiceService.sendCallAction("end");
        } else {
            Bridge.sendEvent("media", "stop");
        }
    }
}
