package calvarix.flutter;

import java.util.HashMap;
import java.util.Map;

import app.video.MediaSource;

/**
 * A media source as the embed info map Dart gave it (see {@link MediaSourceParser}).
 */
final class MediaSourceMapper {

    private MediaSourceMapper() {
    }

    /**
     * Uses the keys MediaSourceParser reads: otp, playbackInfo and customPlayerId. A null clientId
     * is stored as a null value.
     */
    static Map<String, Object> toMap(MediaSource source) {
        Map<String, Object> map = new HashMap<>();
        map.put("otp", source.token);
        map.put("playbackInfo", source.videoId);
        map.put("customPlayerId", source.clientId);
        return map;
    }
}
