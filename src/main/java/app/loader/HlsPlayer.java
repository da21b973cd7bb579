/*
 * Plays an HLS stream whose playable URL comes from a metadata request made on a private
 * background thread. prepareSource reads captions and player settings from the config's meta,
 * installs a process-wide cookie manager and queues loadMetaAsync on that thread. requestMeta
 * blocks on the HTTP call, Base64-decodes a JSON body, fills mediaUrl and the media fields, stores
 * response cookies and posts a start-playback or session-error message to the main handler.
 * createMediaSource later turns mediaUrl into an HLS source merged with one WebVTT source per
 * caption. toPlaybackError maps player failures to numeric codes, stop clears the fetched state
 * and release2 ends the thread.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.exoplayer.hls.HlsMediaSource;

import app.player2.Caption;
import app.player2.MediaItem;
import app.player2.PlayerOption;
import app.vdo.util.VdoUtils;

import drm.session.SessionHandler;

import overlay.TextOverlay;

import offline.DownloadStatus;

import playback.meta.ErrorMessages;
import playback.meta.MetaParser;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HlsPlayer extends VdoExoPlayer {

    /**
     * Runs the blocking metadata request so the main thread never waits on the network; release2
     * quits it, after which posts to networkHandler are dropped.
     */
    private final HandlerThread networkThread;
    private final Handler networkHandler;

    /**
     * Written by requestMeta on the network thread and read on the main thread by
     * createMediaSource; reset to null by stop.
     */
    private String mediaUrl;
    /**
     * Decoded metadata text, assigned before it is parsed, so it holds the body even when parsing
     * then fails; cleared by stop.
     */
    private String metaJson;

    /**
     * Static, so every instance shares one manager; ACCEPT_ORIGINAL_SERVER keeps only cookies
     * whose domain matches the host that sent them. It becomes the process default only through
     * installCookieHandler.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public HlsPlayer(Context context, SurfaceView surfaceView, SessionHandler tracker) {
        super(context, surfaceView, tracker);
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not running.
        networkThread = new HandlerThread("HlsPlayer:NetworkThread");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    /**
     * Sorts an ExoPlaybackException by its type and cause into an error code and stock message.
     * For example, a source failure from an InvalidResponseCodeException with status 404 on a URL
     * containing m3u8 gives 5132, and the same status on another URL gives 5112. An
     * HttpDataSourceException with no status keeps httpCode at -1 and falls to 5130 or 5114. The
     * details object and the log line carry the label, status, URL and the cause's stack trace.
     */
    @Override
    protected PlaybackError toPlaybackError(PlaybackException e) {
        int errorCode;
        // The cast requires every exception passed in to be an ExoPlaybackException; any other
        // type throws ClassCastException here.
        ExoPlaybackException exception = (ExoPlaybackException) e;
        String href = null;
        Exception cause = null;
        int httpCode = -1;
        // The same type value that picks the label also picks the branch below: 0 source, 1
        // renderer, anything else unexpected.
        String errorType = exception.type == 0 ? "source" : exception.type == 1 ? "renderer" : "unexpected";
        if (exception.type == 0) {
            cause = exception.getSourceException();
            if (cause instanceof HttpDataSource.HttpDataSourceException) {
                try {
                    // A missing dataSpec or URI leaves href null, which routes the error to the
                    // non-playlist codes.
                    href = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException ex) { }
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                if (href != null && href.contains("m3u8")) {
                    if (httpCode >= 400 && httpCode < 500) {
                        errorCode = 5132;
                    } else if (httpCode >= 500 && httpCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else {
                    if (httpCode >= 400 && httpCode < 500) {
                        errorCode = 5112;
                    } else if (httpCode >= 500 && httpCode < 600) {
                        errorCode = 5113;
                    } else {
                        errorCode = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                errorCode = 6130;
            } else {
                errorCode = 5110;
            }

        } else if (exception.type == 1) {
            cause = exception.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else {
            cause = exception.getUnexpectedException();
            // Unexpected failures split only on whether isSurfaceError recognises the cause.
            boolean surfaceError = isSurfaceError(cause);
            errorCode = surfaceError ? 6121 : 6101;
        }
        HttpErrorInfo info = new HttpErrorInfo(errorType, httpCode, href, cause != null ? Log.getStackTraceString(cause) : null);
        VdoUtils.logError("HlsPlayer", "epError: " + info + "--" + Log.getStackTraceString(exception));
        String message = ErrorMessages.getErrorMessage(errorCode);
        return new PlaybackError(errorCode, message, info);
    }

    /**
     * Builds the HLS source from mediaUrl with the HLS MIME type and attaches loadPolicy to it
     * alone, not to the subtitle sources. With captions it returns a MergingMediaSource. Any
     * exception while building the caption sources is logged and the bare HLS source is returned,
     * so playback goes on without subtitles.
     */
    @Override
    protected MediaSource createMediaSource(DataSource.Factory dsFactory, MediaSourceEventListener loadPolicy, Handler handler, String traceId) {
        // mediaUrl is set by requestMeta on the network thread, so this must run only after the
        // success message (what 2) has been handled; before that it is null.
        // No licence response carries a resume time for HLS: the resume comes from the local store
        // and the restore record alone.
        if (sessionLiveData.getValue() == null) {
            // Seeded with a zero interval only when unset, so a value that is already set is kept.
            sessionLiveData.setValue(new PlayerApi.Interval(0L, 0L));
        }
        Uri uri = Uri.parse(mediaUrl);
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dsFactory);
        MediaSource mainSource = factory.createMediaSource(new androidx.media3.common.MediaItem.Builder().setUri(uri).setMimeType("application/x-mpegURL").build());
        mainSource.addEventListener(handler, loadPolicy);
        // add subtitles
        if (availableSubtitles.isEmpty()) return mainSource;
        try {
            List<MediaSource> subtitleSources = new ArrayList<>();
            for (Caption caption : availableSubtitles) {
                Uri track = Uri.parse(caption.getUrl());
                androidx.media3.common.MediaItem.SubtitleConfiguration textItem = new androidx.media3.common.MediaItem.SubtitleConfiguration.Builder(track)
                        .setMimeType("text/vtt")
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build();
                // Each caption becomes its own single-sample source, so the whole VTT file at its
                // URL is loaded as one sample.
                SingleSampleMediaSource.Factory subsSourceFactory = new SingleSampleMediaSource.Factory(dsFactory);
                // unset duration
                MediaSource textSource = subsSourceFactory.createMediaSource(textItem, C.TIME_UNSET);
                subtitleSources.add(textSource);
            }
            // merge sources
            MediaSource[] mediaSources = new MediaSource[1 + subtitleSources.size()];
            // The HLS source goes first: with two captions the array has three entries, HLS at 0
            // and the captions at 1 and 2 in list order.
            mediaSources[0] = mainSource;
            for (int i = 0; i < subtitleSources.size(); i++) {
                mediaSources[i + 1] = subtitleSources.get(i);
            }
            MergingMediaSource mergedSource = new MergingMediaSource(mediaSources);
            return mergedSource;
        } catch (Exception e) {
            VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
            return mainSource;
        }
    }

    /**
     * Clears availableSubtitles first so captions from an earlier config never carry over, then
     * parses captions only when the source does not defer them or autoPlay is set. A JSONException
     * is logged and leaves the list as parseCaptions left it. Settings fall back to a default
     * PlayerOption on any failure. The metadata fetch is queued only after that, so settings are
     * in place before the network thread starts.
     */
    @Override
    protected void prepareSource(PlayerApi.PlaybackConfig config) {
        try {
            availableSubtitles.clear();
            if (!config.source.deferCaptions || config.autoPlay) {
                MetaParser parser = new MetaParser(config.meta);
                parser.parseCaptions(availableSubtitles);
            }
        } catch (JSONException e) {
            VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
        }
        installCookieHandler();
        try {
            MetaParser parser = new MetaParser(config.meta);
            // Without a download the scrub path is the empty string.
            String scrubPath = config.download != null ? DownloadStatus.getScrubPath(config.download) : "";
            settings = parser.buildPlayerConfigFor(config.source.extras, scrubPath);
        } catch (Exception e) {
            VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
            settings = new PlayerOption();
        }
        // The method returns at once; the outcome arrives later as a message on the main handler.
        networkHandler.post(() -> loadMetaAsync(config));
    }

    /**
     * quit drops queued messages, so a metadata fetch still waiting in the queue never runs; one
     * already running is not interrupted.
     */
    @Override
    public void release2() {
        super.release2();
        networkThread.quit();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing both means a later prepare must fetch metadata again before a source can be
        // built.
        mediaUrl = null;
        metaJson = null;
    }

    /**
     * Installs the shared manager only when no default handler exists, so a handler set elsewhere
     * is kept; storeCookies casts whatever default is present to CookieManager.
     */
    private void installCookieHandler() {
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(cookieManager);
    }

    // method runs on network thread, and dispatches on main thread at end
    private void loadMetaAsync(PlayerApi.PlaybackConfig config) {
        Message message;
        try {
            // On success requestMeta posts its own message, so the method returns without sending
            // one.
            requestMeta(config.source.videoId);
            return;
        } catch (IOException e) {
            VdoUtils.logError("HlsPlayer", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(5124);
            HttpErrorInfo error = new HttpErrorInfo("IOException", -1, null, e.getMessage());
            // Network failures, including a failed connection, are reported as 5124 with no HTTP
            // status.
            message = mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(5124, errorMessage, error));
        } catch (JSONException | IllegalArgumentException e) {
            VdoUtils.logError("HlsPlayer", "meta data error: " + Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.getErrorMessage(3100);
            HttpErrorInfo error = new HttpErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            // Bad JSON, missing required fields and invalid arguments are reported as 3100.
            message = mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(3100, errorMessage, error));
        }
        message.sendToTarget();
    }

    // constructs media url and block till http call completes
    private void requestMeta(String videoId) throws IOException, JSONException {
        // videoId is appended to the query string as given, without encoding.
        String meta = "https://meta.example/a/?p=hls&o=" + videoId;
        HttpURLConnection mconn = (HttpURLConnection) new URL(meta).openConnection();
        mconn.setRequestMethod("GET");
        Message message;
        int responseCode = mconn.getResponseCode();
        VdoUtils.logInfo("HlsPlayer", "response code = " + responseCode);
        if (responseCode == 200) { // SUCCESS_CODE
            //Read meta data
            BufferedReader in = new BufferedReader(new InputStreamReader(mconn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            String res = response.toString();
            byte[] data = Base64.decode(res, Base64.DEFAULT);
            res = new String(data);
            VdoUtils.logInfo("response_decoded", res);
            metaJson = res;
            JSONObject value = new JSONObject(res);
            // url, id, title and duration are required: getString throws JSONException for any
            // that is absent, failing the whole load, while description alone is optional and
            // defaults to "NA".
            String url = value.getString("url");
            VdoUtils.logInfo("targetUrl", url);
            mediaUrl = url;
            contentKey = value.getString("id");
            mediaTitle = value.getString("title");
            mediaDescription = value.has("description") ? value.getString("description") : "NA";
            // duration arrives as a string of seconds and is stored in milliseconds, so "90" gives
            // 90000. A non-numeric value throws NumberFormatException, which the caller reports as
            // 3100.
            mediaDuration = Integer.parseInt(value.getString("duration")) * 1000;
            currentMedia = new MediaItem(1, contentKey, mediaTitle, mediaDescription, mediaDuration);
            // Annotation and analytics failures are logged and swallowed so they never stop
            // playback from starting.
            try {
                if (value.has("annotations")) {
                    parseAnnotations(value.getString("annotations"));
                }
            } catch (Exception e) {
                VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
            }
            try {
                reportMeta(metaJson);
            } catch (Exception e) {
                VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
            }
            // Cookies are stored before the start message is posted, so they are in the store by
            // the time the main thread handles it.
            Map<String, List<String>> headerFields = mconn.getHeaderFields();
            storeCookies(headerFields);
            message = mainHandler.obtainMessage(MSG_WHAT_START_PLAYBACK);
        } else {
            VdoUtils.logInfo("HlsPlayer", "meta call failed: " + responseCode);
            InputStream errorStream = mconn.getErrorStream();
            String errorInfo = "metaError";
            try {
                errorInfo = readStream(errorStream);
            } catch (IOException | NullPointerException e) {
                // An empty error body leaves the stock "metaError" text.
                VdoUtils.logError("HlsPlayer", Log.getStackTraceString(e));
            }
            int errorCode;
            String extracted = null;
            // For example, 403 gives 5122 and the error body is tried as Base64 JSON whose message
            // field, if found, replaces the stock text. 503 gives 5123 with the stock text, and
            // any other non-200 status gives 5120.
            if (responseCode >= 400 && responseCode < 500) {
                errorCode = 5122;
                extracted = extractErrorMessage(errorInfo);
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            } else {
                errorCode = 5120;
            }
            String errorMessage = extracted == null ? ErrorMessages.getErrorMessage(errorCode) : extracted;
            // The details carry the metadata URL and either the raw error body or the fallback
            // text.
            HttpErrorInfo errorDetails = new HttpErrorInfo("metaError", responseCode, meta, errorInfo);
            message = mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError(errorCode, errorMessage, errorDetails));
        }
        message.sendToTarget();
    }

    /**
     * Records the decoded metadata as an hlsMeta event; nothing is recorded when analytics is
     * null.
     */
    private void reportMeta(String meta) {
        if (analytics != null) {
            analytics.addEvent("hlsMeta", meta);
        }
    }

    /**
     * captionListener is read at delivery time on the main thread, so a listener set after the
     * post still receives the overlays.
     */
    private void dispatchAnnotations(TextOverlay[] annots) {
        if (captionListener != null) captionListener.onAnnotations(annots);
    }

    /**
     * Called on the network thread; delivery is posted to the main handler so the listener runs
     * there, and an empty overlay array posts nothing.
     */
    private void parseAnnotations(String annotJson) throws JSONException {
        TextOverlay[] overlays = VdoUtils.parseTextOverlays(annotJson);
        if (overlays.length == 0) return;
        mainHandler.post(() -> dispatchAnnotations(overlays));
    }

    /**
     * Returns null on any failure, whether the text is not Base64, not JSON or lacks a message
     * field, which makes the caller use the stock message.
     */
    private static String extractErrorMessage(String encoded) {
        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            String json = new String(data);
            JSONObject object = new JSONObject(json);
            return object.getString("message");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each Set-Cookie value contributes only the first cookie HttpCookie.parse returns, added with
     * a null URI; a null header map or no Set-Cookie entry stores nothing.
     */
    private void storeCookies(Map<String, List<String>> headerFields) {
        if (headerFields == null) return;
        CookieManager cManager = (CookieManager) CookieHandler.getDefault();
        // get all the cookies
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader == null) return;
        for (String cookie : cookiesHeader) {
            HttpCookie c = HttpCookie.parse(cookie).get(0);
            cManager.getCookieStore().add(null, c);
        }
    }

    /**
     * Joins lines without separators; a null stream makes InputStreamReader throw
     * NullPointerException, which requestMeta catches.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader=new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = reader.readLine()) != null){
            response.append(inputLine);
        }
        reader.close();
        return response.toString();
    }
}
