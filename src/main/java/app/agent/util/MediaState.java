/*
 * Immutable snapshot of playback: flags, title, artist, album, a set of actions, and duration,
 * position and rate, with value equality, so two states built from equal data compare equal and
 * hash alike.
 */
package app.agent.util;

import java.util.Set;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MediaState {
    /**
     * The default is neither playing nor paused, with duration 0, position -1 and rate 1.
     */
    public static final MediaState defaultState = new MediaState(false, false, "", "", "", SetsKt.emptySet(), 0.0d, -1.0d, 1.0d);

    public final boolean playing, paused;
    public final String title, artist, album;
    public final Set actions;
    public final double duration, position, rate;

    public MediaState(boolean playing, boolean paused, String title, String artist, String album, Set actions, double duration, double position, double rate) {
        this.playing = playing;
        this.paused = paused;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.actions = actions;
        this.duration = duration;
        this.position = position;
        this.rate = rate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaState)) {
            return false;
        }
        MediaState mediaState = (MediaState) obj;
        if (this.playing != mediaState.playing || this.paused != mediaState.paused || !Intrinsics.areEqual(this.title, mediaState.title) || !Intrinsics.areEqual(this.artist, mediaState.artist)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.album, mediaState.album) || !Intrinsics.areEqual(this.actions, mediaState.actions)) {
            return false;
        }
        // The doubles go through Double.compare, so NaN equals NaN while 0.0 and -0.0 differ,
        // which agrees with Double.hashCode below.
        if (Double.compare(this.duration, mediaState.duration) != 0) {
            return false;
        }
        if (Double.compare(this.position, mediaState.position) != 0) {
            return false;
        }
        return Double.compare(this.rate, mediaState.rate) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31, playing first and rate last.
        // title, artist, album and actions are dereferenced, so a null in any of them makes
        // hashCode throw NullPointerException.
        int iHashCode = ((Boolean.hashCode(this.playing) * 31) + Boolean.hashCode(this.paused)) * 31;
        return Double.hashCode(this.rate) + ((Double.hashCode(this.position) + ((Double.hashCode(this.duration) + ((this.actions.hashCode() + ((this.album.hashCode() + ((this.artist.hashCode() + ((this.title.hashCode() + iHashCode) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "MediaState(playing=" + this.playing + ", paused=" + this.paused + ", title=" + this.title + ", artist=" + this.artist + ", album=" + this.album + ", actions=" + this.actions + ", duration=" + this.duration + ", position=" + this.position + ", rate=" + this.rate + ")";
    }
}
