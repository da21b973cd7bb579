/*
 * Static helpers that turn player happenings into calls on a SessionHandler; each method that
 * takes a handler does nothing when it is null. Most build a small JSONObject, serialize it to a
 * string and pass it to addEvent under a short event name. The two error reporters go through
 * addErrorEvent with a summary from errorToJson, and a few methods forward values straight to
 * handler setters. A JSONException raised while building a payload propagates to the caller unless
 * the method catches it itself.
 */
package app.loader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player2.MediaTrack2;

import androidx.media3.exoplayer.analytics.PlaybackStats;

import drm.session.SessionHandler;

import app.vdo.util.VdoUtils;

final class PlayerEventReporter {

    /**
     * Maps liveness and player state to a mode code: -1 for any non-live stream, then 3 when
     * playbackState is 4, 1 while playing, and 2 otherwise. The state check comes first, so state
     * 4 yields 3 even when isPlaying is true.
     */
    static int selectMode(boolean live, int playbackState, boolean isPlaying) {
        if (!live)
            return -1;

        if (playbackState == 4)
            return 3;

        if (isPlaying)
            return 1;

        return 2;
    }

    /**
     * Summary object for addErrorEvent: hasError is always true, and the numeric error code goes
     * under the key vdo.
     */
    private static JSONObject errorToJson(PlaybackError error) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("hasError", true);
        obj.put("message", error.message);
        obj.put("vdo", error.errorCode);
        return obj;
    }

    static void reportLoaded(SessionHandler handler) {

        reportEvent(handler, "loaded");
    }

    /**
     * Sends a vsize event with keys w, h and pr for the pixel ratio.
     */
    static void reportVideoSize(SessionHandler handler, int width, int height, float pixelRatio) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("w", width);
            data.put("h", height);
            data.put("pr", pixelRatio);

            handler.addEvent("vsize", data.toString());
        }
    }

    static void reportDuration(SessionHandler handler, long duration) {

        if (handler != null) {
            handler.setLicenseLoadDuration(duration);
        }
    }

    /**
     * Both durations travel together in one licenseDuration event.
     */
    static void reportLicenseDuration(SessionHandler handler, long licenseDuration, long playbackDuration) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("license", licenseDuration);
            data.put("playback", playbackDuration);

            handler.addEvent("licenseDuration", data.toString());
        }
    }

    static void reportAudioCodec(SessionHandler handler, String codec) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("cdc", codec);

            handler.addEvent("acdc", data.toString());
        }
    }

    static void reportDecoder(SessionHandler handler, String codec, String decoder, int track, String[] errors) {

        if (handler != null) {

            handler.setMediaInfo(codec, decoder, track, errors);
        }
    }

    /**
     * Requires error.httpInfo to be non-null, since its fields are read without a check and a null
     * would throw NullPointerException. The response body is passed through VdoUtils.truncate with
     * a limit of 1000 before sending, and the event goes out as loadError alongside the
     * errorToJson summary.
     */
    static void reportLoadError(SessionHandler handler, String errorClass, String networkType, PlaybackError error) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("name", error.httpInfo.name);
            data.put("errorCode", error.errorCode);
            data.put("errorClass", errorClass);
            data.put("network", networkType);
            data.put("statusCode", error.httpInfo.statusCode);
            data.put("url", error.httpInfo.url);
            data.put("response", VdoUtils.truncate(error.httpInfo.response, 1000));

            handler.addErrorEvent(errorToJson(error), "loadError", data.toString());
        }
    }

    /**
     * Any exception, including a NullPointerException from a null payload or a failure inside
     * addEvent, is swallowed and never reaches the caller.
     */
    static void reportMetaFailed(SessionHandler handler, JSONObject payload) {

        if (handler != null) {
            try {
                handler.addEvent("metaFailed", payload.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies PlaybackStats fields into one analytics event, so analyticsCollector must be
     * non-null. Bitrates and bandwidth are integer-divided by 1000; a mean video bitrate of
     * 2,500,000 is sent as 2500.
     */
    static void reportAnalytics(SessionHandler handler, PlaybackStats analyticsCollector) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("droppedFrames", analyticsCollector.totalDroppedFrames);
            data.put("pauseCount", analyticsCollector.totalPauseCount);
            data.put("seekCount", analyticsCollector.totalSeekCount);
            data.put("playAndWaitTime", analyticsCollector.getTotalPlayAndWaitTimeMs());
            data.put("droppedFramesRate", analyticsCollector.getDroppedFramesRate());
            data.put("audioUnderruns", analyticsCollector.totalAudioUnderruns);
            data.put("elapsedTime", analyticsCollector.getTotalElapsedTimeMs());
            data.put("videoBitrate", analyticsCollector.getMeanVideoFormatBitrate() / 1000);
            data.put("audioBitrate", analyticsCollector.getMeanAudioFormatBitrate() / 1000);
            data.put("bandwidth", analyticsCollector.getMeanBandwidth() / 1000);
            data.put("pauseCount", analyticsCollector.getMeanPauseCount());
            data.put("pausedTime", analyticsCollector.getTotalPausedTimeMs());
            data.put("maxRebufferTime", analyticsCollector.maxRebufferTimeMs);

            handler.addEvent("analytics", data.toString());
        }
    }

    /**
     * Maps the flag to bufferStart or bufferStop, with no payload.
     */
    static void reportBuffering(SessionHandler handler, boolean buffering) {

        if (handler != null) {

            reportEvent(handler, buffering ? "bufferStart" : "bufferStop");
        }
    }

    /**
     * One method covers both ends of a seek; starting picks seekStart over seekComplete.
     */
    static void reportSeek(SessionHandler handler, boolean starting, int target) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("target", target);

            handler.addEvent(starting ? "seekStart" : "seekComplete", data.toString());
        }
    }

    /**
     * Builds one JSON object per track in array order and sends the array as trackChange. tracks
     * must be non-null, and an empty array sends "[]".
     */
    static void reportTrackChange(SessionHandler handler, MediaTrack2[] tracks) throws JSONException {

        if (handler != null) {

            JSONArray array = new JSONArray();

            for (MediaTrack2 track : tracks) {
                JSONObject obj = new JSONObject();
                obj.put("type", track.type);
                obj.put("codec", track.codec);
                obj.put("height", track.height);
                obj.put("width", track.width);
                obj.put("mimeType", track.mimeType);
                obj.put("bitrate", track.bitrate);
                array.put(obj);
            }

            handler.addEvent("trackChange", array.toString());
        }
    }

    static void reportPlaybackPosition(SessionHandler sessionHandler, long seconds) {

        if (sessionHandler != null) {
            sessionHandler.setMetaLoadDuration(seconds);
        }
    }

    /**
     * Bare event with null data; reportLoaded and reportBuffering both go through here.
     */
    static void reportEvent(SessionHandler handler, String eventName) {

        if (handler != null) {
            handler.addEvent(eventName, null);
        }
    }

    /**
     * Same payload, and the same requirement on error.httpInfo, as reportLoadError; only the event
     * name differs, here error.
     */
    static void reportError(SessionHandler handler, String errorClass, String networkType, PlaybackError error) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("name", error.httpInfo.name);
            data.put("errorCode", error.errorCode);
            data.put("errorClass", errorClass);
            data.put("network", networkType);
            data.put("statusCode", error.httpInfo.statusCode);
            data.put("url", error.httpInfo.url);
            data.put("response", VdoUtils.truncate(error.httpInfo.response, 1000));

            handler.addErrorEvent(errorToJson(error), "error", data.toString());
        }
    }

    static void reportMetadata(SessionHandler handler, JSONObject metadata) {

        if (handler != null) {
            handler.setWidevineInfo(metadata);
        }
    }

    static void reportGotMeta(SessionHandler handler, String meta) {

        if (handler != null) {
            handler.addEvent("gotMeta", meta);
        }
    }

    static void reportRawEvent(SessionHandler handler, String raw) {

        if (handler != null) {
            handler.setTech(raw);
        }
    }

    /**
     * Example: {"userId":"u1","tags":["a","b"]} calls setUserTags("u1", ["a","b"]). A
     * JSONException anywhere, such as tags not being an array, skips setUserTags entirely, while
     * missing keys just yield null values.
     */
    static void reportTags(SessionHandler handler, String tagsJson) {

        if (handler != null) {

            // pass the parsed user id and tags on, then report the raw tags event
            try {
                JSONObject obj = new JSONObject(tagsJson);
                String userId = obj.has("userId") ? obj.getString("userId") : null;
                JSONArray arr = obj.has("tags") ? obj.getJSONArray("tags") : null;
                int len = (arr != null) ? arr.length() : 0;
                // An absent or empty tags array is passed on as null rather than as a zero-length
                // array.
                String[] tags = (len > 0) ? new String[len] : null;
                if (tags != null) {
                    for (int i = 0; i < len; i++) {
                        tags[i] = arr.getString(i);
                    }
                }
                handler.setUserTags(userId, tags);
            } catch (JSONException je) {
            }

            // Sent even when tagsJson is not valid JSON.
            handler.addEvent("tags", tagsJson);
        }
    }

    /**
     * Same shape as reportAudioCodec, but under the event name vcdc.
     */
    static void reportVideoCodec(SessionHandler handler, String codec) throws JSONException {

        if (handler != null) {

            JSONObject data = new JSONObject();
            data.put("cdc", codec);

            handler.addEvent("vcdc", data.toString());
        }
    }

    /**
     * Wraps the state under the key State in a DrmSession event; any exception is swallowed.
     */
    static void reportDrmSession(SessionHandler session, String State) {

        if (session != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("State", State);
                session.addEvent("DrmSession", data.toString());
            } catch (Exception ignored) {
            }
        }
    }
}
