/*
 * Groups a MediaSource with values for the current media: duration, title, tracks, speed and
 * muted. The fields are final, but the tracks array is stored as passed.
 */
package app.video;

import app.player2.MediaTrack2;

public final class PlaybackInfo {
    public final MediaSource options;
    public final long duration;
    public final String title;

    public final MediaTrack2[] tracks;

    public final float speed;
    public final boolean muted;

    public PlaybackInfo(MediaSource options, long duration, String title, MediaTrack2[] tracks, float speed, boolean muted) {
        this.options = options;
        this.duration = duration;
        this.title = title;
        this.tracks = tracks;
        this.speed = speed;
        this.muted = muted;
    }
}
