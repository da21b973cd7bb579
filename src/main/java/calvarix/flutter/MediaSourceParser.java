package calvarix.flutter;

import java.util.Map;

import app.video.MediaSource;

/**
 * Reads the media source Dart sends with a load: "otp" (the token), "playbackInfo" (base64 of
 * {"videoId":..}) and an optional "customPlayerId".
 */
final class MediaSourceParser {

    private final Map<String, Object> embedInfo;

    MediaSourceParser(Map<String, Object> embedInfo) {
        this.embedInfo = embedInfo;
    }

    MediaSource parse() {
        // Each value is cast to String, so a non-string value from Dart throws ClassCastException.
        // A missing key passes null to the builder.
        return new MediaSource.Builder()
                .setToken((String) embedInfo.get("otp"))
                .setVideoIdUnchecked((String) embedInfo.get("playbackInfo"))
                .setClientId((String) embedInfo.get("customPlayerId"))
                .build();
    }
}
