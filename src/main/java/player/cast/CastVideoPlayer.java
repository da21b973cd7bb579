/*
 * Plays video on a Cast receiver behind the Player interface, binding to whichever
 * RemoteMediaClient the current Cast session offers. A load goes from setSource to fetchMetaData
 * to metaDataCallback to handleMetaData, which picks a delivery format, builds caption tracks and
 * MediaInfo, and hands a load request to the receiver. The LoadState in currentLoad is shared by
 * these steps, and its identity is the fetch token, so a newer setSource makes older responses
 * stale. RemoteSessionListener feeds session changes into setRemoteSession, and receiver status
 * and progress into refreshPlayerState, which maps them to states 1 to 4 and notifies the
 * EventListeners. Load errors reach listeners as PlaybackError through onLoadError, mostly posted
 * to the main looper.
 */
package player.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import playback.meta.MetaParser;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;

import com.google.android.gms.common.images.WebImage;

import app.video.MediaSource;

import search.SearchResultListener;

import metadata.PlayerMetadata;

import threading.ThreadChecker;

import playback.meta.MetaFetcher;
import fetch.MetaUtils;

import app.player2.Caption;
import app.player2.MediaItem;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.player2.PlayerOption;

import app.vdo.util.VdoUtils;

import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.Player.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CastVideoPlayer implements Player {

    private final Context context;
    private final CastContext castContext;
    private MetaFetcher metaFetcher;

    private RemoteSessionListener sessionListener;
    /**
     * The load in progress; its object identity is the token passed to MetaFetcher, so replacing
     * it makes earlier fetch results and failures be ignored.
     */
    private LoadState currentLoad;

    /**
     * Null whenever no Cast session is bound; most operations then do nothing, and
     * getCurrentPosition and getDuration fall back to currentLoad's cached progress.
     */
    private RemoteMediaClient remoteMediaClient;
    private CastAvailabilityListener availabilityListener;

    private boolean playWhenReady;
    /**
     * Holds 1, 2, 3 or 4 as assigned by toPlayerState and refreshPlayerState; 4 is only set when
     * an idle status follows state 2 or 3.
     */
    private int playerState;
    /**
     * Replaced by the config built in handleMetaData, or reset to a fresh PlayerOption when the
     * caption stage fails.
     */
    private PlayerOption playerOptions = new PlayerOption();

    /**
     * Copy-on-write so notifications can iterate while listeners are added or removed; adding the
     * same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<EventListener> listeners;
    private final Handler mainHandler;

    /**
     * Checked at the start of most public methods; getSettings, isRemoteLive and
     * refreshPlayerState do not check it.
     */
    private final ThreadChecker threadGuard;

    public MutableLiveData<String> getPlaybackInfoLiveData() {
        return playbackInfoLiveData;
    }

    /**
     * Set to the media title in handleMetaData before the load request is sent.
     */
    MutableLiveData<String> playbackInfoLiveData = new MutableLiveData<>();
    /**
     * Set by updatePlaybackInfoFlag to whether the receiver's current media carries this load's
     * videoId.
     */
    MutableLiveData<Boolean> isCurrentMediaLoaded= new MutableLiveData<>();

    /**
     * The session listener is registered before the current session is read, so a session already
     * running is adopted at once and later ones arrive through onSessionStarted or
     * onSessionResumed. availabilityListener is still null here, so no start or end callback fires
     * during construction.
     */
    public CastVideoPlayer(Context context, CastContext castContext) {
        this.context = context;
        this.castContext = castContext;

        sessionListener = new RemoteSessionListener();
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        threadGuard = ThreadChecker.create(null);

        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);

        final CastSession currentSession = sessionManager.getCurrentCastSession();
        setRemoteSession(currentSession != null ? currentSession.getRemoteMediaClient() : null);

        // After the reset to 1 the refresh compares the receiver against state 1, so an idle
        // receiver does not trigger an ended report here.
        this.playerState = 1;
        this.refreshPlayerState();
    }

    /**
     * Returns the manifest URL together with the license URL for the chosen format. For "dash" the
     * license URL carries the auth header built from the source, and "hlse" (its manifest under
     * "hlse" as the DASH one is under "dash") has no license URL. Any other format throws
     * IllegalArgumentException.
     */
    private static Pair<String,String> getDeliveryPair(String meta, String deliveryFormat, MediaSource mediaSource) throws UnsupportedEncodingException, JSONException {

        MetaParser metaParser = new MetaParser(meta);
        if ("dash".equals(deliveryFormat)) {
            String licenseUrl = metaParser.getWidevineLicenseServer();
            String authHeader = MetaUtils.buildAuthHeader(mediaSource);
            String licenseUrlExtra = MetaUtils.buildLicenseUrl(licenseUrl, authHeader);
            return Pair.create(metaParser.getDashManifest(deliveryFormat), licenseUrlExtra);
        } else if ("hlse".equals(deliveryFormat)) {
            // Read straight from the JSON rather than through MetaParser; a missing "hlse" object
            // or "manifest" key throws JSONException.
            return Pair.create(new JSONObject(meta).getJSONObject("hlse").getString("manifest"), null);
        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * Packs the stream into a Cast MediaInfo: buffered stream, MIME type from the format, movie
     * metadata with the title and only the first poster, the caption tracks, and custom data. The
     * custom data's "playbackInfo" and "meta" are what restoreIfMatching and
     * updatePlaybackInfoFlag later read back from the receiver.
     */
    private static MediaInfo buildMediaInfo(String url,
                                            String licenseUrl, String deliveryFormat,
                                            String title, String[] posterUrls,
                                            String playbackInfo, String meta, ArrayList<MediaTrack> tracks) {

        JSONObject extra = new JSONObject();

        try {
            extra.put("playbackInfo", playbackInfo);
            extra.put("meta", meta);

            // The key is left out for hlse, whose license URL is null.
            if (licenseUrl != null) {
                extra.put("licenseUrl", licenseUrl);
            }

        } catch (JSONException ignore) { }

        String mimeType;
        // handleMetaData passes only "dash" or "hlse", the values selectDeliveryFormat returns.
        if ("dash".equals(deliveryFormat)) {
            mimeType = "application/dash+xml";
        } else if ("hlse".equals(deliveryFormat)) {
            mimeType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }

        MediaMetadata customMeta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (posterUrls != null && posterUrls.length > 0) {
            customMeta.addImage(new WebImage(Uri.parse(posterUrls[0])));
        }
        customMeta.putString(MediaMetadata.KEY_TITLE, title);

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMediaTracks(tracks)
                .setMetadata(customMeta)
                .setCustomData(extra)
                .build();
    }

    /**
     * Keeps the caller's error code and the exception message, substituting a fixed text when the
     * message is null or empty; -1 fills the slot where onFailure puts the HTTP response code.
     */
    private static PlaybackError toPlayerError(Exception exception, int code) {

        String errorMsg = exception.getMessage();
        if (errorMsg == null || errorMsg.length() == 0) {
            errorMsg = "meta data in bad format";
        }

        return new PlaybackError(code, errorMsg, -1);
    }

    /**
     * Swaps the bound client; passing the client already bound returns early, so repeated start or
     * resume events neither register the listener twice nor repeat an ended event. The old
     * client's callbacks are removed before the swap so it can no longer drive state; the new one
     * gets status callbacks and progress every 1000 ms plus an immediate refresh, and
     * availabilityListener hears started or ended.
     */
    private void setRemoteSession(RemoteMediaClient session) {
        if (remoteMediaClient == session) {
            return;
        }

        if (remoteMediaClient != null) {
            RemoteMediaClient oldClient = remoteMediaClient;
            oldClient.unregisterCallback(sessionListener);
            oldClient.removeProgressListener(sessionListener);
        }

        remoteMediaClient = session;

        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(sessionListener);
            remoteMediaClient.addProgressListener(sessionListener, 1000);
            refreshPlayerState();

            if (availabilityListener != null) {
                availabilityListener.onCastSessionStarted();
            }
        } else {
            if (availabilityListener != null) {
                availabilityListener.onCastSessionEnded();
            }
        }

    }

    /**
     * Turns fetched meta into a load request in three guarded stages: the first two abort with an
     * error posted to the main looper, while the caption stage falls back to default options and
     * no active track so the load still goes out. remoteMediaClient is used without a null check
     * here; metaDataCallback.onSuccess checks it before calling.
     */
    private void handleMetaData(String meta) {
        // Nothing to load into when no load is current.
        if (currentLoad == null) {
            return;
        }

        final String deliveryFormat;
        try {
            deliveryFormat = selectDeliveryFormat(meta);
            currentLoad.mediaItem = MetaUtils.parseMeta(meta, currentLoad.params);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastCalvaRix", Log.getStackTraceString(e));
            // Failures choosing the format or parsing the media item are reported as code 3104.
            final PlaybackError error = toPlayerError(e, 3104);

            mainHandler.post(() -> notifyMetaError(error));
            return;
        }

        // Null means no listed format passed selectDeliveryFormat's checks; reported as code 1220.
        if (deliveryFormat == null) {
            Log.e("CastCalvaRix", "not supported");

            mainHandler.post(this::notifyNoSupportedFormat);
            return;
        }

        final String playbackUrl;
        final String licenseUrl;
        final String title;
        final String[] posterUrls;

        try {
            Pair<String, String> urls = getDeliveryPair(meta, deliveryFormat, currentLoad.params);

            playbackUrl = urls.first;
            licenseUrl = urls.second;
            title = (new MetaParser(meta)).getTitle();
            posterUrls = (new MetaParser(meta)).getPosterUrls();
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastCalvaRix", Log.getStackTraceString(e));
            // Failures resolving the URLs, title or posters are reported as code 3105.
            final PlaybackError error = toPlayerError(e, 3105);

            mainHandler.post(() -> notifyTrackError(error));
            return;
        }

        ArrayList<MediaTrack> mediaTracks = new ArrayList<>();
        long activeTrackId[] = new long[1];
        try {
            final MetaParser metaParser = new MetaParser(meta);

            final PlayerOption playerOption = metaParser.buildPlayerConfig(currentLoad.params.extras);
            ArrayList<Caption> captions = new ArrayList<>();

            metaParser.parseCaptions(captions);
            String langPref = currentLoad.params.theme;

            // When params.theme is set no default caption is picked, so a theme that matches no
            // caption language ends with no active track.
            Caption defaultCaption = langPref != null
                    ? null : VdoUtils.selectCaptionTrack(null, captions);

            // caption track ids are odd numbers starting at 1
            int trackId = 1;
            int defaultId = -1;
            // Example: captions en, fr, de get ids 1, 3, 5; with theme "fr" the active ids are
            // [3]; with no theme and de as the default they are [5]. If several captions share the
            // preferred language the last one wins.
            for (Caption c : captions) {

                if (langPref != null && langPref.equals(c.getLang())) {
                    activeTrackId[0] = trackId;
                } else if (c.equals(defaultCaption)) {
                    defaultId = trackId;
                }

                MediaTrack subtitle = new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                        .setName(c.getLabel())
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(c.getUrl())
                        .setLanguage(c.getLang())
                        .build();

                mediaTracks.add(subtitle);
                trackId += 2;
            }

            // Zero means no caption matched the preference; fall back to the default id, else send
            // null so no track is active.
            if (activeTrackId[0] == 0) {
                if (defaultId != -1) {
                    activeTrackId[0] = defaultId;
                } else {
                    activeTrackId = null;
                }
            }

            this.playerOptions = playerOption;

        } catch (Exception e) {
            VdoUtils.logError("CastCalvaRix", Log.getStackTraceString(e));
            this.playerOptions = new PlayerOption();
            activeTrackId = null;
        }

        playbackInfoLiveData.setValue(title);

        // videoId is stored as playbackInfo, the value restoreIfMatching and
        // updatePlaybackInfoFlag compare against later.
        MediaInfo mediaInfo = buildMediaInfo(playbackUrl, licenseUrl, deliveryFormat, title, posterUrls,
                currentLoad.params.videoId, meta, mediaTracks);
        // Autoplay follows params.showControls. Start time example: position 12000 gives 12000 ms;
        // position 0 with startTime 30 gives 30000 ms.
        MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setActiveTrackIds(activeTrackId)
                .setAutoplay(currentLoad.params.showControls)
                // the position carried over from the player before (ms), else the start time (s)
                .setCurrentTime(currentLoad.params.position > 0
                        ? currentLoad.params.position : currentLoad.params.startTime * 1000L)
                .build();

        // The outcome returns through RemoteSessionListener's status callbacks, which lead to
        // refreshPlayerState and onLoaded.
        remoteMediaClient.load(loadRequest);
    }

    /**
     * notifyLoadError, notifyMetaError and notifyTrackError run as posted tasks and read
     * currentLoad when they run, so they report against whichever load is current then and do
     * nothing if none is.
     */
    private void notifyLoadError(PlaybackError error) {
        if (currentLoad != null) {
            for (EventListener listener : listeners) {
                listener.onLoadError(currentLoad.params, error);
            }
        }
    }

    /**
     * Uses the LoadState it is given rather than currentLoad, reporting code 4101 for the load
     * whose token failed to encode.
     */
    private void notifyInvalidParams(LoadState currentLoad) {
        for (EventListener listener : listeners) {
            listener.onLoadError(
                    currentLoad.params,
                    new PlaybackError(4101, "init params invalid", -1)
            );
        }
    }

    /**
     * Takes over a session that is already loaded on the receiver without fetching again. It makes
     * a new LoadState current, rebuilds the media item from the stored meta and then asks the
     * client for the receiver's status.
     */
    private void adoptReceiverMedia(MediaSource mediaSource, String meta) {
        // Becoming current before parsing means any fetch still in flight for an older load is
        // ignored from now on.
        LoadState restoredLoad = new LoadState(mediaSource);
        currentLoad = restoredLoad;
        try {
            restoredLoad.mediaItem = MetaUtils.parseMeta(meta, restoredLoad.params);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastCalvaRix", Log.getStackTraceString(e));
            // Parse failures on this path are reported as code 3103.
            final PlaybackError error = toPlayerError(e, 3103);

            mainHandler.post(() -> notifyLoadError(error));
            return;
        }

        // The reply comes back through onStatusUpdated and refreshPlayerState, which fires
        // onLoaded if the receiver is playing or paused.
        this.remoteMediaClient.requestStatus();
    }

    // maps the remote player state to this player's state
    private static int toPlayerState(RemoteMediaClient mediaClient) {
        // Example: PLAYER_STATE_PAUSED maps to 3, the same as playing; play versus pause travels
        // separately as playWhenReady in refreshPlayerState. Idle and any other state map to 1.
        int state = mediaClient.getPlayerState();

        if (state == MediaStatus.PLAYER_STATE_BUFFERING || state == MediaStatus.PLAYER_STATE_LOADING) {
            return 2;
        } else if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Returns the first usable format in the order getTech lists them: dash only when a Widevine
     * license server is present and readable, hlse unconditionally, null when none qualifies.
     * Example: ["dash", "hlse"] without a license server gives "hlse"; ["hlse", "dash"] gives
     * "hlse" even with one.
     */
    private static String selectDeliveryFormat(String meta) throws JSONException {
        final MetaParser metaParser = new MetaParser(meta);

        String[] formats = metaParser.getTech();
        Log.d("CastCalvaRix", Arrays.toString(formats));
        for (String format : formats) {
            if ("dash".equals(format)) {
                boolean widevineAvailable = false;
                try {
                    String licenseUrl = metaParser.getWidevineLicenseServer();
                    if (licenseUrl != null) {
                        widevineAvailable = true;
                    }
                } catch (JSONException ignored) { }

                if (widevineAvailable) {
                    return "dash";
                }
            } else if ("hlse".equals(format)) {
                return "hlse";
            }
        }

        return null;
    }

    private void notifyMetaError(PlaybackError error) {
        if (currentLoad != null) {
            for (EventListener listener : listeners) {
                listener.onLoadError(currentLoad.params, error);
            }
        }
    }

    /**
     * Encodes videoId into the request path; an encoding failure is reported as invalid params for
     * this LoadState. Any fetch already running is stopped before a new MetaFetcher starts, and
     * the LoadState itself is passed as the token metaDataCallback compares with currentLoad.
     */
    private void fetchMetaData(LoadState current) {
        final String tokenString;
        try {
            tokenString = MetaUtils.encodeMetaToken(current.params.videoId);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastCalvaRix", Log.getStackTraceString(e));
            mainHandler.post(() -> notifyInvalidParams(current));
            return;
        }

        if (metaFetcher != null) {
            metaFetcher.stop();
        }
        metaFetcher = new MetaFetcher(context);
        metaFetcher.start("https://meta-service.example/api/meta/" + tokenString, current, metaDataCallback);
    }

    /**
     * Both results are dropped when their token is no longer currentLoad; onSuccess is also
     * dropped when no client is bound, since handleMetaData needs one.
     */
    private MetaFetcher.Listener metaDataCallback = new MetaFetcher.Listener() {
        @Override
        public void onSuccess(Object token, int responseCode, String meta, long elapsedMillis, String url) {
            if (currentLoad != token || remoteMediaClient == null) {
                return;
            }

            handleMetaData(meta);
        }

        @Override
        public void onFailure(Object token, int responseCode, String responseMsg, Throwable e, String url) {
            if (currentLoad != token) {
                return;
            }

            Log.e("CastCalvaRix", "not received " + (e != null ? e.toString() : ""));

            final PlaybackError error;
            // The params come from the token, which equals currentLoad at this point, so the
            // report names the failed load even if currentLoad changes before the post runs.
            final MediaSource descriptor = ((LoadState) token).params;

            // HTTP status is checked before the exception type: 4xx gives 5122 and 5xx gives 5123;
            // otherwise an IOException gives 5124 and anything else 5120. Example: 404 gives 5122,
            // while response code 0 with an IOException gives 5124.
            int errorCode = 5120;
            if (responseCode >= 400 && responseCode < 500) {
                errorCode = 5122;
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            } else if (e instanceof IOException) {
                errorCode = 5124;
            }

            error = new PlaybackError(errorCode, "error getting meta data", responseCode);

            mainHandler.post(() -> this.notifyListeners(descriptor, error));
        }

        @Override
        public void onRetry(Object token, int failedCode, String nextUrl, boolean nextUseProxy) { }

        private void notifyListeners(MediaSource descriptor, PlaybackError error) {
            for (EventListener listener : listeners){
                listener.onLoadError(descriptor, error);
            }
        }
    };

    /**
     * Null when no client is bound or the client returns no status.
     */
    private MediaStatus getRemoteStatus() {
        RemoteMediaClient mediaClient = this.remoteMediaClient;
        return mediaClient != null ? mediaClient.getMediaStatus() : null;
    }

    private void notifyTrackError(PlaybackError error) {
        if (currentLoad != null) {
            for (EventListener listener : listeners) {
                listener.onLoadError(currentLoad.params, error);
            }
        }
    }

    private void notifyNoSupportedFormat() {
        if (currentLoad != null) {
            for (EventListener listener : listeners) {
                listener.onLoadError(
                        currentLoad.params,
                        new PlaybackError(
                                1220,
                                "no supported media delivery format available", -1
                        )
                );
            }
        }
    }

    /**
     * Per-load state: the source, the last progress, the media item, and whether onLoaded has
     * already fired.
     */
    private static final class LoadState {
        final MediaSource params;
        long duration;
        long position;
        MediaItem mediaItem;
        boolean isStateNotified;

        LoadState(MediaSource params) {
            this.params = params;
        }

    }

    /**
     * Replacing currentLoad here makes any pending fetch result for the previous load stale.
     * Without a bound client it only logs, and currentLoad keeps its previous value.
     */
    @Override
    public void setSource(MediaSource mediaSource) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        final RemoteMediaClient mediaClient = this.remoteMediaClient;

        if (mediaClient != null) {
            currentLoad = new LoadState(mediaSource);
            fetchMetaData(currentLoad);
        } else {
            Log.w("CastCalvaRix", "Cannot load, cast session not available");
        }

    }

    @Override
    public void loadCaptions(String query, SearchResultListener searchResultListener) {
    }

    @Override
    public boolean isCaptionFallbackNeeded() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return false;
    }

    public boolean hasRemoteSession() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return this.remoteMediaClient != null;
    }

    @Override
    public boolean isLive() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return false;
    }

    @Override
    public MediaItem getCurrentCues() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // The media item parsed from meta in handleMetaData or adoptReceiverMedia; null before
        // that or when parsing failed.
        return currentLoad != null ? currentLoad.mediaItem : null;
    }

    @Override
    public float getPlaybackSpeed() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return 1f;
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        if (threadGuard != null) {
            threadGuard.check();
        }
    }

    @Override
    public void setPlaying(boolean playWhenReady) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // Without a bound client the call is ignored; the resulting state arrives later through
        // refreshPlayerState.
        final RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient != null) {
            if (playWhenReady) {
                mediaClient.play();
            } else {
                mediaClient.pause();
            }
        }
    }

    @Override
    public boolean isAudioOnly() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return this.playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return this.playerState;
    }

    @Override
    public PlayerOption getSettings() {
        // Returns the options from the last handled meta, or the initial defaults.
        return this.playerOptions;
    }

    @Override
    public MediaTrack2[] getSelectedTracks() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return new MediaTrack2[0];
    }

    @Override
    public MediaTrack2[] getTracks() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return new MediaTrack2[0];
    }

    @Override
    public void selectTracks(MediaTrack2[] selected) {
        if (threadGuard != null) {
            threadGuard.check();
        }
    }

    @Override
    public Object getStat(String featureTag) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return null;
    }

    @Override
    public void seekTo(long seekTime) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // Seeks only when the receiver has reported a status; the position is in milliseconds,
        // like getCurrentPosition.
        if (this.getRemoteStatus() != null) {
            remoteMediaClient.seek(new MediaSeekOptions.Builder()
                    .setPosition(seekTime)
                    .build());
        }
    }

    @Override
    public long getCurrentPosition() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // Falls back to the last value from onProgressUpdated once the client is gone, or 0
        // without a load.
        return remoteMediaClient != null
                ? remoteMediaClient.getApproximateStreamPosition()
                : (currentLoad != null ? currentLoad.position : 0L);
    }

    @Override
    public long getDuration() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        return remoteMediaClient != null
                ? remoteMediaClient.getStreamDuration()
                : (currentLoad != null ? currentLoad.duration : 0L);
    }

    @Override
    public long getBufferedPosition() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // Reports the same value as getCurrentPosition.
        return getCurrentPosition();
    }

    @Override
    public void addListener(EventListener playerListener) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        this.listeners.add(playerListener);
    }

    @Override
    public void removeListener(EventListener playerListener) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        this.listeners.remove(playerListener);
    }

    @Override
    public void setMetadata(PlayerMetadata metadata) {
    }

    @Override
    public void resume() {
    }

    /**
     * True when a media session exists and the receiver is not idle because playback finished.
     * Example: paused gives true, idle with IDLE_REASON_FINISHED gives false, idle for another
     * reason gives true.
     */
    public boolean isRemoteLive() {
        final RemoteMediaClient mediaClient = this.remoteMediaClient;

        return mediaClient != null && mediaClient.hasMediaSession() &&
                (mediaClient.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_IDLE
                        || mediaClient.getMediaStatus().getIdleReason() != MediaStatus.IDLE_REASON_FINISHED);
    }

    @Override
    public void stop() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // Setting 1 first means the idle status after the stop is not reported as ended, because
        // refreshPlayerState reports ended only after states 2 or 3; listeners get no state change
        // here.
        playerState = 1;

        final RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient != null) {
            mediaClient.stop();
        }
    }

    @Override
    public void release() {
        if (threadGuard != null) {
            threadGuard.check();
        }

        // The session manager listener is removed first so no later session event binds a client
        // again.
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);

        final RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient != null) {
            mediaClient.unregisterCallback(sessionListener);
            mediaClient.removeProgressListener(sessionListener);
        }
        if (metaFetcher != null) {
            metaFetcher.stop();
        }

        sessionListener = null;
        availabilityListener = null;
    }

    /**
     * Returns true and adopts the receiver's media when the receiver has a media session whose
     * custom "playbackInfo" equals mediaSource.videoId, the value handleMetaData stored there;
     * otherwise returns false with no state change. The stored "meta" is reused, so this path
     * makes no fetch.
     */
    public boolean restoreIfMatching(MediaSource mediaSource) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient == null) {
            return false;
        }

        final String playbackInfo;
        String meta = null;
        boolean matches = false;

        if (mediaClient.hasMediaSession()) {
            MediaInfo mediaInfo = mediaClient.getMediaInfo();
            if (mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                playbackInfo = customData != null ? customData.optString("playbackInfo") : null;
                meta = customData != null ? customData.optString("meta") : null;
                matches = mediaSource.videoId.equals(playbackInfo);
            }
        }

        if (!matches) {
            return false;
        }

        adoptReceiverMedia(mediaSource, meta);
        return true;
    }

    public void setAvailabilityListener(CastAvailabilityListener availabilityListener) {
        if (threadGuard != null) {
            threadGuard.check();
        }

        this.availabilityListener = availabilityListener;
    }

    /**
     * Runs from the constructor, setRemoteSession and each status update. It fires onLoaded once
     * per LoadState, the first time the receiver is playing or paused, then maps the state, turns
     * a drop to idle from 2 or 3 into 4 with onMediaEnded, and notifies onPlayerStateChanged only
     * when the state or play flag changed.
     */
    public void refreshPlayerState() {
        final RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient == null) {
            return;
        }

        final int remoteState = mediaClient.getPlayerState();

        if (currentLoad != null && !currentLoad.isStateNotified &&
                (remoteState == MediaStatus.PLAYER_STATE_PLAYING ||
                        remoteState == MediaStatus.PLAYER_STATE_PAUSED)) {

            for (EventListener listener : listeners){
                listener.onLoaded(currentLoad.params);
            }

            currentLoad.isStateNotified = true;
        }

        // an idle remote player right after buffering or ready state is reported as ended
        int currentState = toPlayerState(remoteMediaClient);
        // Example: with playerState 3 the receiver goes idle, so onMediaEnded fires and state 4 is
        // reported; the next idle status gives 1, reported as a change without another ended
        // event.
        if (currentState == 1 && (playerState == 3 || playerState == 2)) {

            if (currentLoad != null) {
                for (EventListener listener : listeners){
                    listener.onMediaEnded(currentLoad.params);
                }
            }

            currentState = 4;
        }

        // Play intent is taken from the receiver's paused flag, not from setPlaying.
        final boolean playWhenReadyRemote = !mediaClient.isPaused();

        if (playerState != currentState || playWhenReady != playWhenReadyRemote) {
            playerState = currentState;
            playWhenReady = playWhenReadyRemote;

            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playerState);
            }
        }
        updatePlaybackInfoFlag();
    }

    /**
     * Leaves the flag untouched when there is no client, media session, media info or current
     * load.
     */
    void updatePlaybackInfoFlag(){
        RemoteMediaClient mediaClient = this.remoteMediaClient;
        if (mediaClient != null) {
            if (mediaClient.hasMediaSession() ) {
                MediaInfo mediaInfo = mediaClient.getMediaInfo();
                if (mediaInfo != null) {
                    JSONObject customData = mediaInfo.getCustomData();
                    String playbackInfo = customData != null ? customData.optString("playbackInfo") : null;
                    if (currentLoad != null)
                        isCurrentMediaLoaded.setValue(currentLoad.params.videoId.equals(playbackInfo));
                }
            }

        }
    }

    /**
     * One object serves as session manager listener, media client callback and progress listener,
     * so setRemoteSession and release register and remove the same instance.
     */
    private final class RemoteSessionListener extends RemoteMediaClient.Callback
            implements SessionManagerListener<CastSession>, RemoteMediaClient.ProgressListener {

        @Override
        public void onMetadataUpdated() { }

        /**
         * Caches position and duration on the current load for getCurrentPosition and getDuration
         * to use after the client is gone; progress with no current load is dropped.
         */
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            if (currentLoad != null) {
                currentLoad.position = progressMs;
                currentLoad.duration = durationMs;

                for (EventListener listener : listeners){
                    listener.onProgress(progressMs);
                }
            }
        }

        @Override
        public void onStatusUpdated() {
            refreshPlayerState();
        }

        /**
         * Only logs; the client is dropped in onSessionEnded.
         */
        @Override
        public void onSessionEnding(CastSession castSession) {
            Log.e("CastCalvaRix", "Session Ended " + castSession.getSessionId());
        }

        @Override
        public void onSessionStarting(CastSession castSession) { }

        /**
         * A suspended session unbinds the client and tells availabilityListener the session ended;
         * onSessionResumed binds it again.
         */
        @Override
        public void onSessionSuspended(CastSession castSession, int reason) {
            setRemoteSession(null);
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            setRemoteSession(castSession.getRemoteMediaClient());
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) { }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {
            Log.e("CastCalvaRix", "Session resume failed. Error code " + error);
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            setRemoteSession(castSession.getRemoteMediaClient());
        }

        /**
         * A failed start only logs, and no client is bound.
         */
        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {
            Log.e("CastCalvaRix", "Session start failed. Error code " + error);
        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            Log.e("CastCalvaRix", "Session Ended " + castSession.getSessionId());
            setRemoteSession(null);
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }

    }
}
