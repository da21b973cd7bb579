/*
 * Flattens player values into HashMaps of boxed fields that Dart's standard message codec can
 * carry. It handles errors, the loaded media and track lists, keying each map by the field's name.
 */
package calvarix.flutter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.player2.MediaItem;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;

/**
 * Turns the player's values into the maps and lists Dart's standard codec carries.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    static Map<String, Object> errorToMap(PlaybackError error) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", error.code);
        map.put("message", error.message);
        // -1 when no HTTP response lay behind the error.
        map.put("httpStatus", error.httpStatus);
        return map;
    }

    /** The media the player loaded, as the reply to Dart's load call. */
    static Object toResultValue(Object value) {
        // Any value that is not a MediaItem, null included, yields a null reply.
        if (!(value instanceof MediaItem)) {
            return null;
        }
        MediaItem item = (MediaItem) value;
        Map<String, Object> map = new HashMap<>();
        map.put("type", item.type);
        map.put("mediaId", item.mediaId);
        map.put("title", item.title);
        map.put("description", item.description);
        map.put("duration", item.duration);
        return map;
    }

    static List<Map<String, Object>> tracksToList(MediaTrack2[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Keeps the array's order and gives an empty list for an empty array. Codec, mime type,
        // channel count and the group and track indexes are dropped, so Dart cannot tell apart
        // tracks that differ only in those fields.
        for (MediaTrack2 track : tracks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            map.put("type", track.type);
            map.put("width", track.width);
            map.put("height", track.height);
            map.put("bitrate", track.bitrate);
            map.put("language", track.language);
            map.put("label", track.label);
            list.add(map);
        }
        return list;
    }
}
