package fetch;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.player2.MediaItem;
import app.vdo.util.VdoUtils;
import app.video.MediaSource;
import playback.meta.MetaParser;

/**
 * Helpers for a cast load: the meta request's token, the licence URL's auth token and the media
 * item the meta describes.
 */
public final class MetaUtils {

    private MetaUtils() {
    }

    /** The video id inside base64 {"videoId":..}, as the meta URL names it. */
    public static String encodeMetaToken(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // Passes playbackInfo straight to extractVideoId; nothing is encoded here.
        return VdoUtils.extractVideoId(playbackInfo);
    }

    /** URL-safe base64 of {"jwt" or "otp": token, "playbackInfo": ..}; a null token throws. */
    public static String buildAuthHeader(MediaSource source) throws UnsupportedEncodingException, JSONException {
        if (source.token == null) {
            // Thrown without a message, before any JSON is built.
            throw new IllegalArgumentException();
        }
        JSONObject auth = new JSONObject();
        // Exactly one of "jwt" or "otp" is set, chosen by the form of the token.
        auth.put(VdoUtils.isJwtToken(source.token) ? "jwt" : "otp", source.token);
        auth.put("playbackInfo", source.videoId);
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP leaves out line breaks, so the
        // result fits in a URL.
        return Base64.encodeToString(auth.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The licence URL with its trailing ":authToken" replaced by the auth header. */
    public static String buildLicenseUrl(String licenseUrl, String authHeader) {
        return VdoUtils.replaceAuthToken(licenseUrl, authHeader);
    }

    /** The streamed media (type 1) the meta describes: video id, title, description, duration. */
    public static MediaItem parseMeta(String meta, MediaSource source) throws UnsupportedEncodingException, JSONException {
        MetaParser parser = new MetaParser(meta);
        // The id goes through extractVideoId, the same call encodeMetaToken makes.
        return new MediaItem(1, VdoUtils.extractVideoId(source.videoId), parser.getTitle(),
                parser.getDescription(), parser.getDurationMillis());
    }
}
