/*
 * Carries one resolved DASH source from the fetcher to the callback. It adds manifest, poster,
 * license, request, caption, chapter and language data to the video id, media item and tracks held
 * by MediaSource. All fields are final and set once in the constructor.
 */
package app.database;

import app.player2.Caption;
import app.player2.Chapter;
import app.player2.MediaItem;
import app.player2.MediaTrack2;
import offline.MediaSource;

import java.util.List;

public final class DashOptResponse extends MediaSource {
    public final String manifestUrl;
    public final String requestInfo;
    public final String posterUrl;
    public final String signedToken;
    public final String requestBody;
    public final List<Caption> captions;
    public final List<Chapter> chapters;
    public final String language;
    /**
     * Always the empty string; no constructor argument sets it.
     */
    public final String extra = "";

    /**
     * Stores the caption and chapter list references as given, so later changes made through them
     * also show through this object.
     */
    public DashOptResponse(String videoId, MediaItem drmInfo, MediaTrack2[] tracks,
                     String manifestUrl, String requestInfo, String posterUrl, String signedToken,
                     String requestBody, List<Caption> captions, List<Chapter> chapters,
                     String language) {
        super(videoId, drmInfo, tracks);
        this.manifestUrl = manifestUrl;
        this.requestInfo = requestInfo;
        this.posterUrl = posterUrl;
        this.signedToken = signedToken;
        this.requestBody = requestBody;
        this.captions = captions;
        this.chapters = chapters;
        this.language = language;
    }
}
