/*
 * Resolves a DASH playback source in stages across threads and reports one result or error to a
 * caller-supplied callback. start records the request on the calling thread and posts prepare to
 * the worker thread. prepare builds a MetaParser and hands fetchDashOption to a short-lived
 * background thread, which picks the manifest type. loadManifest then runs on the main thread and
 * starts a TrackExtractor that calls back onReady or onError. Every outcome is posted to the
 * handler captured in start and passed to the listener under this object's lock, which stop also
 * takes to clear the listener.
 */
package app.database;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.player2.Caption;
import app.player2.Chapter;
import app.player2.MediaItem;
import app.player2.PlaybackError;
import app.vdo.util.VdoUtils;
import offline.MediaSource;
import offline.MetaFetcher;
import playback.meta.ErrorMessages;
import playback.meta.MetaParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class DashOptFetcher implements TrackExtractor.Callback {

    /**
     * Written in start and stop and read in deliverResult and deliverError, always under this
     * object's lock, so once stop returns no later delivery reaches the old callback.
     */
    private MetaFetcher.MetaCallback listener = null;
    /**
     * Started in the constructor and quit in stop; it runs only prepare.
     */
    private final HandlerThread workerThread = new HandlerThread("OpF");
    private final Handler workerHandler;
    private String playbackInfo;
    private String token;
    /**
     * Used to build the MetaParser and passed again as the manifestUrl argument of the response.
     */
    private String manifestKey;
    private String languageCode;
    private Context appContext;
    private MetaParser manifestParser;
    /**
     * Bound to the looper of the thread that called start, so the callback runs on that thread and
     * not on the worker or main thread.
     */
    private Handler callbackHandler;

    public DashOptFetcher() {

        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns "dash" only when the tech list contains "dash", a Widevine license server is present
     * and secure DRM is supported; otherwise returns null, which loadManifest reports as error
     * 1222.
     */
    private String getDashType(MetaParser manifestParser) throws  JSONException {

        String[] techArray = manifestParser.getTech();
        VdoUtils.logInfo("DOptF", Arrays.toString(techArray));

        for (String tech : techArray) {
            if ("dash".equals(tech)) {

                boolean widevineLicense;
                try {
                    java.lang.Object licenseServer = manifestParser.getWidevineLicenseServer();
                    widevineLicense = licenseServer != null;
                } catch (JSONException e) {
                    widevineLicense = false;
                }
                if (widevineLicense && VdoUtils.isSecureDrmSupported()) {

                    return "dash";
                }
            }
        }
        return null;
    }

    /**
     * Builds a JSON object with the token under "jwt" or "otp", chosen by VdoUtils.isJwtToken,
     * plus playbackInfo, and Base64-encodes its UTF-8 bytes. For example, a non-JWT token "abc"
     * yields an object holding "otp":"abc" and the playbackInfo value.
     */
    private static String encodeToken(String playbackInfo, String token)
            throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = new JSONObject();
        String tokenType;
        if (token != null && VdoUtils.isJwtToken(token)) {
            tokenType = "jwt";
        } else if (token != null) {
            tokenType = "otp";
        } else {
            // A null token ends up here; onReady catches the exception and reports code 3106.
            throw new IllegalArgumentException();
        }
        jsonObject.put(tokenType, token);
        jsonObject.put("playbackInfo", playbackInfo);
        // URL_SAFE with NO_WRAP yields one line using '-' and '_', so the result can be placed in
        // a URL.
        return Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Runs on the worker thread; a JSONException from the MetaParser constructor reaches prepare,
     * and fetchDashOption is never posted.
     */
    private void initParser() throws JSONException {

        manifestParser = new MetaParser(manifestKey);
        HandlerThread thread = new HandlerThread("bgThread");
        thread.start();
        new Handler(thread.getLooper())
                .post(this::fetchDashOption);
        // quitSafely still runs the fetchDashOption message already queued, then lets the thread
        // end, so the thread lasts for this single task.
        thread.quitSafely();
    }

    /**
     * Runs on the main looper; on success it only starts the extractor, and the result arrives
     * later through onReady or onError.
     */
    private void loadManifest(String manifestType) {
        try {

            if (manifestType == null || !manifestType.equals("dash")) {
                    postError(new PlaybackError(
                            1222,
                            ErrorMessages.getErrorMessage(1222),
                            -1
                    ), null);
                return;
            }
            String manifestUrl = manifestParser.getDashManifest(manifestType);

            if (manifestUrl == null) {
                postError(new PlaybackError(
                        3107,
                        ErrorMessages.getErrorMessage(3107),
                        -1
                ), null);
                return;
            }
            //extract dashTracks from dash manifest
            new TrackExtractor().start(appContext, manifestUrl, this);
        } catch (Exception ex) {
            VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
            // JSON errors map to 3106 and any other exception to 5130.
            final int code = ex instanceof JSONException ? 3106 : 5130;
            postError(new PlaybackError(code, ErrorMessages.getErrorMessage(code), -1), ex);
        }
    }

    private void deliverError(PlaybackError error) {
        synchronized (this) {
            if (null != listener)
                listener.onError(error);
        }
    }

    /**
     * The error is posted, not delivered inline, so the listener always runs on the callback
     * handler's thread.
     */
    private void postError(PlaybackError error, Throwable ex) {
        callbackHandler.post(()->deliverError(error));
    }

    private void deliverResult(MediaSource result) {
        synchronized (this) {
            if (null != listener)
                listener.onSuccess(result);
        }
    }

    private void prepare() {
        try {
            initParser();
        } catch (JSONException | IllegalArgumentException ex) {
            VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
            // This condition is true for both caught types, so failures here always report 3106.
            final int code = ex instanceof JSONException
                    || ex instanceof IllegalArgumentException
                    || ex instanceof UnsupportedEncodingException ?
                    3106 : 5130;
            postError(new PlaybackError(
                    code,
                    ErrorMessages.getErrorMessage(code),
                    -1
            ), ex);
        }
    }

    private void postResult(MediaSource record) {
        callbackHandler.post(()->deliverResult(record));
    }

    /**
     * Runs on the background thread from initParser; the type is computed here and only the
     * extraction is moved to the main thread.
     */
    private void fetchDashOption() {

        try {

            //get manifest type
           String manifestType = getDashType(manifestParser);

            //load the manifest on the main thread to extract its tracks
            new Handler(Looper.getMainLooper()).post(() -> loadManifest(manifestType));
        } catch (Exception ex) {
            VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
            final int code = ex instanceof JSONException ? 3106 : 5130;
            postError(new PlaybackError(code, ErrorMessages.getErrorMessage(code), -1), ex);
        }
    }

    /**
     * Called by the TrackExtractor. The license URL is built first, so a null token fails with
     * 3106 before the track count is checked.
     */
    @Override
    public void onReady(String extra, TrackList trackList) {
        try {
            String posterUrl;
            String licenseUrl = VdoUtils.replaceAuthToken(manifestParser.getWidevineLicenseServer(),
                    encodeToken(playbackInfo, token));
            try {
                String[] posterUrls = manifestParser.getPosterUrls();
                // The first poster URL, or null when there are none or parsing fails.
                posterUrl = posterUrls.length > 0 ? posterUrls[0] : null;
            } catch (JSONException ex) {
                VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
                posterUrl = null;
            }

            // An extractor result with no tracks is reported as 3108, and no MediaSource is
            // posted.
            if (trackList.tracks.length == 0) {
                postError(new PlaybackError(
                        3108,
                        ErrorMessages.getErrorMessage(3108),
                        -1
                ), null);
                return;
            }

            final String videoId = VdoUtils.extractVideoId(playbackInfo);
            MediaItem drmInfo = new MediaItem(3, videoId,
                    manifestParser.getTitle(), manifestParser.getDescription(),
                    manifestParser.getDurationMillis());
            // JSON body with token, videoId and playbackInfo, carried in the response as
            // requestBody.
            String requestBody = new JSONObject()
                    .put("token", token)
                    .put("videoId", videoId)
                    .put("playbackInfo", playbackInfo).toString();
            ArrayList<Caption> captions = new ArrayList<>();
            manifestParser.parseCaptions(captions);
            ArrayList<Chapter> chapters = new ArrayList<>();
            chapters = manifestParser.parseChapters(chapters);
            postResult(new DashOptResponse(videoId, drmInfo, trackList.tracks,
                    manifestKey, extra, posterUrl, licenseUrl,
                    requestBody,
                    captions, chapters, languageCode
            ));
        } catch (JSONException | IOException | IllegalArgumentException ex) {
            VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
            // IOException other than UnsupportedEncodingException gives 5130; JSON and argument
            // errors give 3106.
            final int code = ex instanceof JSONException
                    || ex instanceof IllegalArgumentException
                    || ex instanceof UnsupportedEncodingException ?
                    3106 : 5130;
            postError(new PlaybackError(
                    code,
                    ErrorMessages.getErrorMessage(code),
                    -1
            ), ex);
        }
    }

    @Override
    public void onError(IOException ex) {
        VdoUtils.logError("DOptF", Log.getStackTraceString(ex));
        // Only an UnsupportedEncodingException maps to 3106; any other extraction I/O failure maps
        // to 5130.
        final int code = ex instanceof UnsupportedEncodingException ?
                3106 : 5130;
        postError(new PlaybackError(
                code ,
                ErrorMessages.getErrorMessage(code),
                -1
        ), ex);
    }

    /**
     * Must be called on a thread that has a Looper, because the callback handler is built from
     * Looper.myLooper(). All fields are set before prepare is posted, so the worker sees them.
     */
    public synchronized void start(Context context, String playbackInfo,
                                   String token, String manifestUrl,
                                   String captionPreference, MetaFetcher.MetaCallback metaCallback) {
        this.callbackHandler = new Handler(Looper.myLooper());
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.manifestKey = manifestUrl;
        this.appContext = context;
        this.languageCode = captionPreference;
        listener = metaCallback;

        //prepare on the worker thread
        workerHandler.post(this::prepare);
    }

    /**
     * Clears the listener first, so a result or error already posted is dropped. The worker thread
     * is quit, but stages already on the background or main thread still run.
     */
    public synchronized void stop() {
        listener = null;
        workerThread.quit();
    }
}
