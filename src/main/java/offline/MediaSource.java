/*
 * Immutable bundle of a media URI, an associated MediaItem and its track array, stored by
 * reference without copying.
 */
package offline;

import app.player2.MediaItem;
import app.player2.MediaTrack2;

public class MediaSource {

    public final String uri;
    public final MediaItem drm;

    public final MediaTrack2[] tracks;

    public MediaSource(String uri, MediaItem drm, MediaTrack2[] tracks) {
        this.uri = uri;
        this.drm = drm;
        this.tracks = tracks;
    }
}
