/*
 * Holds the track array built by TrackExtractor; EMPTY is a shared instance with no tracks.
 */
package app.database;

import app.player2.MediaTrack2;

public final class TrackList {
    public static final TrackList EMPTY = new TrackList(new MediaTrack2[0]);
    public final MediaTrack2[] tracks;

    TrackList(MediaTrack2[] tracks) {
        this.tracks = tracks;
    }
}
