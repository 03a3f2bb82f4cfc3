/*
 * Stand-in for the system's media session service, which Robolectric lacks (its sessions drop the
 * state they are given): keeps the last playback state and metadata a MediaSession was given, as
 * the lock screen and media controls would read them.
 */
package stubs;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

@Implements(MediaSession.class)
public class ShadowRecordingMediaSession extends ShadowMediaSession {
    public PlaybackState playbackState;
    public MediaMetadata metadata;

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }
}
