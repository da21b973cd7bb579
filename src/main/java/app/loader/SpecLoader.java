/*
 * Turns a media source into a playback config for the listener, either by fetching meta from the
 * server or by reading a spec from offline storage. startLoad derives the content id, may create a
 * session, checks the offline license, then calls fetchMetaFromServer, which either starts
 * MetaFetcher or reads offline storage on a worker thread. A server response passes through
 * handleSnResponse, optionally through a Play Integrity token, into startMetaLoad, which picks the
 * stream type on a worker thread and posts back to the main looper for buildAndDeliverResult.
 * Errors reach the listener only through reportFailure, and the released flag set by release
 * silences later callbacks.
 */
package app.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import playback.meta.ErrorMessages;
import playback.meta.ControlsConfig;
import playback.meta.MetaFetcher;
import playback.meta.MetaParser;
import playback.meta.PlayerConfig;

import app.download.DownloadTracker;
import app.download.DownloadTrackerProvider;

import app.database.DbAdapter;

import app.loader.PlayerApi.PlaybackConfig;

import app.vdo.util.DeviceInfoCache;
import app.vdo.util.VdoUtils;

import drm.session.SessionFactory;
import drm.session.SessionHandler;

import offline.DownloadStatus;

import playintegrity.PlayIntegrityHandler;
import playintegrity.TokenResult;

import app.video.MediaSource;
import app.video.PlaybackInfo;

import prefs.UserPreferences;

import androidx.media3.exoplayer.offline.Download;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.player2.MediaTrack2;

/**
 * Resolves a {@link MediaSource} into a {@link PlaybackConfig}:
 * <ol>
 *   <li>fetch the playback meta from the server, or read it from offline storage</li>
 *   <li>parse the meta and choose DASH or HLSE</li>
 *   <li>attach offline key set parameters when needed</li>
 *   <li>hand the config to the {@link LoadListener}</li>
 * </ol>
 */
public final class SpecLoader implements MetaFetcher.Listener, PlayIntegrityHandler.TokenListener {
    /**
     * Callback invoked once the spec load pipeline finishes (success or failure).
     */
    interface LoadListener {
        /**
         * The stream spec is ready for playback.
         */
        void onSpecLoaded(Object token, PlaybackConfig playbackConfig, StreamType type, SessionHandler sessionHandler);

        /**
         * Loading or preparation failed.
         */
        void onError(Object token, app.player2.PlaybackError error);
    }

    /**
     * Used for broadcast registration, the download tracker, network type lookup and user
     * preferences.
     */
    private final Context context;
    private final MediaSource params;
    private final PlaybackInfo trackInfo;
    private final DbAdapter keyStore;
    /**
     * Built in fetchMetaFromServer and replaced by the URL reported in onSuccess; onMetaError puts
     * it into the HttpErrorInfo.
     */
    private String metaUrl;
    private final MetaFetcher metaFetcher;
    /**
     * Holds the meta response body from onSuccess, not a URL; the retry receiver and onToken reuse
     * it so a retry or token can proceed without refetching.
     */
    private String notificationUrl;
    /**
     * Null until startLoad sets it from getMetaPayload; loadCachedEntry and checkOfflineLicense
     * treat null as no download.
     */
    private String contentId;
    private final LoadListener listener;
    /**
     * Stays null when the source is privacy enhanced or session creation throws; reportMetaLoad
     * returns early on null, while the other reporter calls receive it as is.
     */
    private SessionHandler session;
    /**
     * Set by checkOfflineLicense and loadCachedEntry; when non-null, resolveSpec and
     * buildAndDeliverResult read spec and keys from this download rather than from the key store.
     */
    private Download cachedEntry = null;
    /**
     * True only when checkOfflineLicense finds the download's data flagged saved_offline.
     */
    private boolean offline = false;
    private boolean released = false;
    private Object callbackToken;
    /**
     * Set in startLoad when a muted or offline source has no valid license but still has a token
     * and video id; it sends the fetch to the server and makes prepareSpec and
     * buildAndDeliverResult treat the source as online.
     */
    private boolean fallbackToMeta = false;
    /**
     * Worker threads post their outcomes here so listener callbacks run on the main looper;
     * release clears whatever is still queued.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Restarts the pipeline when a local "vdo-action-retry-playback" broadcast arrives.
     */
    private final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (released) {
                return;
            }
            // A response already received is replayed without a new network request; otherwise the
            // fetch starts again.
            if (notificationUrl != null) {
                handleSnResponse(notificationUrl);
            } else {
                fetchMetaFromServer(contentId, params.clientId);
            }
        }
    };

    /**
     * Registers the retry receiver at once, so every instance needs release to unregister it.
     */
    public SpecLoader(Context context, MediaSource params, PlaybackInfo mediaStatus, DbAdapter keyStore,
                      LoadListener listener) {
        this.context = context;
        this.params = params;
        this.trackInfo = mediaStatus;
        this.keyStore = keyStore;
        this.listener = listener;
        metaFetcher = new MetaFetcher(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver,
                new IntentFilter("vdo-action-retry-playback"));
    }


    /**
     * Sends the meta and a decoder event for the session; the video id is chosen the same way
     * getMetaPayload chooses it. A missing tech list becomes empty, and duration is truncated to
     * whole seconds, for example 90500 ms gives 90, while zero or negative gives 0.
     */
    private static void reportMetaLoad(SessionHandler session, String meta, MediaSource params)
            throws UnsupportedEncodingException, JSONException {
        if (session == null) {
            return;
        }
        PlayerEventReporter.reportGotMeta(session, meta);
        String videoId = !params.muted ? VdoUtils.extractVideoId(params.videoId) : params.origin;
        MetaParser parser = new MetaParser(meta);
        String[] techs = new String[0];
        try {
            techs = parser.getTech();
        } catch (JSONException ignored) {
        }
        long durationMs = parser.getDurationMillis();
        int durationS = durationMs > 0 ? (int) (durationMs / 1000) : 0;
        PlayerEventReporter.reportDecoder(session, videoId, parser.getTitle(), durationS, techs);
    }

    /**
     * Looks up the download for contentId and overwrites cachedEntry with it; returns true only
     * when one exists, and false for a null id or a tracker IOException.
     */
    private boolean loadCachedEntry() {
        if (contentId == null) {
            return false;
        }
        DownloadTracker tracker = DownloadTrackerProvider.getTracker(context);
        try {
            cachedEntry = tracker.getDownload(contentId);
        } catch (IOException e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
            return false;
        }

        return cachedEntry != null;
    }

    /**
     * Runs on its own thread from startLoad and only reports device info to the session; any
     * exception is logged and the load carries on.
     */
    private void initDrmSession() {
        try {
            DeviceInfoCache cache = DeviceInfoCache.getInstance();
            PlayerEventReporter.reportMetadata(session, cache.getDeviceInfo());
        } catch (Exception e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
    }

    private void onOfflineLoadError(Exception error) {
        if (released) {
            return;
        }
        reportOfflineException(error);
    }

    /**
     * Wraps an exception as error 6102, with status -1 and no URL, using the exception's class
     * name and message.
     */
    private void failWithException(Exception error, String meta) {
        HttpErrorInfo info = new HttpErrorInfo(error.getClass().getSimpleName(), -1, null, error.getMessage());
        reportFailure(new PlaybackError(6102,
                ErrorMessages.getErrorMessage(6102), info), meta);
    }

    /**
     * Used when selectProtocol finds no playable tech; the error carries the name UnsupportedTech.
     */
    private void failUnsupported(String meta) {
        if (released) {
            return;
        }
        VdoUtils.logError("LoadSpecPreparer", "not supported");
        HttpErrorInfo info = new HttpErrorInfo("UnsupportedTech", -1, null, null);
        reportFailure(new PlaybackError(1220,
                ErrorMessages.getErrorMessage(1220), info), meta);
    }

    /**
     * Main-thread hop from resolveSpec; offline meta never has a Play Integrity token, hence the
     * null.
     */
    private void dispatchMetaLoad(String specJson, String annotationCode) {
        if (released) {
            return;
        }
        startMetaLoad(specJson, annotationCode, null);
    }

    /**
     * Reports the meta, then runs prepareSpec on a fresh thread for each call; quitSafely after
     * posting still lets the queued prepareSpec run before the thread ends.
     */
    private void startMetaLoad(String meta, String annotationCode, TokenResult result) {
        try {
            reportMetaLoad(session, meta, params);
        } catch (Exception e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }

        HandlerThread workerThread = new HandlerThread("bgThread");
        workerThread.start();
        Looper looper = workerThread.getLooper();
        Handler prep = new Handler(looper);
        prep.post(() -> prepareSpec(meta, annotationCode, result));
        workerThread.quitSafely();
    }

    /**
     * The download's request data is parsed as JSON; getString throws JSONException when
     * annotationCode is absent.
     */
    private String readAnnotationCode() throws JSONException {
        JSONObject keyInfo =
                cachedEntry != null ? new JSONObject(new String(cachedEntry.request.data, StandardCharsets.UTF_8)) : null;
        String annotationCode = keyInfo != null ? keyInfo.getString("annotationCode") : null;
        return annotationCode;
    }

    /**
     * Runs on the LoadSpecPreparer worker; meta here is params.origin, the key used for the key
     * store. A null spec, whether caused by an exception or by a missing entry, goes to
     * onOfflineLoadError with the error possibly null, which reportOfflineException turns into
     * 4102.
     */
    private void resolveSpec(String meta) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String spec = null;
        String annotation = null;
        Exception error = null;
        try {
            if (cachedEntry == null) {
                // no cached download: read from the key store
                spec = keyStore.getDashMeta(meta);
                annotation = keyStore.getAnnotationCode(meta);
            } else {
                // read from the cached download entry
                spec = readDssMeta();
                annotation = readAnnotationCode();
            }
            VdoUtils.logInfo("LoadSpecPreparer", "got : " + spec);
        } catch (Exception e) {
            error = e;
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }

        if (spec != null) {
            String finalSpec = spec;
            String finalAnnotation = annotation;
            mainHandler.post(() -> dispatchMetaLoad(finalSpec, finalAnnotation));
        } else {
            Exception finalError = error;
            mainHandler.post(() -> onOfflineLoadError(finalError));
        }
    }

    // read `dss.meta` from the `dlspec` of the offline entry
    private String readDssMeta() throws JSONException {
        String spec = null;
        JSONObject keyInfo = null;
        if (cachedEntry != null) {
            keyInfo = new JSONObject(new String(cachedEntry.request.data, StandardCharsets.UTF_8));
        }
        String dlSpec = keyInfo != null ? keyInfo.getString("dlspec") : null;
        if (dlSpec != null) {
            spec = new JSONObject(dlSpec).getString("dss.meta");
        }
        return spec;
    }

    /**
     * Moves the offline storage read off the calling thread; quitSafely lets the posted
     * resolveSpec finish before the thread ends.
     */
    private void loadSpecInBackground(String meta) {
        HandlerThread prepThread = new HandlerThread("LoadSpecPreparer");
        prepThread.start();
        Looper prepLooper = prepThread.getLooper();
        Handler prepHandler = new Handler(prepLooper);
        prepHandler.post(() -> resolveSpec(meta));
        prepThread.quitSafely();
    }

    /**
     * Requires cachedEntry to be non-null. Downloads saved offline get an empty JSON object, and
     * others get the key set id with an empty ext_manf.
     */
    private String buildOfflineKeyJson() throws JSONException {
        if (offline) {
            return new JSONObject().toString();
        }
        // Base64.DEFAULT wraps lines, so long key set ids carry newline
        // characters in ext_k.
        String keyId = Base64.encodeToString(cachedEntry.request.keySetId, Base64.DEFAULT);
        if (keyId == null) {
            throw new IllegalStateException("Invalid entry");
        }
        JSONObject keySet = new JSONObject();
        keySet.put("ext_manf", "");
        keySet.put("ext_kt", "ksid");
        keySet.put("ext_k", keyId);
        return keySet.toString();
    }

    /**
     * Returns (valid, expired): a null id, no download or an exception give (false, false); a
     * saved offline download gives (true, false); any other download gives (true, isExpired). An
     * expired license is reported here with 6187, so the caller only has to stop. Exceptions are
     * logged and also written to the crash log.
     */
    private synchronized Pair<Boolean, Boolean> checkOfflineLicense(String contentId, Context c) {
        if (contentId == null) {
            return new Pair<>(false, false);
        }
        DownloadTracker tracker = DownloadTrackerProvider.getTracker(c);
        try {
            cachedEntry = tracker.getDownload(contentId);
            if (cachedEntry == null) {
                return new Pair<>(false, false);
            }
            offline = isSavedOffline(cachedEntry);
            if (!offline) {
                boolean isExpired = DownloadStatus.fromDownloadTask(cachedEntry).isExpired(c);
                if (isExpired) {
                    HttpErrorInfo info = new HttpErrorInfo("DRM KEYS EXPIRED", -1, null, null);
                    PlaybackError error = new PlaybackError(6187,
                            ErrorMessages.getErrorMessage(6187), info);
                    reportFailure(error, null);
                }
                return new Pair<>(true, isExpired);
            }
            return new Pair<>(true, false);
        } catch (Exception e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
            DbAdapter.getInstance(c).logCrash(e, null, true);
        }
        return new Pair<>(false, false);
    }

    /**
     * Keeps the meta techs that also appear in protocols and tries them in the order filterStrings
     * returns. DASH is chosen when there is no Widevine license server or secure DRM is available;
     * otherwise the loop moves on. Reaching hlse ends the search: HLSE unless the token is a JWT,
     * then null. For example ["dash","hlse"] with a license server, no secure DRM and a non-JWT
     * token gives HLSE.
     */
    private static StreamType selectProtocol(String meta, String[] protocols, String authToken) throws JSONException {
        MetaParser parser = new MetaParser(meta);
        String[] supported = VdoUtils.filterStrings(parser.getTech(), protocols);
        VdoUtils.logInfo("LoadSpecPreparer", Arrays.toString(supported));
        for (String tech : supported) {
            if ("dash".equals(tech)) {
                boolean hasLicenseServer = false;
                try {
                    hasLicenseServer = (parser.getWidevineLicenseServer() != null);
                } catch (JSONException ignored) {
                }
                if (!hasLicenseServer || VdoUtils.isSecureDrmSupported()) {
                    return StreamType.DASH;
                }
            } else if ("hlse".equals(tech)) {
                return !VdoUtils.isJwtToken(authToken) ? StreamType.HLSE : null;
            }
        }
        return null;
    }

    /**
     * Both the key set id and the offline path must be stored for videoId; a missing one throws
     * IllegalStateException, which buildAndDeliverResult turns into a 6102 failure.
     */
    private static String buildKeyJson(DbAdapter keyStore, String videoId) throws JSONException {
        String keySetId = keyStore.getKeyId(videoId);
        String licenseServer = keyStore.getOfflinePath(videoId);
        if (keySetId == null || licenseServer == null) {
            throw new IllegalStateException("Invalid entry");
        }
        JSONObject keySet = new JSONObject();
        keySet.put("ext_manf", licenseServer);
        keySet.put("ext_kt", "ksid");
        keySet.put("ext_k", keySetId);
        return keySet.toString();
    }

    /**
     * Muted sources are keyed by origin, others by the id extracted from videoId.
     */
    private static String getMetaPayload(MediaSource p) throws UnsupportedEncodingException, JSONException {
        return p.muted ? p.origin : VdoUtils.extractVideoId(p.videoId);
    }

    /**
     * Status ranges are checked before the exception type: 404 gives 5122, 503 gives 5123 even
     * with an IOException, status 0 with an IOException gives 5124, and anything else gives 5120.
     */
    private void onMetaError(int statusCode, String responseBody, Throwable error) {
        int errorCode;
        if (statusCode >= 400 && statusCode < 500) {
            errorCode = 5122;
        } else if (statusCode >= 500 && statusCode < 600) {
            errorCode = 5123;
        } else if (error instanceof IOException) {
            errorCode = 5124;
        } else {
            errorCode = 5120;
        }
        String errSimpleName = (error != null) ? error.getClass().getSimpleName() : "MetaFetchFailure";
        HttpErrorInfo info = new HttpErrorInfo(errSimpleName, statusCode, metaUrl, responseBody);
        PlaybackError playbackError = new PlaybackError(errorCode, ErrorMessages.getErrorMessage(errorCode), info);
        reportFailure(playbackError, null);
    }

    /**
     * Main-thread step posted by prepareSpec; a release in between drops the result.
     */
    private void onSpecReady(StreamType protocol, String meta, String annotationCode, TokenResult token) {
        if (released) {
            return;
        }
        buildAndDeliverResult(protocol, meta, annotationCode, token);
    }

    /**
     * Reporter failures are only logged, so the listener still gets onError. Reads
     * httpInfo.statusCode, so every error passed in must carry http info.
     */
    private void reportFailure(PlaybackError playbackError, String notificationUrl) {
        try {
            PlayerEventReporter.reportLoadError(session, "LoadSpecPreparer",
                    VdoUtils.getNetworkType(context), playbackError);
        } catch (Exception ex) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(ex));
        }
        app.player2.PlaybackError specPlaybackError = new app.player2.PlaybackError(playbackError.errorCode,
                playbackError.message, playbackError.httpInfo.statusCode);
        this.listener.onError(callbackToken, specPlaybackError);
    }

    /**
     * A null error means no offline meta was found (4102 with name NoOfflineMeta); a JSONException
     * gives 3101, and any other exception 5125.
     */
    private void reportOfflineException(Exception e) {
        int errCode;
        if (e == null) {
            errCode = 4102;
        } else if (e instanceof JSONException) {
            errCode = 3101;
        } else {
            errCode = 5125;
        }
        String errSimpleName = (e != null) ? e.getClass().getSimpleName() : "NoOfflineMeta";
        String message = (e != null) ? e.getMessage() : null;

        HttpErrorInfo info = new HttpErrorInfo(errSimpleName, -1, null, message);
        PlaybackError playbackError = new PlaybackError(errCode, ErrorMessages.getErrorMessage(errCode), info);
        reportFailure(playbackError, null);
    }

    /**
     * An exception without a message falls back to the standard 3102 text, so the error always has
     * a message.
     */
    private void failOnParse(Exception e, String meta) {
        if (released) {
            return;
        }
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = ErrorMessages.getErrorMessage(3102);
        }
        HttpErrorInfo info = new HttpErrorInfo(e.getClass().getSimpleName(), -1, null, message);
        PlaybackError error = new PlaybackError(3102, message, info);
        reportFailure(error, meta);
    }

    /**
     * A non-blank integrity cloud id sends the flow through Play Integrity, which calls back
     * onToken or onResult; a missing or blank id, or unparsable meta, goes straight to
     * startMetaLoad without a token.
     */
    private void handleSnResponse(String meta) {
        String cloudProjectId = null;
        try {
            MetaParser metaParser = new MetaParser(meta);
            cloudProjectId = metaParser.getIntegrityCloudId();
        } catch (JSONException e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        if (cloudProjectId != null && !cloudProjectId.trim().isEmpty()) {
            PlayIntegrityHandler handler = new PlayIntegrityHandler(context, params.token, cloudProjectId);
            handler.start(this);
        } else {
            startMetaLoad(meta, null, null);
        }
    }

    /**
     * Online sources, and offline ones that set fallbackToMeta, fetch meta/<id> with
     * /player/<playerId> appended when a player id is given, so id abc and player p1 give
     * meta/abc/player/p1 after the base. Everything else reads offline storage keyed by
     * params.origin.
     */
    private void fetchMetaFromServer(String contentId, String playerId) {
        final String URL_BASE = "https://dev.player.example/api/";
        // Parsed as (!params.muted && !this.offline) || fallbackToMeta: online sources fetch
        // from the server, and offline ones only after the offline license check asked for the
        // fallback.
        if (!params.muted && !this.offline || fallbackToMeta) {
            this.metaUrl = URL_BASE + "meta/" + contentId;
            if (playerId != null && !playerId.isEmpty()) {
                this.metaUrl += "/player/" + playerId;
            }
            metaFetcher.start(this.metaUrl, params, this);
        } else {
            loadSpecInBackground(params.origin);
        }
    }

    /**
     * Muted sources without fallback read their spec from offline storage, so DASH is assumed
     * without parsing the meta; others parse it in selectProtocol, and a null result means
     * unsupported.
     */
    private void prepareSpec(String meta, String annotationCode, TokenResult result) {
        // Runs on the worker thread: its failures, like its result, are posted to the main looper.
        StreamType protocol = null;
        if (params.muted && !fallbackToMeta) {
            protocol = StreamType.DASH;
        } else {
            try {
                protocol = selectProtocol(meta, params.captionLanguages, params.token);
            } catch (JSONException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
                mainHandler.post(() -> failOnParse(e, meta));
                return;
            }
        }
        if (protocol == null) {
            mainHandler.post(() -> failUnsupported(meta));
        } else {
            // Copied into an effectively final local so the lambda can capture it.
            StreamType p = protocol;
            mainHandler.post(() -> onSpecReady(p, meta, annotationCode, result));
        }
    }

    /**
     * Returns whether the download entry was saved for offline playback.
     */
    public boolean isSavedOffline(Download entry) {
        JSONObject dl = null;
        try {
            dl = new JSONObject(new String(entry.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        if (dl != null) {
            return dl.optBoolean("saved_offline", false);
        }
        return false;
    }

    /**
     * Builds the final playback config (offline keys, playback speed, tracks) and hands it to the listener.
     */
    void buildAndDeliverResult(StreamType protocol, String meta, String annotationCode, TokenResult token) {
        try {
            PlayerEventReporter.reportRawEvent(session, protocol.getLabel());
        } catch (Exception e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        int lastBitrate = 0;
        String lastTitle = null;
        boolean lastMuted = params.showControls;
        MediaTrack2[] lastTracks = null;
        float bestSpeed = 1;
        if (trackInfo != null) {
            lastBitrate = (int) trackInfo.duration;
            lastTracks = trackInfo.tracks;
            lastTitle = trackInfo.title;
            lastMuted = trackInfo.muted;
            bestSpeed = trackInfo.speed;
        } else {
            try {
                PlayerConfig playerConfig = new MetaParser(meta).buildPlayerConfig(params.extras).getPlayerConfig();
                ControlsConfig controlsConfig = Objects.requireNonNull(playerConfig).getControls();
                if (controlsConfig != null && Boolean.TRUE.equals(controlsConfig.getConserveSpeedAcrossSession())) {
                    float lastSpeed = UserPreferences.getInstance().getPreferredSpeed(context);
                    // Starts far above any real gap, so the first offered speed always becomes the
                    // initial choice.
                    double minDiff = 1023;
                    // pick the offered speed closest to the preferred one
                    for (Double speed : controlsConfig.getSpeeds()) {
                        double diff = speed - lastSpeed;
                        // The strict comparison keeps the earlier of two equally close speeds:
                        // offered [0.5, 1, 1.5, 2] with preferred 1.25 gives gaps 0.75, 0.25,
                        // 0.25, 0.75, and 1.0 wins.
                        if (Math.abs(diff) < minDiff) {
                            bestSpeed = speed.floatValue();
                            minDiff = Math.abs(diff);
                        }
                    }
                }
            } catch (JSONException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
            }
        }
        String keyJson = null;
        if (StreamType.DASH == protocol && params.muted && !fallbackToMeta) {
            try {
                // With no download entry the keys come from the key store keyed by origin;
                // otherwise from the download itself.
                keyJson = cachedEntry == null ? buildKeyJson(keyStore, params.origin) : buildOfflineKeyJson();
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
                failWithException(e, meta);
                return;
            }
        }
        // set when not saved offline, credentials are present and no download entry is cached
        boolean shouldRetry = !offline && params.token != null && params.videoId != null && !loadCachedEntry();
        PlaybackConfig config = new PlaybackConfig(params, meta, token, lastBitrate, lastTitle,
                lastTracks, null, annotationCode, keyJson,
                cachedEntry, offline, shouldRetry, bestSpeed, lastMuted);
        this.listener.onSpecLoaded(callbackToken, config, protocol, session);
    }

    /**
     * After this, startLoad throws and the released checks drop late callbacks; it also stops the
     * fetcher and clears pending posts on the shared mainHandler.
     */
    public void release() {
        this.released = true;
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(retryReceiver);
        metaFetcher.stop();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onFailure(Object userData, int statusCode, String responseBody, Throwable error, String url) {
        VdoUtils.logError("LoadSpecPreparer", "not received " + (error != null ? error.toString() : ""));
        if (released) {
            return;
        }
        onMetaError(statusCode, responseBody, error);
    }

    @Override
    public void onResult(PlaybackError result) {
        VdoUtils.logError("LoadSpecPreparer", "SN failure " + result.httpInfo.toString());
        if (released) {
            return;
        }
        reportFailure(result, notificationUrl);
    }

    @Override
    public void onSuccess(Object userData, int statusCode, String responseBody, long responseTimeMillis, String url) {
        VdoUtils.logInfo("LoadSpecPreparer", "received");
        notificationUrl = responseBody;
        metaUrl = url;
        PlayerEventReporter.reportPlaybackPosition(session, responseTimeMillis);
        if (released) {
            return;
        }
        handleSnResponse(responseBody);
    }

    @Override
    public void onToken(TokenResult result) {
        VdoUtils.logInfo("LoadSpecPreparer", "SNResponse: " + result.getToken().length());
        if (released) {
            return;
        }
        this.startMetaLoad(notificationUrl, null, result);
    }

    @Override
    public void onRetry(Object userData, int statusCode, String url, boolean isCronetUsed) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("metaUrl", url);
            payload.put("statusCode", statusCode);
            payload.put("isCronetEnabled", isCronetUsed);
            PlayerEventReporter.reportMetaFailed(session, payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Steps run in a fixed order: content id, optional session, offline license check, DRM info
     * thread, then fetch. An invalid payload ends the load with 4101 before any session or fetch.
     */
    public void startLoad(Context context, Object userData) {
        if (released) {
            throw new IllegalStateException();
        }
        callbackToken = userData;
        try {
            contentId = getMetaPayload(params);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
            HttpErrorInfo info = new HttpErrorInfo("InvalidPI", -1, null, e.getMessage());
            reportFailure(new PlaybackError(4101,
                    ErrorMessages.getErrorMessage(4101), info), null);
            return;
        }
        if (!params.privacyEnhanced) {
            try {
                boolean isPlayerRegistered = params.token != null && !params.token.trim().isEmpty();
                session = SessionFactory.create(context, contentId, params.videoId, params.token,
                        isPlayerRegistered, SessionFactory.getDeviceKey(context), params.clientId);
            } catch (SessionHandler.SessionInitException e) {
                VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
            }
        }

        // The offline flag is set only by checkOfflineLicense, so for a first load this branch
        // depends on params.muted.
        if (params.muted || offline) {
            Pair<Boolean, Boolean> callResult = checkOfflineLicense(contentId, context);
            boolean valid = callResult.first;
            boolean expired = callResult.second;
            // With no valid license, a source that has credentials falls back to the server meta;
            // one without them continues into the offline path.
            if (!valid && params.token != null && params.videoId != null) {
                fallbackToMeta = true;
            } else if (valid) {
                // the expired license has already been reported
                if (expired) {
                    return;
                }
            }
        }
        // Device info reporting runs on its own thread and is not awaited before the fetch starts.
        HandlerThread cdmInitThread = new HandlerThread("LoadSpecPreparer-cdm");
        cdmInitThread.start();
        Looper cdmLooper = cdmInitThread.getLooper();
        Handler cdmHandler = new Handler(cdmLooper);
        cdmHandler.post(this::initDrmSession);
        cdmInitThread.quitSafely();

        // A release during the steps above stops the fetch from starting.
        if (released) {
            return;
        }
        fetchMetaFromServer(contentId, params.clientId);
    }

}
