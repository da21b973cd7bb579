package app.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import bg.v_2;

import playback.meta.ErrorMessages;
import config.FeatureSet;
import playback.meta.MetaParser;
import config.PlaybackFeatures;

import app.database.DbAdapter;

import g5.j0_2;
import g5.j1_2;
import g5.x_2;

import h4.b0_2;
import h4.c0_2;
import h4.d0_2;
import h4.k0_2;
import h4.l0_2;
import h4.r0_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetEngine;
import org.json.JSONException;
import org.json.JSONObject;

import player.support.CronetEngineHolder;

import r4.l_2;

import app.player2.Caption;
import model.Constants;
import model.CueInfo;
import model.ErrorDescription;
import app.player2.MediaTrack2;
import app.player2.PlayerOption;

import s4.o3_2;

import x4.s0_2;
import x4.t_2;

import drm.session.SessionHandler;

import app.vdo.util.VdoUtils;

import source.MediaSource;

import search.SearchResult;
import search.SearchResultListener;
import search.SubtitleParser;

import captions.CaptionFile;

import overlay.TextOverlay;

import cache.OverlayCache;

import prefs.UserPreferences;

import http.OkHttpProvider;

import integrity.IntegrityChecker;

import metadata.PlayerMetadata;

import com.ralronia.aegis.player.PlayerHost;

/**
 * Common player engine backed by an ExoPlayer instance. Subclasses prepare the
 * source and build the media source for a specific kind of playback.
 */
public abstract class VdoExoPlayer implements PlayerApi, Handler.Callback, IntegrityChecker.Callback {

    private static final String TAG = "VdoExo";

    // handler message codes
    static final int MSG_WHAT_SESSION_ERROR = 1;
    static final int MSG_WHAT_START_PLAYBACK = 2;
    static final int MSG_WHAT_READY = 101;
    static final int MSG_WHAT_BUFFERING = 102;
    static final int MSG_WHAT_PLAYBACK_ERROR = 103;
    static final int MSG_WHAT_TRACKS_CHANGED = 104;
    static final int MSG_WHAT_NOTIFY_STATE = 105;
    static final int MSG_WHAT_VIDEO_ENDED = 106;
    static final int MSG_WHAT_VOLUME_CHANGED = 107;
    static final int MSG_WHAT_PLAYER_ERROR = 108;

    // state
    protected Context context;
    private SurfaceView surfaceView;

    final Handler mainHandler;
    private final HandlerThread playbackThread;
    private Handler playbackHandler;
    private IntegrityChecker connectivityMonitor;
    private final CopyOnWriteArraySet<PlayerHost.PlaybackListener> listeners;
    AnnotationListener captionListener;
    final ArrayList<Caption> availableSubtitles;
    private i5.h_2 subtitleOutput;
    private VideoSizeListener videoSizeListener;

    final SessionHandler analytics;
    private final o3_2 eventMetrics;

    private final DbAdapter progressStore;

    PlaybackConfig playbackRequest;
    String contentKey;
    String sessionKey;
    String cacheKey;
    int pendingPosition;
    CueInfo cueGroup;
    private r4.n_2 exoPlayer;
    private j5.o_2 trackSelector;

    private boolean readyToRecover = true;
    private Set<Integer> trackIds = new HashSet<>();

    MutableLiveData<Interval> sessionLiveData = new MutableLiveData<>();

    PlayerOption settings;

    // listener for player events
    private s4.b_2 eventListener = new s4.b_2() {
        @Override
        public void V(s4.b_2.a_2 eventTime, String decoderName, long initializationDurationMs, long totalDurationMs) {
            try {
                EventReporter.reportAudioDecoder(analytics, decoderName);
                VdoUtils.logInfo("acdc", decoderName);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void k0(s4.b_2.a_2 eventTime, String decoderName,
                       long initializationDurationMs, long totalDurationMs) {
            try {
                EventReporter.reportVideoDecoder(analytics, decoderName);
                VdoUtils.logInfo("vcdc", decoderName);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    };

    // underlying media
    private g5.c0_2 mediaSource;
    MediaTrack2[] pendingTracks;

    private int resumePosition = 0;
    private u.b_2<MediaTrack2> unsupportedTracks = new u.b_2<>();

    boolean pendingSeek = false;
    boolean resumeAllowed = false;
    private final ConcurrentHashMap<String, CaptionFile> subtitleCache = new ConcurrentHashMap<String, CaptionFile>();

    // running status
    private volatile int playbackState = 1;
    private volatile boolean firstReady = false;
    private volatile boolean playStarted = false;
    volatile boolean stopped = false;
    private boolean released = false;

    // statistics
    private long totalPlayed = 0;
    private long totalCovered = 0;
    private long lastSecond = 0;
    private int[] playedSeconds = new int[0];
    private Runnable progressTicker = new Runnable() {

        private long lastPosition = 0L;
        private long lastBufferedPosition = 0L;

        @Override
        public void run() {
            // read current + buffered position
            long position = getCurrentPosition();
            long bufferedPosition = getBufferedPosition();

            // notify progress state
            if (position != lastPosition) {
                for (PlayerHost.PlaybackListener listener : listeners) {
                    listener.onProgress(position);
                }
            }
            if (bufferedPosition != lastBufferedPosition) {
                for (PlayerHost.PlaybackListener listener : listeners) {
                    listener.onBufferUpdate(bufferedPosition);
                }
            }
            lastPosition = position;
            lastBufferedPosition = bufferedPosition;

            // update stats
            int current = (int) TimeUnit.MILLISECONDS.toSeconds(position);
            try {
                if (current == lastSecond + 1) {
                    totalPlayed++;
                    // Seconds past the array still add to totalPlayed but never to coverage.
                    // Coverage is the count of distinct seconds seen.
                    if (current < playedSeconds.length) {
                        if (playedSeconds[current] == 0) {
                            playedSeconds[current] = 1;
                            totalCovered++;
                        } else {
                            // already covered
                            playedSeconds[current]++;
                        }
                        // Second 0 is never reported to the session handler.
                        if (current > 0) {
                            SessionHandler analytics = VdoExoPlayer.this.analytics;
                            if (analytics != null) {
                                analytics.onSecondPlayed(current);
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally {
                // This is set in finally so a failed update still moves the baseline and the next
                // tick does not double count.
                lastSecond = current;
            }
            // This reschedules itself every 500 ms until removed in release2.
            mainHandler.postDelayed(progressTicker, 500);
        }
    };

    /**
     * Reports playback information for analytics
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (analytics != null) {
                    analytics.sendReport(buildPlaybackReport());
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally {
                // The reschedule is in finally, so a failed report still keeps the 15 s loop
                // alive.
                mainHandler.postDelayed(heartbeatTask, 15000);
            }
        }
    };

    private d0_2.d_2 playerListener = new d0_2.d_2() {

        @Override
        public void G(h4.n0_2 trackGroups) {
            MediaTrack2[] tracks = collectTracks();
            MediaTrack2[] supportedTracks = buildTrackList();
            // notify track changes
            VdoExoPlayer.this.mainHandler.obtainMessage(MSG_WHAT_TRACKS_CHANGED,
                    Pair.create(tracks, supportedTracks)).sendToTarget();

            try {
                EventReporter.reportTracks(analytics, supportedTracks);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // apply any pending track selection
            PlaybackConfig config = playbackRequest;
            // Saved selections are applied only when the content is online or track selection is
            // allowed. They are applied once, then cleared.
            if (!config.drmInfo.offline || config.trackSelectionAllowed) {
                if (pendingTracks != null && pendingTracks.length > 0) {
                    VdoUtils.logInfo(TAG, "restore selections");
                    for (MediaTrack2 track : pendingTracks) {
                        try {
                            selectTrack(track);
                        } catch (NullPointerException e) {
                            VdoUtils.logError(TAG, Log.getStackTraceString(e));
                        }
                    }
                    pendingTracks = null;
                }
            }
        }

        @Override
        public void m(r0_2 videoSize) {
            VdoUtils.logInfo(TAG, String.format(Locale.US, "size: %d x %d (pr %f)",
                    videoSize.a, videoSize.b, videoSize.d));
            try {
                EventReporter.reportVideoSize(analytics, videoSize.a, videoSize.b, videoSize.d);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            VideoSizeListener listener = videoSizeListener;
            // Zero width or height is logged and reported but not passed to the size listener.
            if (videoSize.a > 0 && videoSize.b > 0 && listener != null) {
                listener.onVideoSizeChanged(videoSize.a, videoSize.b, videoSize.d);
            }
        }

        @Override
        public void q(j4.b_2 cueGroup) {
            i5.h_2 output = subtitleOutput;
            if (output != null) {
                output.q(cueGroup);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            VdoUtils.logInfo(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // arg1 carries playWhenReady as 1/0, and arg2 carries the state, which handleMessage
            // forwards unchanged.
            mainHandler.obtainMessage(MSG_WHAT_NOTIFY_STATE, playWhenReady ? 1 : 0,
                    exoPlayer.k()).sendToTarget();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            VdoUtils.logInfo(TAG, "state changed: " + exoPlayer.d() + " " + VdoUtils.getPlaybackStateName(state));

            int previousState = playbackState;
            playbackState = state;
            switch (state) {
                case 4:
                    Message endedMessage = mainHandler.obtainMessage(MSG_WHAT_VIDEO_ENDED);
                    endedMessage.sendToTarget();
                    break;
                case 1:
                    VdoUtils.logInfo(TAG, "unexpected state : " + VdoUtils.getPlaybackStateName
                            (state));
                    break;
                case 2:
                    // The buffering-start message is sent only on entering state 2, not on
                    // repeated reports of it.
                    if (previousState != 2) {
                        Message bufferingMessage = mainHandler.obtainMessage
                                (MSG_WHAT_BUFFERING, 1, 0);
                        bufferingMessage.sendToTarget();
                    }
                    break;
                case 3:
                    // Reaching state 3 re-arms the one-shot recovery used by the error handler.
                    readyToRecover = true;
                    if (!firstReady) {
                        firstReady = true;
                        mainHandler.obtainMessage(MSG_WHAT_READY).sendToTarget();

                        long duration = getDuration();
                        // The coverage array is sized only for durations under 10800000 ms (3 h).
                        // An unknown or longer duration gives a zero-length array and no coverage.
                        int maxSeconds = (duration > 0 && duration < 10800000L ?
                                (int) TimeUnit.MILLISECONDS.toSeconds(duration) : 0);
                        playedSeconds = new int[maxSeconds];
                        Arrays.fill(playedSeconds, 0);

                        // start tracking progress
                        mainHandler.post(progressTicker);
                    }
                    // The buffering-end message is sent only on moving from state 2 to state 3.
                    if (previousState == 2) {
                        Message bufferingMessage = mainHandler.obtainMessage
                                (MSG_WHAT_BUFFERING, 0, 0);
                        bufferingMessage.sendToTarget();
                    }
                    break;
            }

            boolean playWhenReady = exoPlayer.d();
            mainHandler.obtainMessage(MSG_WHAT_NOTIFY_STATE, playWhenReady ? 1 : 0,
                    state).sendToTarget();
        }

        @Override
        public void onRenderedFirstFrame() {

        }

        @Override
        public void u(c0_2 params) {
            VdoUtils.logInfo(TAG, "params changed");
            mainHandler.obtainMessage(MSG_WHAT_VOLUME_CHANGED, Float.valueOf(params.a)).sendToTarget();
        }

        @Override
        public void M(b0_2 error) {
            PlaybackError playbackError = toPlaybackError(error);
            // expired keys: ask for a playback retry
            switch (playbackError.errorCode) {
                // For codes 2036 and 2039, a retry broadcast is sent and the error is not passed
                // on to listeners.
                case 2036:
                case 2039: {
                    Intent intent = new Intent("vdo-action-retry-playback");
                    f4.a_2.b(context).d(intent);
                    return;
                }
            }
            // Root-cause errors trigger a single resume() attempt. A second one before the player
            // reaches state 3 is reported as usual.
            if (readyToRecover && Arrays.asList(Constants.ROOT_CAUSE_ERRORS).contains(playbackError.errorCode)) {
                // try recovery once
                readyToRecover = false;
                resume();
                return;
            }
            // ignore this error once the player is released
            if (released && playbackError.errorCode == 6121) {
                return;
            }
            mainHandler.obtainMessage(MSG_WHAT_PLAYER_ERROR, playbackError).sendToTarget();
        }
    };

    // listeners/callbacks
    private j0_2 mediaSourceListener = new j0_2() {

        @Override
        public void Y(int windowIndex, g5.c0_2.b_2 mediaPeriodId, x_2 loadEventInfo, g5.a0_2 mediaLoadData) {

        }

        @Override
        public void P(int windowIndex, g5.c0_2.b_2 mediaPeriodId, x_2 loadEventInfo, g5.a0_2 mediaLoadData,
                      IOException error, boolean wasCanceled) {
            VdoUtils.logError(TAG, "load error "
                    + loadEventInfo.b.toString()
                    + "\ntype " + mediaLoadData.a
                    + ", trackType " + mediaLoadData.b
                    + ", canc " + wasCanceled);
        }

        @Override
        public void W(int windowIndex, g5.c0_2.b_2 mediaPeriodId, x_2 loadEventInfo, g5.a0_2 mediaLoadData) {
            VdoUtils.logInfo(TAG, "load cancelled "
                    + loadEventInfo.b.toString()
                    + "\ntype " + mediaLoadData.a
                    + ", trackType " + mediaLoadData.b);
        }

        @Override
        public void R(int windowIndex, g5.c0_2.b_2 mediaPeriodId, x_2 loadEventInfo, g5.a0_2 mediaLoadData) {
            VdoUtils.logInfo(TAG, "start " + loadEventInfo.b.toString());
        }
    };

    Observer<Interval> sessionObserver = new Observer<Interval>() {
        private void applyInterval(Interval interval) {
            resolveResumePosition(interval);
        }

        @Override
        public void onChanged(Interval sessionInterval) {
            // The interval is applied on the playback thread, not the main thread.
            playbackHandler.post(() -> applyInterval(sessionInterval));
        }
    };

    Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            exoPlayer.c(playbackRequest.muted);
            // The saved position is used only when pendingPosition is more than 5000 ms ahead of
            // it. For example, pending 20000 and resume 10000 seeks to 10000; pending 12000 seeks
            // to 0.
            seekTo(pendingPosition - resumePosition > 5000 ? resumePosition : 0);
        }
    };

    t_2 drmListener = new t_2() {

        private void applyInterval(Interval sessionInterval) {
            resolveResumePosition(sessionInterval);
        }

        @Override
        public void X(int windowIndex, g5.c0_2.b_2 mediaPeriodId, int state) {
            try {
                t_2.super.X(windowIndex, mediaPeriodId, state);
                EventReporter.reportDrmEvent(analytics, "Session Acquired");

                MediaTrack2[] tracks = getTracks();
                if (unsupportedTracks != null) {
                    reportTrackSupport(tracks, unsupportedTracks.toArray(new MediaTrack2[0]));
                }

                Interval value = sessionLiveData.getValue();
                PlaybackConfig config = playbackRequest;
                // Resume runs only for online content that does not skip resume, and only after a
                // session interval has arrived.
                if (!config.drmInfo.offline && !config.skipResume && value != null) {
                    playbackHandler.post(() -> applyInterval(value));
                }
            } catch (Exception e) {
                // Any failure here is recorded as a crash and does not reach the player.
                DbAdapter.getInstance(context).logCrash(e, null, true);
            }
        }

        @Override
        public void H(int windowIndex, g5.c0_2.b_2 mediaPeriodId) {
            t_2.super.H(windowIndex, mediaPeriodId);
            EventReporter.reportDrmEvent(analytics, "Key Restored");
        }

        @Override
        public void V(int windowIndex, g5.c0_2.b_2 mediaPeriodId) {
            t_2.super.V(windowIndex, mediaPeriodId);
            EventReporter.reportDrmEvent(analytics, "Keys Removed");
        }

        @Override
        public void N(int windowIndex, g5.c0_2.b_2 mediaPeriodId) {
            t_2.super.N(windowIndex, mediaPeriodId);
            EventReporter.reportDrmEvent(analytics, "Key Loaded");
        }

        @Override
        public void Z(int windowIndex, g5.c0_2.b_2 mediaPeriodId, Exception error) {
            t_2.super.Z(windowIndex, mediaPeriodId, error);
            EventReporter.reportDrmEvent(analytics, "Session Manager Error");
        }

        @Override
        public void E(int windowIndex, g5.c0_2.b_2 mediaPeriodId) {
            t_2.super.E(windowIndex, mediaPeriodId);
            EventReporter.reportDrmEvent(analytics, "Session Released");
        }
    };

    private Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            try {
                String contentKey = playbackRequest.drmInfo.playbackInfo;
                String position = "" + exoPlayer.getCurrentPosition();
                // With no playbackInfo the raw videoId is the key. Otherwise the id is taken from
                // playbackInfo. This must match reportPosition and resolveResumePosition so rows
                // line up.
                progressStore.updateResumePosition(contentKey == null ?
                        playbackRequest.drmInfo.videoId : VdoUtils.extractVideoId(contentKey), position);
                if (playbackRequest.drmInfo.offline && !playbackRequest.trackSelectionAllowed) {
                    progressStore.setCanDelete(playbackRequest.drmInfo.videoId, false);
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // This reschedules itself every 5 s until its callbacks are removed.
            mainHandler.postDelayed(positionReporter, 5000);
        }
    };

    // ctor
    VdoExoPlayer(Context context, SurfaceView surfaceView, SessionHandler handler) {
        this.context = context;
        this.surfaceView = surfaceView;

        // Messages sent to this handler are routed to handleMessage on the main looper.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        playbackThread = new HandlerThread(TAG);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        listeners = new CopyOnWriteArraySet<>();
        availableSubtitles = new ArrayList<>();
        eventMetrics = new o3_2(false, null);
        analytics = handler;
        progressStore = DbAdapter.getInstance(context);

    }

    @Override
    public void release2() {
        context = null;
        listeners.clear();
        availableSubtitles.clear();
        captionListener = null;
        surfaceView = null;
        eventListener = null;
        videoSizeListener = null;
        subtitleOutput = null;
        playerListener = null;
        mediaSourceListener = null;

        if (analytics != null) {
            analytics.close();
        }

        // Callbacks must be removed before the runnables are nulled. removeCallbacks with null
        // would not match the posted ones.
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler.removeCallbacks(positionReporter);
        sessionLiveData.removeObserver(sessionObserver);

        progressTicker = null;
        heartbeatTask = null;
        positionReporter = null;

        playbackHandler.removeCallbacksAndMessages(null);
        // quitSafely lets already queued tasks finish before the thread stops.
        playbackThread.quitSafely();
        playbackHandler = null;
    }

    @Override
    public void prepare(PlaybackConfig playbackConfig) {
        stopped = false;
        playbackRequest = playbackConfig;
        prepareSource(playbackConfig);

        // Any earlier heartbeat is removed first so only one 15 s loop runs per player.
        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler.post(heartbeatTask);

        // restart the integrity check
        if (connectivityMonitor != null) {
            connectivityMonitor.cancel();
        }
        // The integrity check is skipped when disabled in the config or on a debug build. Any
        // earlier checker is cancelled either way.
        if (!playbackConfig.drmInfo.integrityCheckDisabled && !VdoUtils.isDebugBuild(context)) {
            connectivityMonitor = new IntegrityChecker(context);
            connectivityMonitor.start(this);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_WHAT_SESSION_ERROR:
                if (stopped) {
                    return true;
                }
                // Only the first session error is reported, because playStarted stays true
                // afterward until stop().
                if (!playStarted) {
                    playStarted = true;
                    reportSessionError((PlaybackError) message.obj);
                }
                return true;
            case MSG_WHAT_START_PLAYBACK:
                if (stopped || released) {
                    VdoUtils.logInfo(TAG, "stopped or released, skip start");
                    return true;
                }
                try {
                    startPlayback();
                } catch (Exception | NoClassDefFoundError e) {
                    String errorMessage = Log.getStackTraceString(e);
                    VdoUtils.logError(TAG, errorMessage);
                    HttpInfo httpInfo =
                            new HttpInfo("startFail", -1, null, errorMessage);
                    int errorCode;
                    if (e instanceof s0_2) {
                        // s0_2 failures map to 1251 when x is 1 and to 6151 otherwise. Every other
                        // failure maps to 6101.
                        errorCode = ((s0_2) e).x == 1 ? 1251 : 6151;
                    } else {
                        errorCode = 6101;
                    }
                    mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError
                            (errorCode, ErrorMessages.getErrorMessage(errorCode), httpInfo)).sendToTarget();
                }
                return true;
            case MSG_WHAT_NOTIFY_STATE:
                notifyPlayerState(message.arg1 != 0, message.arg2);
                return true;
            case MSG_WHAT_PLAYBACK_ERROR:
                if (stopped) {
                    return true;
                }
                reportError((PlaybackError) message.obj);
                return true;
            case MSG_WHAT_PLAYER_ERROR:
                VdoUtils.logError(TAG, "exo error");
                // Errors before the first ready state go out as load errors. Later ones go out as
                // playback errors.
                if (!playStarted) { // error before play started
                    mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, message.obj).sendToTarget();
                } else {
                    mainHandler.obtainMessage(MSG_WHAT_PLAYBACK_ERROR, message.obj).sendToTarget();
                }
                return true;
            case MSG_WHAT_BUFFERING:
                try {
                    if (analytics != null) {
                        EventReporter.reportBuffering(analytics, message.arg1 == 1);
                    }
                } catch (Exception e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
                return true;
            case MSG_WHAT_READY:
                if (stopped) {
                    return true;
                }
                playStarted = true;
                onSessionStart();
                // load annotations, if needed
                PlaybackConfig config = playbackRequest;
                // Annotations are applied only to offline content without track selection.
                if (config.drmInfo.offline && config.annotationData != null && !config.trackSelectionAllowed) {
                    try {
                        applyCaptionData(config.annotationData);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
                return true;
            case MSG_WHAT_VIDEO_ENDED:
                if (stopped) {
                    return true;
                }
                notifyVideoEnded();
                return true;
            case MSG_WHAT_TRACKS_CHANGED:
                try {
                    Pair tracks = (Pair) message.obj;
                    notifyTracksChanged((MediaTrack2[]) tracks.first, (MediaTrack2[]) tracks.second);
                } catch (ClassCastException e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
                return true;
            case MSG_WHAT_VOLUME_CHANGED:
                notifyVolumeChanged((Float) message.obj);
                return true;
            default:
                return false;
        }
    }

    protected abstract void prepareSource(PlaybackConfig config);

    protected abstract g5.c0_2 createMediaSource(n4.f_2.a_2 dataSourceFactory,
                                                 j0_2 listener, Handler handler,
                                                 String userAgent);

    private void onSessionStart() {
        try {
            if (analytics != null) {
                EventReporter.reportSessionStart(analytics);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (PlayerHost.PlaybackListener listener : listeners) {
            // notify session start
            if (playbackRequest != null) {
                listener.onLoaded(playbackRequest.drmInfo);
            }
        }
    }

    private void notifyVideoEnded() {
        try {
            if (analytics != null) {
                EventReporter.reportPlayerEvent(analytics, "videoEnded");
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (PlayerHost.PlaybackListener listener : listeners) {
            // notify video ended
            if (playbackRequest != null) {
                listener.onMediaEnded(playbackRequest.drmInfo);
            }
        }
    }

    private void reportError(PlaybackError playbackError) {
        try {
            if (analytics != null) {
                EventReporter.reportPlaybackError(analytics, TAG, VdoUtils.getNetworkType(context), playbackError);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (PlayerHost.PlaybackListener listener : listeners) {
            if (playbackRequest != null) {
                listener.onPlayerError(playbackRequest.drmInfo, new ErrorDescription(playbackError.errorCode,
                        playbackError.message, playbackError.httpInfo.statusCode));
            }
        }
    }

    protected abstract void clearPreviousSession();

    private void notifyVolumeChanged(float volume) {
        for (PlayerHost.PlaybackListener listener : listeners) {
            listener.onPlaybackSpeedChanged(volume);
        }
    }

    private void notifyTracksChanged(MediaTrack2[] tracks, MediaTrack2[] supportedTracks) {
        for (PlayerHost.PlaybackListener listener : listeners) {
            // notify tracks changes
            listener.onTracksChanged(tracks, supportedTracks);
        }
    }

    private void notifyPlayerState(boolean playWhenReady, int playbackState) {
        for (PlayerHost.PlaybackListener listener : listeners) {
            // notify player state
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyCaptions(TextOverlay[] annotations) {
        AnnotationListener listener = captionListener;
        if (listener != null) {
            listener.onAnnotations(annotations);
        }
    }

    @Override
    public int getPlaybackState() {
        if (exoPlayer == null) {
            return 1;
        }
        // Every value other than 2, 3 or 4 is reported as 1, matching the value returned when
        // there is no player.
        switch (exoPlayer.k()) {
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 1;
        }
    }

    private String buildPlaybackReport() throws JSONException {
        SessionHandler handler = this.analytics;
        // This is the buffered position minus the current one, clamped to 0 below, then sent as
        // whole seconds.
        long total = exoPlayer == null ? 0 : exoPlayer.D()
                - exoPlayer.getCurrentPosition();
        if (total <= 0) total = 0;
        int accountId = handler == null ? 0 : handler.getSessionId();
        int position = exoPlayer == null ? 0 : (int) (exoPlayer.getCurrentPosition() / 1000);
        int remaining = (int) (total / 1000);
        String playbackState = EventReporter.describeState(firstReady, getPlaybackState(), isAudioOnly());
        int totalPlayed = (int) this.totalPlayed;
        int totalCovered = (int) this.totalCovered;
        boolean buffering = getPlaybackState() == 2;

        return SessionHandler.buildReport(accountId, position, remaining,
                playbackState, totalPlayed, totalCovered, 1.0, buffering, false, 0,
                0, true, true, true,
                VdoUtils.describeQuality(isCaptionFallbackNeeded(), trackIds, exoPlayer.m()),
                exoPlayer.m() != null ? exoPlayer.m().h : 0,
                VdoUtils.findSubtitleLabel(exoPlayer.n())).toString();
    }

    private Object readStat(String key) {
        switch (key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }

    @Override
    public Object getStat(String key) {
        return readStat(key);
    }

    private MediaTrack2[] buildTrackList() {
        if (exoPlayer == null || trackSelector == null) {
            return new MediaTrack2[0];
        }
        v_2<h4.n0_2.a_2> availableTracks =
                exoPlayer.n().a();
        j5.t_2.a_2 trackInfo =
                trackSelector.o();
        List<h4.n0_2.a_2> supportedGroups = new ArrayList<>();
        for (h4.n0_2.a_2 trackGroup : availableTracks) {
            if (trackGroup.e()) {
                supportedGroups.add(trackGroup);
            }
        }
        List<MediaTrack2> trackList = new ArrayList<>();
        // loop on group id
        for (h4.n0_2.a_2 group : supportedGroups) {
            k0_2 groupId = group.a();
            int rendererType = group.c();
            // Despite the names, rendererIndex ends up holding the group index and groupIndex the
            // renderer index. They are passed in that order, giving the same (renderer, group,
            // track) order that collectTracks uses.
            int rendererIndex = -1, groupIndex = -1;
            // search the supported formats
            Map<Integer, h4.t_2> actualTracks = new HashMap<>();
            for (int i = 0; i < group.a().a; i++) {
                if (group.g(i)) {
                    actualTracks.put(i, group.a().a(i));
                }
            }
            // search the renderer id
            for (int i = 0; i < trackInfo.d(); i++) {
                j1_2 rendererGroup = trackInfo.f(i);
                for (int j = 0; j < rendererGroup.a; j++) {
                    // If several renderers hold the group, the last match wins.
                    if (rendererGroup.b(j).equals(groupId)) {
                        rendererIndex = j;
                        groupIndex = i;
                    }
                }
            }
            // Groups that no renderer maps are left out.
            if (rendererIndex == -1 || groupIndex == -1) {
                continue;
            }
            // fill the actual render tracks
            for (Map.Entry<Integer, h4.t_2> track : actualTracks.entrySet()) {
                // Type 3 tracks need a non-null b, and type 2 tracks need a positive h.
                // collectTracks applies the same rule.
                if ((rendererType == 3 &&
                        track.getValue().b == null)) {
                    continue;
                }
                if ((rendererType == 2 &&
                        track.getValue().h <= 0)) {
                    continue;
                }
                MediaTrack2 trackInfo2 = VdoUtils.buildTrackInfo(groupIndex, rendererIndex,
                        track.getKey(), rendererType, track.getValue());
                String format = track.getValue().l;
                if (format != null && format.startsWith("video/") &&
                        !isFormatSupported(track.getValue())) {
                    continue;
                }
                trackList.add(trackInfo2);
            }
        }

        return trackList.toArray(new MediaTrack2[0]);
    }

    @Override
    public MediaTrack2[] getTracks() {
        return collectTracks();
    }

    private int getCaptionIndex() {
        MediaTrack2[] tracks = getTracks();
        Log.i(TAG, tracks.length + " tracks available");
        List<MediaTrack2> captionTracks = new ArrayList<>();
        for (MediaTrack2 track : tracks) {
            if (track.type == 3) {
                captionTracks.add(track);
            }
        }
        MediaTrack2[] selectedTracks = getSelectedTracks();
        MediaTrack2 captionTrack = null;
        for (MediaTrack2 track : selectedTracks) {
            if (track.type == 3) {
                captionTrack = track;
                break;
            }
        }
        if (captionTrack != null) {
            for (int i = 0; i < captionTracks.size(); i++) {
                if (captionTracks.get(i).equals(captionTrack)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public MediaTrack2[] getSelectedTracks() {
        return buildTrackList();
    }

    private MediaTrack2[] collectTracks() {
        // unsupportedTracks and trackIds are rebuilt on every call and read by the DRM listener
        // and the quality report.
        unsupportedTracks = new u.b_2<>();
        if (exoPlayer == null || trackSelector == null) {
            return new MediaTrack2[0];
        }
        j5.t_2.a_2 trackInfo = trackSelector.o();
        if (trackInfo == null) {
            return new MediaTrack2[0];
        }
        List<MediaTrack2> trackList = new ArrayList<>();
        trackIds.clear();
        int units = trackInfo.d();
        for (int i = 0; i < units; i++) {
            j1_2 groups = trackInfo.f(i);
            int support = exoPlayer.e(i);
            for (int j = 0; j < groups.a; j++) {
                k0_2 group = groups.b(j);
                for (int k = 0; k < group.a; k++) {
                    int formatSupport = trackInfo.g(i, j, k);
                    // Only format-support values 4 and 3 become tracks.
                    if (formatSupport != 4 && formatSupport != 3) {
                        continue;
                    }
                    VdoUtils.logInfo(TAG, "making track [" + i + ", " + j + ", " + k + "] (" + support + ")");
                    if (support == 3 &&
                            group.a(k).b == null) {
                        continue;
                    }
                    if (support == 2 &&
                            group.a(k).h <= 0) {
                        continue;
                    }
                    MediaTrack2 track = VdoUtils
                            .buildTrackInfo(i, j, k, support, group.a(k));
                    if (group.a(k).l != null &&
                            group.a(k).l.startsWith("video/")) {
                        // Bitrates are recorded even for video tracks later skipped as
                        // unsupported.
                        trackIds.add(track.bitrate);
                        if (!isFormatSupported(group.a(k))) {
                            unsupportedTracks.add(track);
                            continue;
                        }
                        try {
                            // Each supported video track rewrites the selector's bitrate cap, so
                            // after the loop the last such track's bitrate (or the saved one)
                            // applies. Errors are ignored.
                            PlaybackFeatures option = settings.getFeatures().getPlaybackFeatures();
                            if (Boolean.TRUE.equals(option.getRememberQuality())) {
                                // cap the quality at the saved bitrate
                                int savedBitrate = UserPreferences.getInstance().getSavedBitrate(context);
                                if (savedBitrate > 0) {
                                    trackSelector.n0(trackSelector.c().a().v0
                                            (savedBitrate));
                                }
                            } else {
                                // cap the quality at this track's bitrate
                                trackSelector.n0(trackSelector.c().a().v0
                                        (track.bitrate));
                            }
                        } catch (Exception e) {
                            // best effort
                        }
                    }
                    trackList.add(track);
                }
            }
        }

        return trackList.toArray(new MediaTrack2[0]);
    }

    /**
     * Checks whether a caption renderer exists but no caption track is selected
     * for it.
     */
    private boolean isCaptionTrackMissing() {
        j5.o_2 selector = trackSelector;
        if (exoPlayer == null || selector == null) {
            return false;
        }
        int captionRendererIndex = -1;
        // If several renderers report type 3, the last one wins. isCaptionTrackMissing uses the
        // same scan.
        for (int i = 0; i < exoPlayer.f(); i++) {
            if (exoPlayer.e(i) == 3) {
                captionRendererIndex = i;
            }
        }
        if (captionRendererIndex < 0) {
            return false; // caption renderer not instantiated yet, we know nothing
        }
        if (trackSelector.c().z ||
                trackSelector.c().y) {
            return false;
        }
        PlaybackConfig config = playbackRequest;
        if (config.drmInfo.offline && !config.trackSelectionAllowed) {
            return false; // steering tracks is not allowed
        }
        j5.t_2.a_2 mappedTracks =
                selector.o();
        if (mappedTracks == null) {
            return false; // tracks not populated yet, we don't know
        }
        j1_2 captionTrackGroups =
                mappedTracks.f(captionRendererIndex);
        boolean trackSelected = false;
        for (int j = 0; j < captionTrackGroups.a; j++) {
            k0_2 captionGroup = captionTrackGroups.b(j);
            l0_2 override =
                    selector.c().A.get(captionGroup);
            // A caption counts as selected when any caption group has a non-empty override.
            if (trackSelected || (override != null && !override.b.isEmpty())) {
                trackSelected = true;
            }
        }
        boolean missing = !trackSelected;
        return missing;
    }

    @Override
    public void selectTracks(MediaTrack2[] theTrackSelection) {
        if (theTrackSelection == null || theTrackSelection.length == 0) {
            return;
        }
        for (MediaTrack2 track : theTrackSelection) {
            try {
                selectTrack(track);
            } catch (NullPointerException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private void selectTrack(MediaTrack2 aTrack) {
        if (exoPlayer == null || trackSelector == null) {
            return;
        }
        if (aTrack == MediaTrack2.DISABLE_CAPTIONS) {
            // disable the caption renderer
            int textRendererIndex = -1;
            for (int i = 0; i < exoPlayer.f(); i++) {
                if (exoPlayer.e(i) == 3) {
                    textRendererIndex = i;
                }
            }
            if (textRendererIndex >= 0) {
                trackSelector.n0(trackSelector.c().a().A0
                        (textRendererIndex, true));
            }
            return;
        } else if (aTrack == MediaTrack2.AUTO_QUALITY) {
            // AUTO_QUALITY clears the type 2 overrides and both forcing flags.
            j5.o_2.e_2.a_2 builder = trackSelector.I()
                    .E(2).s0(false)
                    .t0(false);
            trackSelector.n0(builder);
            // changed to auto quality
            if (analytics != null) {
                analytics.trackEvent("qualityChange", "");
            }
            return;
        }

        int rendererType;
        int rendererIndex = VdoUtils.getRendererIndex(aTrack.id);
        int groupIndex = VdoUtils.getTrackIndex(aTrack.id);
        int trackIndex = VdoUtils.getSampleIndex(aTrack.id);
        // A bad id is only logged, and no selection is changed.
        if (rendererIndex < 0 || groupIndex < 0 || trackIndex < 0) {
            VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]",
                    rendererIndex, groupIndex, trackIndex));
        } else {
            j5.t_2.a_2 info = trackSelector.o();
            if (info == null) {
                return;
            }
            j1_2 rendererGroups = info.f(rendererIndex);
            k0_2 group = rendererGroups.b(groupIndex);
            // Types 1, 2 and 3 map to the same renderer type. Any other type changes nothing.
            if (aTrack.type == 2) {
                rendererType = 2;
            } else if (aTrack.type == 1) {
                rendererType = 1;
            } else if (aTrack.type == 3) {
                rendererType = 3;
            } else {
                rendererType = -1;
            }
            if (rendererType != -1) {
                j5.o_2.e_2 parameters =
                        trackSelector.I().E(rendererType)
                                .A0(rendererIndex, false)
                                .l0(new l0_2(group, trackIndex)).D();
                trackSelector.m(parameters);

                if (rendererType == 2) {
                    // add safe bitrate step
                    int height = group.a(trackIndex).h;
                    // The saved value is the track's h plus a step. For example, h 720 below the
                    // top gives 50720.
                    UserPreferences.getInstance().saveBitrate(context, height + getBitrateStep(height));
                    if (analytics != null) {
                        analytics.trackEvent("qualityChange", "");
                    }
                }
            }
        }
    }

    /**
     * Returns the amount to be added to the last saved bitrate.
     */
    private int getBitrateStep(int selectedHeight) {
        // selectedHeight is compared with the highest bitrate among video tracks. Equal gets a
        // step of 1000000, anything else 50000.
        int maxHeight = 0;
        MediaTrack2[] tracks = collectTracks();
        for (MediaTrack2 t : tracks) {
            if (t.type == 2 && maxHeight < t.bitrate) {
                maxHeight = t.bitrate;
            }
        }
        int HD = 1000000;
        int SD = 50000;
        return (selectedHeight == maxHeight) ? HD : SD;
    }

    private void startPlayback() {
        PlaybackConfig scoped = playbackRequest;
        boolean flush = playbackRequest.drmInfo.offline
                && (!playbackRequest.trackSelectionAllowed);

        // Offline content without track selection clears the previous session before anything else
        // is built.
        if (flush) {
            clearPreviousSession();
        }

        sessionLiveData.observeForever(sessionObserver);

        // rebuild track selector
        j5.a_2.b_2 bandwidthMeterFactory = new j5.a_2.b_2();
        // A new selector is built on each start, so earlier parameters do not carry over.
        trackSelector = new j5.o_2
                (context, bandwidthMeterFactory);

        Caption preSelectedCaption =
                VdoUtils.selectCaptionTrack(context, availableSubtitles);
        String contentUrl = playbackRequest.drmInfo.defaultCaptionLanguage;
        String defaultSubtitle = playbackRequest.title;

        pendingTracks = playbackRequest.drmInfo.offline
                && (!playbackRequest.trackSelectionAllowed) ?
                null : playbackRequest.sources;

        // set language
        String preferred = UserPreferences.getInstance()
                .getCaptionLanguage(context);
        boolean containsLanguage = VdoUtils.containsLanguage(preferred, availableSubtitles);
        // Caption language priority: the remembered preference (if the feature is on and a
        // subtitle has it), then the title, then the preselected caption when the default language
        // is empty, then the default language.
        if (settings.getFeatures().getPlaybackFeatures().isRememberCaptionLanguage() && containsLanguage) {
            trackSelector.m(trackSelector.c().a()
                    .x0(preferred).D());
        } else if (defaultSubtitle != null) {
            trackSelector.m(trackSelector.c().a()
                    .x0(defaultSubtitle).D());
        }
        // select caption
        else if (VdoUtils.isEmpty2(contentUrl)) {
            if (preSelectedCaption != null &&
                    !VdoUtils.isEmpty2(preSelectedCaption.getLanguage())) {
                trackSelector.m(trackSelector.c().a()
                        .x0(preSelectedCaption.getLanguage()).D());
            }
        } else {
            trackSelector.m(trackSelector.c().a()
                    .x0(contentUrl).D());
        }
        // quality limits, not for offline content
        if (!playbackRequest.drmInfo.offline ||
                playbackRequest.trackSelectionAllowed) {
            int maxBitrate = playbackRequest.drmInfo.maxBitrateKbps;
            boolean qualityResetNeeded = false;

            // A remembered bitrate wins over maxBitrateKbps, and maxBitrateKbps over the metadata
            // value. For example, 2500 kbps becomes a cap of 2500000 bps.
            if (Boolean.TRUE.equals(settings.getFeatures().getPlaybackFeatures().getRememberQuality())) {
                int savedBitrate = UserPreferences.getInstance().getSavedBitrate(context);
                if (savedBitrate > 0) {
                    trackSelector.n0(trackSelector.c().a().v0
                            (savedBitrate));
                    qualityResetNeeded = true;
                }
            } else {
                if (maxBitrate > 0 && maxBitrate < Integer.MAX_VALUE) {
                    trackSelector.n0(trackSelector.c().a().v0
                            (maxBitrate
                                    * 1000)); // kbps to bps
                } else {
                    try {
                        int dbKbps =
                                new MetaParser(playbackRequest.mediaInfo).getBitrateKbps();
                        VdoUtils.logInfo(TAG,
                                "dbkbps " + dbKbps);
                        if (dbKbps > 0) {
                            trackSelector.n0(trackSelector.c().a().v0
                                    (dbKbps * 1000));
                        }
                    } catch (JSONException e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
            }
            // These flags are applied last. A remembered bitrate also sets s0 along with
            // forceHighestBitrate.
            trackSelector.n0(trackSelector.c().a().t0
                    (playbackRequest.drmInfo.forceLowestBitrate).s0
                    (playbackRequest.drmInfo.forceHighestBitrate || qualityResetNeeded));
        }
        // build media source
        String userAgent = VdoUtils.buildUserAgent(context, TAG);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        n4.k_2.a_2 dataSourceFactory;
        if (VdoUtils.isCronetSupported(context)) {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            CronetEngineHolder holder = CronetEngineHolder.Companion.getInstance(context);
            CronetEngine engine =
                    Objects.requireNonNull(holder).getEngine();
            p4.b_2.b_3 factory =
                    new p4.b_2.b_3(engine, pool);
            dataSourceFactory = new n4.k_2.a_2(context,
                    factory);
        } else {
            OkHttpProvider okHttpFactory = OkHttpProvider.getInstance(context);
            o4.c_2.c_3 factory = Objects.requireNonNull(okHttpFactory)
                    .getDataSourceFactory();
            dataSourceFactory = new n4.k_2.a_2(context,
                    factory);
        }

        mediaSource = createMediaSource(dataSourceFactory, mediaSourceListener, mainHandler, userAgent);
        // drmListener is detached again in stop().
        mediaSource.h(new Handler(), drmListener);

        // clipping support
        if (playbackRequest.drmInfo.startSeconds > 0 ||
                playbackRequest.drmInfo.endSeconds > 0) {
            // Seconds are multiplied by 1000L so large values do not overflow int. Without a valid
            // end, Long.MIN_VALUE is passed.
            long start = playbackRequest.drmInfo.startSeconds > 0 ?
                    playbackRequest.drmInfo.startSeconds * 1000L : 0;
            long end = (playbackRequest.drmInfo.endSeconds > 0 &&
                    playbackRequest.drmInfo.endSeconds < Integer.MAX_VALUE) ?
                    playbackRequest.drmInfo.endSeconds * 1000L :
                    Long.MIN_VALUE;
            mediaSource = new g5.e_2(mediaSource,
                    start, end);
        }

        // build player
        l_2 bandwidthMeter =
                new l_2(context).j().l(0);
        // The second buffer value is at least 50000 ms and is raised to maxBufferMs if larger. The
        // other values are fixed at 50000, 2500 and 5000.
        int bufferForPlayback = 50000;
        if (playbackRequest.drmInfo.maxBufferMs > 0) {
            bufferForPlayback = Math.max(bufferForPlayback, playbackRequest.drmInfo.maxBufferMs);
        }
        r4.j_2 loadControl = new r4.j_2.a_2().b(50000,
                bufferForPlayback, 2500, 5000).a();

        exoPlayer = new r4.n_2.b_2(context, bandwidthMeter)
                .s(trackSelector)
                .r(loadControl).i();
        exoPlayer.P(playerListener);
        exoPlayer.L(surfaceView);

        exoPlayer.a(eventListener);
        exoPlayer.a(eventMetrics);

        // start
        exoPlayer.c(scoped.muted);
        exoPlayer.v(scoped.repeatMode);
        exoPlayer.c0(mediaSource, false);
        exoPlayer.p();
    }

    @Override
    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.p();
            exoPlayer.c(true);
        }
    }

    @Override
    public void stop() {
        // stopped is set first, so queued ready, error and ended messages are ignored from here
        // on.
        stopped = true;
        setPlaying(false);
        if (mediaSource != null) {
            mediaSource.i(drmListener);
        }
        try {
            if (analytics != null) {
                if (eventMetrics != null)
                    EventReporter.reportPlaybackStats(analytics, eventMetrics.x0());
                EventReporter.reportPlayerEvent(analytics, "stop");
                analytics.sendReport(buildPlaybackReport());
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (playbackRequest != null && playbackRequest.drmInfo.offline
                && !playbackRequest.trackSelectionAllowed) {
            // Offline locked content is marked deletable again on stop. The position reporters
            // clear that mark while playing.
            persistKey(playbackRequest.drmInfo.videoId);
        }
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        if (connectivityMonitor != null) {
            connectivityMonitor.cancel();
        }

        mainHandler.removeCallbacks(resumeTask);

        playbackRequest = null;
        contentKey = null;
        sessionKey = null;
        cacheKey = null;
        pendingPosition = 0;
        cueGroup = null;
        availableSubtitles.clear();

        // Statistics are reset here so the next prepare starts counting from zero.
        lastSecond = 0;
        totalPlayed = 0;
        totalCovered = 0;
        playedSeconds = new int[0];

        firstReady = false;
        playStarted = false;
    }

    private void persistKey(String key) {
        progressStore.setCanDelete(key, true);
    }

    @Override
    public void release() {
        // released is set before the player is released, so a 6121 error raised during release is
        // ignored.
        released = true;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    // getters/setters
    @Override
    public void addListener(PlayerHost.PlaybackListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PlayerHost.PlaybackListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public void setEventListener(i5.h_2 outputListener) {
        subtitleOutput = outputListener;
    }

    @Override
    public void setAnnotationListener(AnnotationListener annotationListener) {
        captionListener = annotationListener;
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener sizeListener) {
        videoSizeListener = sizeListener;
    }

    @Override
    public void setMetadata(PlayerMetadata metadata) {

    }

    @Override
    public void setPlaying(boolean drivenPlay) {
        try {
            if (analytics != null) {
                EventReporter.reportPlayerEvent(analytics, drivenPlay ? "play" : "pause");
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        if (exoPlayer != null) {
            exoPlayer.c(drivenPlay);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (exoPlayer != null) {
            c0_2 requestedParameters =
                    speed > 0 ? new c0_2(speed, 1) : c0_2.d;
            exoPlayer.g(requestedParameters);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        return exoPlayer != null ? exoPlayer.b().a : 1.f;
    }

    @Override
    public void seekTo(long request) {
        try {
            if (analytics != null) {
                // The cast applies before the division, so the value reported is whole seconds of
                // the int-cast request.
                EventReporter.reportSeek(analytics, true, (int) request / 1000);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        if (exoPlayer != null) {
            exoPlayer.u(request);
            final String contentKey = String.valueOf(exoPlayer.getCurrentPosition());
            // The position is read right after the seek and stored on the playback thread.
            playbackHandler.post(() -> reportPosition(contentKey));
        }
    }

    private void reportPosition(String position) {
        try {
            String key = playbackRequest.drmInfo.playbackInfo;
            progressStore.updateResumePosition(key == null ?
                    playbackRequest.drmInfo.videoId : VdoUtils.extractVideoId(key), position);
            if (playbackRequest.drmInfo.offline && !playbackRequest.trackSelectionAllowed) {
                progressStore.setCanDelete(playbackRequest.drmInfo.videoId, false);
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null) {
            return exoPlayer.getDuration();
        }
        return 0L;
    }

    @Override
    public long getCurrentPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0L;
    }

    @Override
    public long getBufferedPosition() {
        if (exoPlayer != null) {
            return exoPlayer.D();
        }
        return 0L;
    }

    @Override
    public CueInfo getCurrentCues() {
        return cueGroup;
    }

    @Override
    public boolean isAudioOnly() {
        boolean audioOnly;
        if (exoPlayer != null) {
            audioOnly = exoPlayer.d();
        } else {
            audioOnly = playbackRequest != null && playbackRequest.drmInfo.autoplay;
        }
        return audioOnly;
    }

    public boolean isScreenAtLeast(int minWidth, int minHeight) {
        boolean screenAtLeast = false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            if (dm.widthPixels >= minWidth && dm.heightPixels >= minHeight) {
                screenAtLeast = true;
            }
        }
        return screenAtLeast;
    }

    @Override
    public PlayerOption getSettings() {
        return settings;
    }

    @Override
    public boolean isCaptionFallbackNeeded() {
        return isCaptionTrackMissing();
    }

    protected abstract PlaybackError toPlaybackError(b0_2 error);

    /**
     * Checks whether a given format can be properly handled by the available
     * media codecs.
     */
    private boolean isFormatSupported(h4.t_2 format) {
        try {
            List<c5.o_2> decoders = c5.s_2.a.a(
                    format.l, true, false);
            // When no decoder is listed, the format is treated as supported. Any exception while
            // reading decoder info also returns true.
            if (decoders.isEmpty()) {
                return true;
            }
            for (c5.o_2 codecInfo : decoders) {
                // a landscape format has to fit the decoder, a portrait one the screen
                if (codecInfo.n(format) &&
                        ((format.q >= format.r && codecInfo.v(format.q, format
                                .r, format.s)) ||
                                ((format.r > format.q) && isScreenAtLeast(format.q, format
                                        .r)))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // decoder information cannot be read: assume the device supports it
            return true;
        }
    }

    /**
     * Reports track support to analytics
     */
    private void reportTrackSupport(MediaTrack2[] availableTracks, MediaTrack2[] unsupportedTracks) {
        try {
            if (analytics != null) {
                for (MediaTrack2 track : availableTracks) {
                    reportTrack(track, "yes");
                }
                for (MediaTrack2 track : unsupportedTracks) {
                    reportTrack(track, "no");
                }
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void reportTrack(MediaTrack2 availableTrack, String supported) {
        try {
            JSONObject track = new JSONObject();
            track.put("type", availableTrack.type);
            track.put("codec", availableTrack.codec);
            track.put("height", availableTrack.height);
            track.put("width", availableTrack.width);
            track.put("supported", supported);
            analytics.addTrackInfo(track.toString());
        } catch (JSONException e) {
            VdoUtils.logError(TAG,
                    "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    private void loadSubtitlesAsync(String trackname, String prefix, SearchResultListener listener) {
        new Thread(() -> parseSubtitles(trackname, listener, prefix)).start();
    }

    private void parseSubtitles(String trackname, SearchResultListener listener, String prefix) {
        List<SearchResult> filteredPages = new ArrayList<SearchResult>();
        // search cache
        if (!subtitleCache.containsKey(trackname)) {
            CaptionFile captions;
            try {
                URL url;
                // A name without an http or https scheme is opened as a local file path.
                if (!trackname.contains("https://") && !trackname.contains("http://")) {
                    url = new URL("file://" + trackname);
                } else url = new URL(trackname);
                InputStream input = url.openStream();
                SubtitleParser parser = new SubtitleParser();
                captions = parser.parse(input);
            } catch (Exception e) {
                VdoUtils.logInfo(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                // Parse and open errors are delivered on the main thread, with their kind taken
                // from the exception type.
                new Handler(Looper.getMainLooper()).post(() -> reportSubtitleError(e, listener));
                return;
            }
            filteredPages.addAll(captions.getCues());
            subtitleCache.put(trackname, captions);
        } else {
            if (subtitleCache != null && subtitleCache.get(trackname) != null) {
                CaptionFile captions = subtitleCache.get(trackname);
                if (captions != null) {
                    filteredPages.addAll(captions.getCues());
                }
            }
        }

        List<SearchResult> temp = new ArrayList<>();
        for (SearchResult page : filteredPages) {
            // The match is a case-insensitive substring test, and cues with null text are skipped.
            if (page.getText() != null && page.getText().toLowerCase().contains(prefix.toLowerCase())) {
                temp.add(page);
            }
        }

        List<SearchResult> finalFilteredPages = temp;
        // post to ui thread
        new Handler(Looper.getMainLooper()).post(() -> deliverSubtitles(listener, finalFilteredPages));
    }

    private static void deliverSubtitles(SearchResultListener listener, List<SearchResult> pages1) {
        listener.onResults(pages1);
    }

    private static void reportSubtitleError(Exception e, SearchResultListener listener) {
        SearchResultListener.ErrorType searchResultError;
        if (e instanceof UnknownHostException) {
            searchResultError = SearchResultListener.ErrorType.NETWORK_ERROR;
        } else if (e instanceof MalformedURLException) {
            searchResultError = SearchResultListener.ErrorType.INVALID_FILE_URL;
        } else {
            searchResultError = SearchResultListener.ErrorType.UNABLE_TO_PARSE_CAPTION_FILE;
        }
        listener.onError(searchResultError);
    }

    @Override
    public void loadCaptions(String request, SearchResultListener listener) {
        // The index among selected caption tracks is used to pick from availableSubtitles, so both
        // lists must be in the same order. An index past the list end calls neither callback.
        int selectedCaptionIndex = getCaptionIndex();
        if (selectedCaptionIndex < 0) {
            listener.onError(SearchResultListener.ErrorType.CAPTION_NOT_SELECTED);
        } else if (selectedCaptionIndex < availableSubtitles.size()) {
            String file = availableSubtitles.get(selectedCaptionIndex).getUrl();
            loadSubtitlesAsync(file, request, listener);
        }
    }

    void applyCaptionData(String encoded) throws UnsupportedEncodingException, JSONException {
        // The input is Base64 without line wraps holding UTF-8 text. An empty result notifies
        // nobody.
        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
        String raw = new String(decoded, "UTF-8");
        TextOverlay[] annotations = VdoUtils.parseTextOverlays(raw);
        if (annotations.length == 0) {
            return;
        }
        mainHandler.post(() -> notifyCaptions(annotations));
    }

    /**
     * Reports an error that happened before playback started
     */
    private void reportSessionError(PlaybackError playbackError) {
        try {
            if (analytics != null) {
                EventReporter.reportLoadError(analytics, TAG,
                        VdoUtils.getNetworkType(context),
                        playbackError);
            }
        } catch (JSONException | NullPointerException e) {
            // should not break the flow
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        // notify app
        for (PlayerHost.PlaybackListener listener : listeners) {
            if (playbackRequest != null) {
                listener.onLoadError(
                        playbackRequest.drmInfo, new ErrorDescription(playbackError.errorCode,
                                playbackError.message, playbackError.httpInfo.statusCode));
            }
        }
    }

    @Override
    public void setSource(MediaSource source) {

    }

    boolean isSurfaceError(Throwable e) {
        // The whole cause chain is walked, looking for a state or argument exception whose message
        // mentions setSurface.
        while (e != null) {
            if (e instanceof IllegalStateException || e instanceof IllegalArgumentException) {
                String message = e.getMessage();
                if (message != null && message.contains("setSurface")) {
                    return true;
                }
            }
            e = e.getCause();
        }
        return false;
    }

    void cacheSubtitle(String name) {
        OverlayCache.getInstance().put(name);
    }

    void clearCaches() {
        OverlayCache.getInstance().clear();
    }

    void resolveResumePosition(Interval storedInterval) {
        KeySource keySource = KeySource.NONE;
        resumePosition = 0;

        try {
            String contentKey = playbackRequest.drmInfo.playbackInfo;
            this.contentKey = contentKey == null ? playbackRequest.drmInfo.videoId
                    : VdoUtils.extractVideoId(contentKey);
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        int position;
        // A stored pair holds the position text and the time it was saved. If the text cannot be
        // parsed, the position becomes -1.
        Pair<String, Date> pair = progressStore.getResumePair(contentKey);
        if (pair != null) {
            try {
                position = Integer.parseInt(pair.first);
                keySource = KeySource.CLIENT;

                // the server position wins once the stored one is too old
                long optionalStart = storedInterval.positionMs;
                long optionalEnd = storedInterval.maxAgeMs;
                // A stored position older than maxAgeMs gives way to the server position. For
                // example, with maxAgeMs 86400000 and a pair saved two days ago, positionMs is
                // used. A maxAgeMs of 0 turns this check off.
                if (optionalEnd != 0L && optionalEnd
                        < (System.currentTimeMillis() - pair.second.getTime())) {
                    position = (int) optionalStart;
                    keySource = KeySource.SERVER;
                }
            } catch (Exception e) {
                position = -1;
            }
        } else {
            // With no stored row, the server position is used and written back, so the next call
            // finds a pair.
            position = (int) storedInterval.positionMs;
            progressStore.insertResumePosition(this.contentKey,
                    String.valueOf(position));
            if (position != 0) {
                keySource = KeySource.SERVER;
            } else {
                keySource = KeySource.NONE;
            }
        }

        resumePosition = 0;

        int requested = playbackRequest.drmInfo.resumePosition;
        if (!playbackRequest.drmInfo.resumeEnabled) {
            FeatureSet features = getSettings().getFeatures();
            Objects.requireNonNull(features);
            PlaybackFeatures playbackFeatures = features.getPlaybackFeatures();
            Objects.requireNonNull(playbackFeatures);
            resumeAllowed = Boolean.TRUE.equals(playbackFeatures.getResumeEnabled());
        } else {
            resumeAllowed = true;
        }

        int restore = playbackRequest.drmInfo.resumePosition;
        int override = playbackRequest.restorePosition;
        // A positive restorePosition overrides the config's resumePosition. The key source is SDK
        // only when restorePosition is 0.
        if (override > 0) {
            restore = override;
        }

        pendingSeek = false;
        if (resumeAllowed) {
            if (restore > 0) {
                VdoUtils.logInfo(TAG, "restore to " +
                        restore);
                resumePosition = restore;
                if (playbackRequest.restorePosition == 0) {
                    keySource = KeySource.SDK;
                } else {
                    keySource = KeySource.NONE;
                }
            } else if (requested >= 0) {
                VdoUtils.logInfo(TAG, "resume to " +
                        requested);
                resumePosition = requested;
                keySource = KeySource.SDK;
            } else {
                VdoUtils.logInfo(TAG, "resume to " +
                        position);
                resumePosition = position;
                pendingSeek = true;
            }
        } else {
            if (restore > 0) {
                VdoUtils.logInfo(TAG, "restore to " +
                        restore);
                resumePosition = restore;
                if (playbackRequest.restorePosition == 0) {
                    keySource = KeySource.SDK;
                } else {
                    keySource = KeySource.NONE;
                }
            } else if (requested >= 0) {
                VdoUtils.logInfo(TAG,
                        "resume to " + requested);
                resumePosition = requested;
                keySource = KeySource.SDK;
            }
        }

        // initiate seek task
        mainHandler.post(resumeTask);
        // The resume source is reported only for a real, nonzero position that came from a known
        // source.
        if (analytics != null && keySource != KeySource.NONE && resumePosition != 0) {
            analytics.setResumeSource(
                    keySource.label()
            );
        }

        // start position reporter
        schedulePositionReport();
    }

    private void schedulePositionReport() {
        mainHandler.removeCallbacks(positionReporter);
        mainHandler.post(positionReporter);
    }

    @Override
    public void reportIntegrityFailure() {

        HttpInfo httpInfo = new HttpInfo("adb", -1,
                null, null);
        PlaybackError playbackError = new PlaybackError(1202,
                ErrorMessages.getErrorMessage(1202), httpInfo);
        // The error is queued before stop is posted, so it is handled while stopped is still
        // false.
        mainHandler.obtainMessage(MSG_WHAT_PLAYBACK_ERROR, playbackError).sendToTarget();

        // clean up immediately to avoid license acquisition
        mainHandler.post(this::stop);
    }
}
