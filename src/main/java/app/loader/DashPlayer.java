/*
 * Builds Widevine-protected DASH playback from a playback request and turns player failures into
 * numeric codes with messages. prepareSource parses the request metadata, fills manifestUrl,
 * licenseUrl, keyBytes, drmConfig, currentMedia and settings, and only then posts
 * MSG_WHAT_START_PLAYBACK. createMediaSource reads those fields, so it relies on prepareSource
 * having filled them for the same request. When source.muted is set and autoPlay is not, the
 * manifest is a local file path and, unless savedOffline is set, a stored key set id drives an
 * offline DRM session. Callbacks on infoListener run applyMetadata, which posts a resume position
 * into sessionLiveData and reports tags and duration, while toPlaybackError classifies
 * ExoPlaybackException by type and cause.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;

import playback.meta.ErrorMessages;
import playback.meta.MetaParser;

import download.DownloadHelper;

import app.database.DbAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import app.player2.Caption;
import app.player2.PlayerOption;

import offline.DownloadStatus;

import playintegrity.TokenProvider;

import app.vdo.util.VdoUtils;

import drm.session.SessionHandler;

/**
 * Player implementation for DASH content.
 *
 * <p>Handles both streamed and downloaded playback. Downloaded playback
 * uses a stored offline license instead of requesting one from the
 * license server.
 */
public final class DashPlayer extends VdoExoPlayer {

    /**
     * Used as the log tag and as the user agent for the license-duration query in
     * loadLicenseTimes.
     */
    private static final String TAG = "VdoDash";

    /**
     * One static manager shared by every instance; ACCEPT_ORIGINAL_SERVER keeps only cookies whose
     * domain matches the host that set them, and installCookieHandler makes it the process default
     * only when none is set.
     */
    private static final CookieManager cookieManager;
    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /** Manifest URL, or the manifest file path for downloaded playback. */
    private String manifestUrl;
    /** License server URL. */
    private String licenseUrl;
    /** Download request of the downloaded media. */
    private DownloadRequest drmConfig;
    /** Offline license key set id for downloaded playback. */
    private byte[] keyBytes;

    /**
     * Bound once to applyMetadata in the constructor and handed to WrappedLicenseSource by the
     * online session manager only.
     */
    private final WrappedLicenseSource.ResponseTimeListener infoListener;

    public DashPlayer(Context context, SurfaceView surfaceView, SessionHandler sessionHandler) {
        super(context, surfaceView, sessionHandler);
        this.infoListener = this::applyMetadata;
    }

    // -----------------------------------------------------------------------
    // Crypto error code mapping -> 619x
    // -----------------------------------------------------------------------

    private static int mapCryptoErrorCode(MediaCodec.CryptoException e) {
        // Each listed CryptoException error code gets its own value from 6190 to 6194; any other
        // code, including ones added to the platform later, falls to 6196.
        switch (e.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    // -----------------------------------------------------------------------
    // Data-source error mapping -> 51xx
    // -----------------------------------------------------------------------

    private int mapDataSourceError(Exception e) {
        // Walks the whole cause chain, so a FileNotFoundException nested at any depth gives 5161;
        // for example a FileDataSourceException wrapping an IOException wrapping
        // FileNotFoundException yields 5161, while one with no such cause yields 5160.
        if (e instanceof FileDataSource.FileDataSourceException) {
            Throwable cause = e;
            while (cause != null) {
                if (cause instanceof FileNotFoundException) {
                    return 5161;
                }
                cause = cause.getCause();
            }
            return 5160;
        }
        // Comparing the constant against the message also covers a null message, which simply
        // falls through to 5160.
        if ("PlaceholderDataSource cannot be opened".equals(e.getMessage())) {
            return 5161;
        }
        return 5160;
    }

    /**
     * Checks the direct cause with instanceof in a fixed order and the first match wins, so
     * reordering can change results; a DrmSessionException with no cause gives 1250.
     */
    private static Pair<Integer, String> mapLoadError(DrmSession.DrmSessionException error) {
        Throwable cause = error.getCause();
        if (cause == null) {
            return createErrorPair(1250);
        }
        if (cause instanceof NotProvisionedException) {
            return createErrorPair(1253);
        }
        if (cause instanceof ResourceBusyException) {
            return createErrorPair(6161);
        }
        if (cause instanceof MediaDrmCallbackException) {
            // License server communication failure
            Throwable inner = cause.getCause();
            if (inner instanceof KeysExpiredException) {
                return createErrorPair(6187);
            }
            // The request type picks between two code families: with a KEY request an HTTP 403
            // gives 2005 and a 503 gives 5152, while any other request type gives 6178 and 6179; a
            // status outside 400 to 599, such as 302, gives 5153 or 6197.
            if (inner instanceof WrappedLicenseSource.LicenseException) {
                boolean isKeyRequest =
                        ((WrappedLicenseSource.LicenseException) inner).errorType
                                == WrappedLicenseSource.ErrorType.KEY;
                Throwable root = inner.getCause();
                if (root instanceof HttpDataSource.InvalidResponseCodeException) {
                    int httpStatus = ((HttpDataSource.InvalidResponseCodeException) root).responseCode;
                    if (httpStatus >= 400 && httpStatus < 500) {
                        return isKeyRequest
                                ? createErrorPair(2005)
                                : createErrorPair(6178);
                    }
                    if (httpStatus >= 500 && httpStatus < 600) {
                        return isKeyRequest
                                ? createErrorPair(5152)
                                : createErrorPair(6179);
                    }
                    return createErrorPair(isKeyRequest ? 5153 : 6197);
                } else if (root instanceof SSLHandshakeException) {
                    return createErrorPair(5154);
                } else if (root instanceof IOException) {
                    return createErrorPair(isKeyRequest ? 5151 : 6198);
                } else {
                    // With no recognised root cause, a positive code carried by the exception is
                    // returned with its own message; otherwise its stored responseCode is
                    // classified like an HTTP status, and anything outside 400 to 599 gives 5150
                    // or 6177.
                    WrappedLicenseSource.LicenseException lex =
                            (WrappedLicenseSource.LicenseException) inner;
                    if (lex.code > 0) {
                        return Pair.create(lex.code, lex.message);
                    }
                    // Classify by HTTP status code
                    int httpStatus = lex.responseCode;
                    if (httpStatus >= 400 && httpStatus < 500) {
                        return isKeyRequest
                                ? createErrorPair(2005)
                                : createErrorPair(6178);
                    } else if (httpStatus >= 500 && httpStatus < 600) {
                        return isKeyRequest
                                ? createErrorPair(5152)
                                : createErrorPair(6179);
                    }
                    return createErrorPair(isKeyRequest ? 5150 : 6177);
                }
            }
            // A callback failure whose inner cause is neither KeysExpiredException nor
            // LicenseException ends here.
            return createErrorPair(1250);
        }
        if (cause instanceof MediaCryptoException) {
            return createErrorPair(6163);
        }
        if (cause instanceof DeniedByServerException) {
            return createErrorPair(6164);
        }
        // MediaDrmStateException extends IllegalStateException, so this branch has to come before
        // the IllegalStateException check. Message substrings are tried in order, and a null or
        // unmatched message gives 6156.
        if (cause instanceof MediaDrm.MediaDrmStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Failed to get provision request")) {
                return createErrorPair(6176);
            } else if (message != null && message.contains("Failed to handle provision response")) {
                return createErrorPair(6181);
            } else if (message != null && message.contains("Failed to get key request")) {
                return createErrorPair(6166);
            } else if (message != null && message.contains("Failed to handle key response")) {
                return createErrorPair(6172);
            } else if (message != null && message.contains("Failed to restore keys")) {
                return createErrorPair(6186);
            }
            return createErrorPair(6156);
        }
        if (cause instanceof MediaDrmResetException) {
            return createErrorPair(6157);
        }
        // The missing-uuid message maps to the generic 1250 instead of 6155.
        if (cause instanceof IllegalStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Media does not support uuid")) {
                return createErrorPair(1250);
            }
            return createErrorPair(6155);
        }
        return createErrorPair(1250);
    }

    /**
     * buildDrmSessionManager passes its sessionId as userAgent, so that string becomes the HTTP
     * user agent of license requests.
     */
    private DrmSessionManager createOnlineDrmSessionManager(String userAgent, String licenseUrl) {
        UUID drmUuid = C.WIDEVINE_UUID;
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);
        // Passing true makes HttpMediaDrmCallback use licenseUrl even when the manifest carries
        // its own license URL.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, true, dataSourceFactory);
        // Null when no href has been saved to preferences.
        String href = readSavedHref();
        String uri = playbackRequest.meta;
        // The L3 provider is chosen only when meta is non-null and VdoUtils.isEnforceAL3 returns
        // true; a null meta keeps the default provider.
        int secureDecode = uri != null && VdoUtils.isEnforceAL3(uri) ? 1 : 0;
        // The online source receives the integrity token, href and infoListener, whose callbacks
        // run applyMetadata.
        WrappedLicenseSource drmSource = new WrappedLicenseSource(
                context, false, true,
                playbackRequest.source, playbackRequest.integrityToken,
                licenseUrl, drmCallback, infoListener, href);

        // With secureDecode 0 the default provider FrameworkMediaDrm.DEFAULT_PROVIDER is used
        // unchanged. Otherwise each request builds a fresh instance through createSecureDrmSession.
        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUuid, secureDecode == 0
                        ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createSecureDrmSession(drmUuid, uuid))
                .setLoadErrorHandlingPolicy(new WrappedLicenseSource.LoadErrorPolicy())
                .build(drmSource);
    }

    // -----------------------------------------------------------------------
    // Offline DRM source builder
    // -----------------------------------------------------------------------

    private static DrmSessionManager resolveSource(DrmSessionManager proxy, MediaItem t) {
        // Returns the same manager for every MediaItem; the item is ignored.
        return proxy;
    }

    /**
     * Unlike the online path, the source gets no integrity token, and the user agent is fixed to
     * VdoDash.
     */
    private DrmSessionManager createOfflineDrmSessionManager(byte[] keyBytes, String licenseUrl) {
        UUID drmUuid = C.WIDEVINE_UUID;
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VdoDash");
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, true, dataSourceFactory);
        WrappedLicenseSource drmSource = new WrappedLicenseSource(
                context, true, true,
                playbackRequest.source, null, licenseUrl, drmCallback, null);

        // Posted to the main looper, so the check and set in initPlaybackPosition run on the main
        // thread after this method returns.
        new Handler(Looper.getMainLooper()).post(this::initPlaybackPosition);
        String uri = playbackRequest.meta;
        int secureDecode = uri != null && VdoUtils.isEnforceAL3(uri) ? 1 : 0;
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUuid, secureDecode == 0
                        ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createSecureDrm(drmUuid, uuid))
                .build(drmSource);
        // The stored key set id is handed to the session manager, so playback uses the offline
        // license instead of fetching a new one.
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keyBytes);
        return drmSessionManager;
    }

    /**
     * Sets the securityLevel property to L3 on the fresh instance before the session manager opens
     * any session on it; the second UUID argument is not read.
     */
    private static ExoMediaDrm createSecureDrm(UUID drmUuid, UUID streamId) {
        try {
            // If creating the instance throws UnsupportedDrmException, a DummyExoMediaDrm is
            // returned instead, so the error never reaches the player from this path.
            FrameworkMediaDrm drm = FrameworkMediaDrm.newInstance(drmUuid);
            drm.setPropertyString("securityLevel", "L3");
            return drm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Writes only when sessionLiveData is still empty, so the first writer wins; if
     * initPlaybackPosition already stored a zero interval, a later resume time is dropped.
     */
    private void setPlaybackPosition(long timeMs, long syncDelta) {
        if (sessionLiveData.getValue() == null) {
            sessionLiveData.setValue(new PlayerApi.Interval(timeMs, syncDelta));
        }
    }

    /**
     * Ignored once stopped. Resume handling and tag reporting each sit in their own try, so a
     * failure in one does not skip the other, and the duration is reported even when both fail.
     */
    private void applyMetadata(String metadata, long estimatedDurationMs) {
        if (stopped) return;
        try {
            applyResumeInfo(metadata);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        try {
            JSONObject json = new JSONObject(metadata);
            if (json.has("tags")) {
                PlayerEventReporter.reportTags(analytics, json.getString("tags"));
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        PlayerEventReporter.reportDuration(analytics, estimatedDurationMs);
    }

    /**
     * Pairs a code with its text from ErrorMessages.
     */
    private static Pair<Integer, String> createErrorPair(int code) {
        return Pair.create(code, ErrorMessages.getErrorMessage(code));
    }

    /**
     * Builds the same L3 instance as createSecureDrm; the online manager calls this one.
     */
    private static ExoMediaDrm createSecureDrmSession(UUID drmUuid, UUID streamId) {
        try {
            FrameworkMediaDrm drm = FrameworkMediaDrm.newInstance(drmUuid);
            drm.setPropertyString("securityLevel", "L3");
            return drm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * prepareSource decodes keyBytes under exactly this condition (muted, not savedOffline, not
     * autoPlay), so the offline manager gets the stored key set id whenever prepareSource
     * succeeded.
     */
    private DrmSessionManager buildDrmSessionManager(String sessionId) {
        // This condition differs from the one in createMediaSource(DataSource.Factory, ...). When savedOffline is set on
        // local content, the online path is used with the license URL.
        if (playbackRequest.source.muted && !playbackRequest.savedOffline
                && !playbackRequest.autoPlay) {
            return createOfflineDrmSessionManager(keyBytes, licenseUrl);
        }
        return createOnlineDrmSessionManager(sessionId, licenseUrl);
    }

    @Override
    protected MediaSource createMediaSource(DataSource.Factory factory,
                                          MediaSourceEventListener listener,
                                          Handler handler,
                                          String sessionId) {
        // Local content reads manifestUrl as a file path; everything else parses it as a URI.
        Uri uri;
        if (playbackRequest.source.muted && !playbackRequest.autoPlay) {
            uri = Uri.fromFile(new File(manifestUrl));
        } else {
            uri = Uri.parse(manifestUrl);
        }

        // Built before the branch because both the download path and the streaming path need it.
        DrmSessionManager drmProxy = buildDrmSessionManager(sessionId);
        MediaSource videoSource;
        // Downloaded media, whether local or flagged offline, builds its source from the stored
        // download request whenever download is present.
        if ((playbackRequest.source.muted || playbackRequest.savedOffline)
                && playbackRequest.download != null
                && !playbackRequest.autoPlay) {
            // Uses drmConfig from prepareSource for both the cache data source and the media
            // source, so the segments come from downloaded storage rather than from factory.
            CacheDataSource.Factory cacheDataSourceFactory = DownloadHelper.createCacheDataSourceFactory(context, drmConfig);
            videoSource = androidx.media3.exoplayer.offline.DownloadHelper.createMediaSource(drmConfig, cacheDataSourceFactory, drmProxy);
            List<Pair<String, Caption>> captions = DownloadHelper.getCaptionPairs(drmConfig);
            for (Pair<String, Caption> pair : captions) {
                Caption c = pair.second;
                // Each caption is rebuilt with pair.first, the local path tested below, as its
                // first field; the other fields are copied unchanged.
                c = new Caption(pair.first, c.getLang(), c.getLabel(), c.isDefault(), c.getCaptionName());
                File subtitleFile = new File(pair.first);
                // Captions whose file is missing are skipped, so a partly downloaded set still
                // plays.
                if (subtitleFile.exists()) {
                    availableSubtitles.add(c);
                }
            }
        } else {
            // Streaming path: every item is resolved to drmProxy through resolveSource.
            videoSource = new DashMediaSource.Factory(factory)
                    .setDrmSessionManagerProvider(drmProxy != null ? t -> resolveSource(drmProxy, t) : new DefaultDrmSessionManagerProvider())
                    .createMediaSource(new MediaItem.Builder()
                            .setUri(uri)
                            .setMimeType("application/dash+xml")
                            .build());
        }
        // The listener is attached to the video source itself, before any merge, so it receives
        // the events of the DASH or download source.
        videoSource.addEventListener(handler, listener);

        // With no captions the source is returned unwrapped.
        if (availableSubtitles.isEmpty()) return videoSource;

        MediaSource withSubtitles;
        try {
            List<MediaSource> subSources = new ArrayList<>();
            // Each caption becomes a side-loaded source with the MIME type fixed to text/vtt and
            // an unknown duration.
            for (Caption caption : availableSubtitles) {
                Uri subtitleUri = Uri.parse(caption.getUrl());
                MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType("text/vtt")
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build();
                subSources.add(new SingleSampleMediaSource.Factory(factory)
                        .createMediaSource(subtitle, C.TIME_UNSET));
            }
            // The video source goes at index 0 and the subtitles follow in list order; two
            // captions give an array of three sources for MergingMediaSource to play in parallel.
            MediaSource[] sources = new MediaSource[subSources.size() + 1];
            sources[0] = videoSource;
            for (int i = 0; i < subSources.size(); i++) {
                sources[i + 1] = subSources.get(i);
            }
            withSubtitles = new MergingMediaSource(sources);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            withSubtitles = videoSource;
        }
        return withSubtitles;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * title is required and missing description becomes NA. duration is a string of seconds scaled
     * to milliseconds, so "125" becomes 125000; a non-numeric value throws NumberFormatException,
     * which prepareSource reports as 3100.
     */
    private void parseMetadata(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        mediaTitle = obj.getString("title");
        mediaDescription = obj.has("description") ? obj.getString("description") : "NA";
        mediaDuration = Integer.parseInt(obj.getString("duration")) * 1000;
    }

    /**
     * A missing field leaves its value at 0, and resumeTime is given in seconds, so 90 becomes
     * 90000 ms. The position is posted to the main looper, and a failure inside the resume block
     * is logged through logCrash without skipping annotationCode or reVerifyString; a failure to
     * parse the top-level JSON propagates to applyMetadata.
     */
    private void applyResumeInfo(String json)
            throws UnsupportedEncodingException, JSONException {
        JSONObject json1 = new JSONObject(json);
        long resumeTime = 0;
        long syncDelta = 0;
        try {
            if (json1.has("lastResumeTime")) {
                JSONObject obj = json1.getJSONObject("lastResumeTime");
                if (obj.has("syncDelta")) syncDelta = obj.getLong("syncDelta");
                if (obj.has("resumeTime")) resumeTime = obj.getLong("resumeTime") * 1000;
            }
            long finalResumeTime = resumeTime;
            long finalSyncDelta = syncDelta;
            new Handler(Looper.getMainLooper()).post(() -> setPlaybackPosition(finalResumeTime, finalSyncDelta));
        } catch (Exception e) {
            DbAdapter.getInstance(context).logCrash(e, null, true);
        }

        if (json1.has("annotationCode")) {
            applyCaptionData(json1.getString("annotationCode"));
        }
        if (json1.has("reVerifyString")) {
            cacheSubtitle(json1.getString("reVerifyString"));
        }
    }

    /**
     * Keeps everything before the first "/wv", so "base/wv/lic" becomes "base". With no "/wv" it
     * throws IllegalArgumentException, which prepareSource reports as 4101.
     */
    private static String trimWvPath(String url) {
        int idx = url.indexOf("/wv");
        if (idx < 0) throw new IllegalArgumentException();
        return url.substring(0, idx);
    }

    /**
     * Reads the private preferences file and returns null when href was never stored.
     */
    private String readSavedHref() {
        SharedPreferences prefs =
                context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE);
        return prefs.getString("href", null);
    }

    /**
     * Seeds a zero position and zero sync delta only when nothing has been stored yet.
     */
    private void initPlaybackPosition() {
        if (sessionLiveData.getValue() == null) {
            sessionLiveData.setValue(new PlayerApi.Interval(0L, 0L));
        }
    }

    /**
     * Process-wide: once any default handler exists, including one set elsewhere, it is left in
     * place.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * remaining.first is the license time and remaining.second the playback time, both in seconds.
     * Both stay -1 when the query fails and are still reported, and a failure while reporting is
     * only logged.
     */
    protected void loadLicenseTimes() {
        long licRemaining = -1;
        long playbackRemaining = -1;
        OfflineLicenseHelper mediaDrm = null;
        try {
            mediaDrm = OfflineLicenseHelper.newWidevineInstance(licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent(TAG),
                    new DrmSessionEventListener.EventDispatcher());
            Pair<Long, Long> remaining = mediaDrm.getLicenseDurationRemainingSec(keyBytes);
            licRemaining = remaining.first;
            playbackRemaining = remaining.second;
            VdoUtils.logInfo(TAG, "lic rem " + licRemaining + ", playback " + playbackRemaining);
            // This is reached only on success. If the query throws, release() is skipped for this
            // instance.
            mediaDrm.release();
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        try {
            PlayerEventReporter.reportLicenseDuration(analytics, licRemaining, playbackRemaining);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    protected PlaybackError toPlaybackError(PlaybackException exoError) {
        // The cast lets type and the typed cause getters below be read.
        ExoPlaybackException m = (ExoPlaybackException) exoError;
        int type = m.type;
        // type selects the error family: 0 for source, 1 for renderer, anything else for unexpected.
        // Each family reads its cause through a different getter below.
        String rendererType = type == 0 ? "source"
                : (type == 1 ? "renderer" : "unexpected");
        String causeMessage = null;
        String playbackUrl = null;
        String stackTrace = null;
        // Stays -1 unless the cause carries an HTTP response code.
        int httpCode = -1;
        int errorCode;
        Exception cause;

        if (type == 0) {
            cause = m.getSourceException();
            if (cause instanceof DrmSession.DrmSessionException) {
                Pair<Integer, String> mapped = mapLoadError((DrmSession.DrmSessionException) cause);
                errorCode = mapped.first;
                causeMessage = mapped.second;
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                String url = null;
                try {
                    url = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException e) {
                    // The request URL is optional in the report.
                }
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                // Any URL containing "mpd" counts as the manifest request: a manifest 404 gives
                // 5132 and a segment 404 gives 5112, while a failure without a status code, where
                // httpCode stays -1, gives 5130 or 5114.
                boolean isMpd = url != null && url.contains("mpd");
                if (isMpd) {
                    if (httpCode >= 400 && httpCode < 500) {
                        errorCode = 5132;
                    } else if (httpCode >= 500 && httpCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else if (httpCode >= 400 && httpCode < 500) {
                    errorCode = 5112;
                } else if (httpCode >= 500 && httpCode < 600) {
                    errorCode = 5113;
                } else {
                    errorCode = 5114;
                }
                playbackUrl = url;
            } else if (cause instanceof ParserException) {
                errorCode = 6130;
            } else {
                // Local content (muted, not autoPlay) is classified by mapDataSourceError;
                // streamed content gets 5110.
                errorCode = playbackRequest.source.muted && !playbackRequest.autoPlay
                        ? mapDataSourceError(cause)
                        : 5110;
            }
        } else if (type == 1) {
            // DRM failures can also surface through the renderer, so they reuse the mapLoadError
            // classification.
            cause = m.getRendererException();
            if (cause instanceof DrmSession.DrmSessionException) {
                Pair<Integer, String> mapped = mapLoadError((DrmSession.DrmSessionException) cause);
                errorCode = mapped.first;
                causeMessage = mapped.second;
            } else if (cause instanceof MediaCodec.CryptoException) {
                errorCode = mapCryptoErrorCode((MediaCodec.CryptoException) cause);
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else {
            cause = m.getUnexpectedException();
            // 6121 when isSurfaceError returns true for the unexpected exception, 6101 otherwise.
            errorCode = isSurfaceError(cause) ? 6121 : 6101;
        }

        // The stack trace is left null when the typed getter returned no cause.
        if (cause != null) {
            stackTrace = Log.getStackTraceString(cause);
        }
        // rendererType holds the family name and is passed as the first HttpErrorInfo field.
        HttpErrorInfo httpError = new HttpErrorInfo(rendererType, httpCode, playbackUrl, stackTrace);
        VdoUtils.logError(TAG, "epError: " + httpError.toString()
                + "--" + Log.getStackTraceString(exoError));

        // These codes also reset cached state and the stored token.
        if (errorCode == 2036 || errorCode == 2039) {
            clearCaches();
            TokenProvider.getInstance(context).clearToken();
        }
        // Only mapLoadError supplies its own message; every other code is looked up here.
        if (causeMessage == null) {
            causeMessage = ErrorMessages.getErrorMessage(errorCode);
        }
        return new PlaybackError(errorCode, causeMessage, httpError);
    }

    /**
     * Runs in three phases (metadata, license setup, settings); each of the first two reports
     * MSG_WHAT_SESSION_ERROR and returns without starting playback, with 3100 for metadata errors
     * and 4101 for license setup errors.
     */
    @Override
    protected void prepareSource(PlayerApi.PlaybackConfig request) {
        String drmUrl;

        try {
            parseMetadata(request.meta);
            MetaParser meta = new MetaParser(request.meta);

            // Cleared first so the captions of an earlier request do not carry over into this one.
            availableSubtitles.clear();
            if (!(request.source.muted) || request.autoPlay) {
                meta.parseCaptions(availableSubtitles);
            }

            // Local content keeps its manifest path from offlineKeyJson, read later in the else
            // branch.
            if (!request.source.muted || request.autoPlay) {
                manifestUrl = meta.getDashManifest("dash");
            }
            // Read for every request; only the streamed and savedOffline paths trim it.
            drmUrl = meta.getWidevineLicenseServer();
        } catch (JSONException | NumberFormatException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(3100,
                    ErrorMessages.getErrorMessage(3100),
                    new HttpErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage())))
                    .sendToTarget();
            return;
        }

        // Streamed setup runs when the content is neither muted nor savedOffline, or whenever
        // autoPlay is set.
        if (!request.source.muted && !request.savedOffline
                || (request.autoPlay)) {
            try {
                // The content key comes from the video id, and trimWvPath throws for a license URL
                // without /wv.
                contentKey = VdoUtils.extractVideoId(request.source.videoId);
                licenseUrl = trimWvPath(drmUrl);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(4101,
                        ErrorMessages.getErrorMessage(4101),
                        new HttpErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage())))
                        .sendToTarget();
                return;
            }
        } else {
            try {
                // Reached for muted or savedOffline content without autoPlay; for example muted
                // without savedOffline keeps drmUrl untrimmed and reads both ext_manf and ext_k
                // from offlineKeyJson.
                contentKey = request.source.origin;
                licenseUrl = request.savedOffline ? trimWvPath(drmUrl) : drmUrl;
                // Offline-flagged content gets an empty manifest value. Otherwise the manifest
                // path comes from the ext_manf field of offlineKeyJson.
                manifestUrl = request.savedOffline ? "" : new JSONObject(request.offlineKeyJson).getString("ext_manf");
                // drmConfig is only assigned when a download is present, so stop() has to clear it
                // between requests.
                if (request.download != null) {
                    drmConfig = request.download.request;
                }
                if (!request.savedOffline) {
                    JSONObject ctnInfo = new JSONObject(request.offlineKeyJson);
                    // Base64.decode throws IllegalArgumentException on malformed input, and a null
                    // offlineKeyJson throws NullPointerException; both are caught below as 4101.
                    keyBytes = Base64.decode(ctnInfo.getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(4101,
                        ErrorMessages.getErrorMessage(4101),
                        new HttpErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage())))
                        .sendToTarget();
                return;
            }
        }

        VdoUtils.logInfo(TAG, "[" + manifestUrl + ", " + licenseUrl + "]");
        // Type 2 marks local content (muted, not autoPlay) and type 1 everything else.
        int type = request.source.muted && !request.autoPlay ? 2 : 1;
        currentMedia = new app.player2.MediaItem(type, contentKey,
                mediaTitle, mediaDescription, mediaDuration);
        // Installed before playback starts so that HTTP requests made through the platform cookie
        // handler share cookies.
        installCookieHandler();

        try {
            MetaParser meta = new MetaParser(request.meta);
            // An empty path is passed when there is no download.
            String localAssetPath = request.download != null
                    ? DownloadStatus.getScrubPath(request.download) : "";
            settings = meta.buildPlayerConfigFor(request.source.extras, localAssetPath);
        } catch (Exception e) {
            // Any failure here falls back to default options, so playback still starts.
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            settings = new PlayerOption();
        }

        // Posted last, after every field that createMediaSource reads has been set.
        mainHandler.obtainMessage(MSG_WHAT_START_PLAYBACK).sendToTarget();
    }

    @Override
    public void stop() {
        // Clears the request state after the base stop so the next prepareSource cannot reuse a
        // stale manifest, license URL, key set id or download request.
        super.stop();
        manifestUrl = null;
        licenseUrl = null;
        keyBytes = null;
        drmConfig = null;
    }

    @Override
    public PlayerOption getSettings() {
        // Returns the options last assigned by prepareSource.
        return settings;
    }
}
