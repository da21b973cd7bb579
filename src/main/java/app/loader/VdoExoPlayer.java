/*
 * Runs one ExoPlayer playback session and leaves the media source and the error mapping to a
 * subclass. prepare stores the request, restarts the heartbeat and integrity check, and calls
 * prepareSource; handleMessage then runs startPlayback on a MSG_WHAT_START_PLAYBACK message, which
 * builds the track selector, the data sources, optional clipping, the renderers and the load
 * control. Player, DRM and load callbacks are turned into Messages on mainHandler, so
 * handleMessage informs listeners and analytics on the main thread, while database work for resume
 * positions runs on a private HandlerThread. Repeating runnables tick progress every 500 ms, send
 * a heartbeat every 15 s and save the position every 5 s. stop resets the per-session state, and
 * release and release2 tear the instance down.
 */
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

import androidx.collection.ArraySet;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ClippingMediaSource;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.common.collect.ImmutableList;

import playback.meta.ErrorMessages;
import playback.meta.PlayerConfig;
import playback.meta.MetaParser;
import playback.meta.ControlsConfig;

import app.database.DbAdapter;

import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.LoadEventInfo;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.VideoSize;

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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.DefaultRenderersFactory;

import app.player2.Caption;
import model.Constants;
import app.player2.MediaItem;
import app.player2.MediaTrack2;
import app.player2.PlayerOption;

import androidx.media3.exoplayer.analytics.PlaybackStatsListener;

import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import drm.session.SessionHandler;

import app.vdo.util.VdoUtils;

import app.video.MediaSource;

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

import com.ralronia.aegis.player.Player;

/**
 * Common player engine backed by an ExoPlayer instance. Subclasses prepare the
 * source and build the media source for a specific kind of playback.
 */
public abstract class VdoExoPlayer implements PlayerApi, Handler.Callback, IntegrityChecker.Callback {

    /**
     * Used as the log tag, as the name of the playback HandlerThread, and as an argument to the
     * user agent and error reports.
     */
    private static final String TAG = "VdoExo";

    // handler message codes
    static final int MSG_WHAT_SESSION_ERROR = 1;
    /**
     * handleMessage runs startPlayback for this code unless the instance is stopped or released;
     * any throwable it catches from startPlayback comes back as a MSG_WHAT_SESSION_ERROR.
     */
    static final int MSG_WHAT_START_PLAYBACK = 2;
    /**
     * Posted once per session, on the first STATE_READY, and handled as the start of playback.
     */
    static final int MSG_WHAT_READY = 101;
    /**
     * arg1 is 1 when the player enters buffering and 0 when it moves from buffering to ready.
     */
    static final int MSG_WHAT_BUFFERING = 102;
    /**
     * Carries a PlaybackError for failures after playback has started, and for an integrity
     * failure.
     */
    static final int MSG_WHAT_PLAYBACK_ERROR = 103;
    /**
     * obj is a Pair of all usable tracks (collectTracks) and the currently selected ones
     * (buildTrackList).
     */
    static final int MSG_WHAT_TRACKS_CHANGED = 104;
    /**
     * arg1 is playWhenReady as 1 or 0 and arg2 is the ExoPlayer state.
     */
    static final int MSG_WHAT_NOTIFY_STATE = 105;
    /**
     * Sent when ExoPlayer reaches STATE_ENDED; dropped by handleMessage once stopped.
     */
    static final int MSG_WHAT_VIDEO_ENDED = 106;
    /**
     * obj is the new speed as a boxed Float.
     */
    static final int MSG_WHAT_SPEED_CHANGED = 107;
    /**
     * Raw player error; handleMessage re-posts it as a session error before playback starts, or as
     * a playback error after.
     */
    static final int MSG_WHAT_PLAYER_ERROR = 108;

    // state
    protected Context context;
    /**
     * Attached to the player in startPlayback and dropped in release2.
     */
    private SurfaceView surfaceView;

    /**
     * Uses this instance as its Callback, so every MSG_WHAT_* goes to handleMessage on the main
     * looper; it also runs the repeating runnables.
     */
    final Handler mainHandler;
    /**
     * Started in the constructor and quit in release2; each instance owns one such thread.
     */
    private final HandlerThread playbackThread;
    /**
     * Runs resolveResumePosition and the position writes from seekTo off the main thread; nulled
     * in release2.
     */
    private Handler playbackHandler;
    /**
     * Replaced on each prepare; a failure comes back through reportIntegrityFailure, and stop
     * cancels it.
     */
    private IntegrityChecker connectivityMonitor;
    /**
     * A copy-on-write set, so the notify loops can run while a listener adds or removes itself,
     * and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Player.EventListener> listeners;
    /**
     * Receives the TextOverlay arrays decoded by applyCaptionData.
     */
    AnnotationListener captionListener;
    /**
     * loadCaptions indexes this list with the position that getCaptionIndex finds among caption
     * tracks, so it must follow the same order; cleared by stop and release2.
     */
    final ArrayList<Caption> availableSubtitles;
    /**
     * Receives every CueGroup from onCues; set through setEventListener.
     */
    private TextOutput subtitleOutput;
    /**
     * Receives only video sizes with positive width and height.
     */
    private VideoSizeListener videoSizeListener;

    /**
     * Supplied by the constructor and closed in release2; many calls check it for null before use.
     */
    final SessionHandler analytics;
    /**
     * Built with keepHistory off and no callback; stop reports its combined stats.
     */
    private final PlaybackStatsListener eventMetrics;

    /**
     * Stores the resume position and a can-delete flag per content key, the key being the id taken
     * from videoId or, without one, the origin.
     */
    private final DbAdapter progressStore;

    /**
     * Set by prepare and nulled by stop, so callbacks that arrive after stop must check it.
     */
    PlaybackConfig playbackRequest;
    /**
     * Written by resolveResumePosition; getResumePosition reads it, so it must be set before that
     * lookup.
     */
    String contentKey;
    String mediaTitle;
    String mediaDescription;
    /**
     * resumeTask seeks only when this is more than 5000 ms past resumePosition.
     */
    int mediaDuration;
    /**
     * Returned as-is by getCurrentCues.
     */
    MediaItem currentMedia;
    private ExoPlayer exoPlayer;
    /**
     * Rebuilt on each startPlayback; the track methods return empty results while it is null.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * One-shot guard: the first root-cause error calls resume() and clears it, and reaching
     * STATE_READY sets it again.
     */
    private boolean readyToRecover = true;
    /**
     * Filled by collectTracks with the bitrate of each video format seen, including unsupported
     * ones, and used for the heartbeat quality label.
     */
    private Set<Integer> trackIds = new HashSet<>();

    /**
     * Holds the Interval used by resolveResumePosition: start is taken as a position and end as a
     * maximum age for a stored one; null means none is known.
     */
    MutableLiveData<Interval> sessionLiveData = new MutableLiveData<>();

    /**
     * Its player config is read in startPlayback, collectTracks and resolveResumePosition, so it
     * has to be set before playback starts.
     */
    PlayerOption settings;

    // listener for player events
    private AnalyticsListener eventListener = new AnalyticsListener() {
        // Decoder names go both to analytics and to the log; a failure while reporting is logged
        // and kept inside the callback.
        @Override
        public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs, long totalDurationMs) {
            try {
                PlayerEventReporter.reportAudioCodec(analytics, decoderName);
                VdoUtils.logInfo("acdc", decoderName);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        // Same handling as the audio decoder: report, log, and swallow a reporting failure.
        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                       long initializationDurationMs, long totalDurationMs) {
            try {
                PlayerEventReporter.reportVideoCodec(analytics, decoderName);
                VdoUtils.logInfo("vcdc", decoderName);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    };

    // underlying media
    private androidx.media3.exoplayer.source.MediaSource mediaSource;
    /**
     * Tracks requested by the caller, applied once on the next onTracksChanged and then cleared;
     * null for requests that have source.muted without autoPlay.
     */
    MediaTrack2[] pendingTracks;

    /**
     * Target of resumeTask's seek, set by resolveResumePosition.
     */
    private int resumePosition = 0;
    /**
     * Rebuilt by every collectTracks call with the video tracks that fail isFormatSupported; the
     * DRM callback reports them as unsupported.
     */
    private ArraySet<MediaTrack2> unsupportedTracks = new ArraySet<>();

    /**
     * Set only when the resume falls back to the stored position, that is when resumeAllowed holds
     * and neither a restore nor a requested position applies.
     */
    boolean pendingSeek = false;
    boolean resumeAllowed = false;
    /**
     * Concurrent map because parseSubtitles runs on its own thread for each request; keyed by the
     * caption URL or path as given.
     */
    private final ConcurrentHashMap<String, CaptionFile> subtitleCache = new ConcurrentHashMap<String, CaptionFile>();

    // running status
    private volatile int playbackState = androidx.media3.common.Player.STATE_IDLE;
    /**
     * One-shot per session: the first STATE_READY sends MSG_WHAT_READY and sizes playedSeconds;
     * stop resets it.
     */
    private volatile boolean firstReady = false;
    /**
     * Decides whether an error counts as a load error or a playback error; also lets only one
     * session error through.
     */
    private volatile boolean playStarted = false;
    /**
     * Once set, handleMessage drops queued ready, ended, session and playback error messages;
     * prepare clears it.
     */
    volatile boolean stopped = false;
    /**
     * Set by release; it skips a later MSG_WHAT_START_PLAYBACK and suppresses error code 6121.
     */
    private boolean released = false;

    // statistics
    private long totalPlayed = 0;
    /**
     * Count of distinct seconds reached in order, at most playedSeconds.length.
     */
    private long totalCovered = 0;
    /**
     * Whole second seen on the previous tick; a played second must be exactly one more.
     */
    private long lastSecond = 0;
    /**
     * One counter per second of media, sized on first ready; a value above 1 means that second was
     * played more than once.
     */
    private int[] playedSeconds = new int[0];
    /**
     * Runs on the main thread every 500 ms once posted from the first STATE_READY, sending
     * progress and buffer updates and counting played seconds.
     */
    private Runnable progressTicker = new Runnable() {

        // Kept between ticks so a listener is called only when the value has moved.
        private long lastPosition = 0L;
        private long lastBufferedPosition = 0L;

        @Override
        public void run() {
            // read current + buffered position
            long position = getCurrentPosition();
            // Both reads return 0 while there is no player.
            long bufferedPosition = getBufferedPosition();

            // notify progress state
            if (position != lastPosition) {
                // Progress goes out only when the position changed since the last tick, so a
                // paused player sends no onProgress calls.
                for (Player.EventListener listener : listeners) {
                    listener.onProgress(position);
                }
            }
            // Buffer updates follow the same rule, independently of the position.
            if (bufferedPosition != lastBufferedPosition) {
                for (Player.EventListener listener : listeners) {
                    listener.onBufferUpdate(bufferedPosition);
                }
            }
            lastPosition = position;
            lastBufferedPosition = bufferedPosition;

            // update stats
            int current = (int) TimeUnit.MILLISECONDS.toSeconds(position);
            // The try keeps a failing counter or analytics call from stopping the ticker.
            try {
                // A second is counted only when the tick lands exactly on the next whole second.
                // With ticks every 500 ms, positions 4200 then 4700 stay in second 4 and 5100
                // counts second 5; a seek from 10 s to 60 s counts nothing.
                if (current == lastSecond + 1) {
                    totalPlayed++;
                    // Seconds outside the array add to totalPlayed but not coverage; the array is
                    // empty when the duration is unknown, 0 or at least three hours.
                    if (current < playedSeconds.length) {
                        // The first visit marks the second and raises totalCovered; later visits
                        // only raise its counter.
                        if (playedSeconds[current] == 0) {
                            playedSeconds[current] = 1;
                            totalCovered++;
                        } else {
                            // already covered
                            playedSeconds[current]++;
                        }
                        // Second 0 is never sent to recordCoverage.
                        if (current > 0) {
                            // Read into a local so the null check and the call use the same
                            // reference.
                            SessionHandler analytics = VdoExoPlayer.this.analytics;
                            if (analytics != null) {
                                analytics.recordCoverage(current);
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally {
                // Runs even after a failure, so a skipped or backward second re-bases the counting
                // from where playback now is.
                lastSecond = current;
            }
            // Reposts itself, so it runs until release2 removes it.
            mainHandler.postDelayed(progressTicker, 500);
        }
    };

    /**
     * Reports playback information for analytics
     */
    private Runnable heartbeatTask = new Runnable() {
        // Posted by prepare and repeating every 15 s; each run adds one report built by
        // buildPlaybackReport.
        @Override
        public void run() {
            try {
                if (analytics != null) {
                    analytics.addBeat(buildPlaybackReport());
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            } finally {
                // Rescheduled in finally, so a failed report does not stop the beats.
                mainHandler.postDelayed(heartbeatTask, 15000);
            }
        }
    };

    /**
     * Called on the thread that built the player; most callbacks post to mainHandler, so
     * handleMessage can apply its stopped and playStarted rules to them.
     */
    private androidx.media3.common.Player.Listener playerListener = new androidx.media3.common.Player.Listener() {

        @Override
        public void onTracksChanged(Tracks trackGroups) {
            // collectTracks also resets unsupportedTracks and trackIds and may change the max
            // video bitrate, so the order of these two calls matters.
            MediaTrack2[] tracks = collectTracks();
            MediaTrack2[] supportedTracks = buildTrackList();
            // notify track changes
            VdoExoPlayer.this.mainHandler.obtainMessage(MSG_WHAT_TRACKS_CHANGED,
                    Pair.create(tracks, supportedTracks)).sendToTarget();

            // A JSON failure here is logged and does not stop the pending selections below.
            try {
                PlayerEventReporter.reportTrackChange(analytics, supportedTracks);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // apply any pending track selection
            PlaybackConfig config = playbackRequest;
            // Pending tracks are applied only when source.muted is off or autoPlay is on, the same
            // condition that allows quality limits in startPlayback.
            if (!config.source.muted || config.autoPlay) {
                if (pendingTracks != null && pendingTracks.length > 0) {
                    VdoUtils.logInfo(TAG, "restore selections");
                    for (MediaTrack2 track : pendingTracks) {
                        try {
                            // Each track is applied on its own; a null failure for one does not
                            // stop the rest.
                            selectTrack(track);
                        } catch (NullPointerException e) {
                            VdoUtils.logError(TAG, Log.getStackTraceString(e));
                        }
                    }
                    // Cleared after one pass so that later track changes do not override choices
                    // made since.
                    pendingTracks = null;
                }
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Logged with Locale.US so the number format does not depend on the device locale.
            VdoUtils.logInfo(TAG, String.format(Locale.US, "size: %d x %d (pr %f)",
                    videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio));
            try {
                PlayerEventReporter.reportVideoSize(analytics, videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            VideoSizeListener listener = videoSizeListener;
            // A zero size is reported to analytics but not to the listener.
            if (videoSize.width > 0 && videoSize.height > 0 && listener != null) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            // A local copy so a concurrent setEventListener(null) cannot clear it between the
            // check and the call.
            TextOutput output = subtitleOutput;
            if (output != null) {
                output.onCues(cueGroup);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            // Only logged; loading changes send no message.
            VdoUtils.logInfo(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The state is read from the player at this point and posted along with the new
            // playWhenReady.
            mainHandler.obtainMessage(MSG_WHAT_NOTIFY_STATE, playWhenReady ? 1 : 0,
                    exoPlayer.getPlaybackState()).sendToTarget();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Logs playWhenReady and the state name on every change.
            VdoUtils.logInfo(TAG, "state changed: " + exoPlayer.getPlayWhenReady() + " " + VdoUtils.getPlaybackStateName(state));

            // The previous state is kept so buffering start and end can be told from repeated
            // reports of the same state.
            int previousState = playbackState;
            playbackState = state;
            switch (state) {
                // Ended only posts a message; listeners and analytics are told in handleMessage.
                case androidx.media3.common.Player.STATE_ENDED:
                    Message endedMessage = mainHandler.obtainMessage(MSG_WHAT_VIDEO_ENDED);
                    endedMessage.sendToTarget();
                    break;
                // Idle is logged and sends no message of its own; the state message at the end
                // still goes out.
                case androidx.media3.common.Player.STATE_IDLE:
                    VdoUtils.logInfo(TAG, "unexpected state : " + VdoUtils.getPlaybackStateName
                            (state));
                    break;
                case androidx.media3.common.Player.STATE_BUFFERING:
                    // The buffering-start message is sent only on entering buffering, not on
                    // repeated reports of it.
                    if (previousState != androidx.media3.common.Player.STATE_BUFFERING) {
                        Message bufferingMessage = mainHandler.obtainMessage
                                (MSG_WHAT_BUFFERING, 1, 0);
                        bufferingMessage.sendToTarget();
                    }
                    break;
                case androidx.media3.common.Player.STATE_READY:
                    // Reaching ready re-arms the one-shot recovery used by the error handler.
                    readyToRecover = true;
                    if (!firstReady) {
                        firstReady = true;
                        mainHandler.obtainMessage(MSG_WHAT_READY).sendToTarget();

                        // With a known duration under three hours, e.g. 95000 ms, the array gets
                        // 95 slots; an unknown duration or one of three hours or more gives 0
                        // slots.
                        long duration = getDuration();
                        int maxSeconds = (duration > 0 && duration < 10800000L ?
                                (int) TimeUnit.MILLISECONDS.toSeconds(duration) : 0);
                        playedSeconds = new int[maxSeconds];
                        // A fresh int array already holds zeros; the fill leaves it unchanged.
                        Arrays.fill(playedSeconds, 0);

                        // start tracking progress
                        mainHandler.post(progressTicker);
                    }
                    // The buffering-end message is sent only on moving from buffering to ready.
                    if (previousState == androidx.media3.common.Player.STATE_BUFFERING) {
                        Message bufferingMessage = mainHandler.obtainMessage
                                (MSG_WHAT_BUFFERING, 0, 0);
                        bufferingMessage.sendToTarget();
                    }
                    break;
            }

            // Sent for every state change, after any ready, buffering or ended message, so
            // listeners get the state message last.
            boolean playWhenReady = exoPlayer.getPlayWhenReady();
            mainHandler.obtainMessage(MSG_WHAT_NOTIFY_STATE, playWhenReady ? 1 : 0,
                    state).sendToTarget();
        }

        @Override
        public void onRenderedFirstFrame() {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            // Only the speed is passed on; pitch changes are not reported.
            VdoUtils.logInfo(TAG, "params changed");
            // handleMessage casts obj back to Float.
            mainHandler.obtainMessage(MSG_WHAT_SPEED_CHANGED, Float.valueOf(params.speed)).sendToTarget();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The subclass maps the ExoPlayer exception to a PlaybackError, whose errorCode drives
            // the choices below.
            PlaybackError playbackError = toPlaybackError(error);
            // expired keys: ask for a playback retry
            switch (playbackError.errorCode) {
                case 2036:
                case 2039: {
                    // These two codes become a local broadcast asking the app to retry; no error
                    // is reported to listeners.
                    Intent intent = new Intent("vdo-action-retry-playback");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return;
                }
            }
            // Root-cause errors trigger a single resume() attempt. A second one before the player
            // reaches ready is reported as usual.
            if (readyToRecover && Arrays.asList(Constants.ROOT_CAUSE_ERRORS).contains(playbackError.errorCode)) {
                // try recovery once
                readyToRecover = false;
                // resume() prepares the same player again and sets playWhenReady; if the error
                // repeats before STATE_READY it goes through as a normal error.
                resume();
                return;
            }
            // ignore this error once the player is released
            if (released && playbackError.errorCode == 6121) {
                // Code 6121 is dropped only after release; in any other case it is reported.
                return;
            }
            // handleMessage decides whether this becomes a session or a playback error.
            mainHandler.obtainMessage(MSG_WHAT_PLAYER_ERROR, playbackError).sendToTarget();
        }
    };

    // listeners/callbacks
    private MediaSourceEventListener mediaSourceListener = new MediaSourceEventListener() {

        @Override
        public void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        }

        @Override
        public void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                      IOException error, boolean wasCanceled) {
            // Only logged; whether the load is retried or becomes a player error is left to
            // ExoPlayer.
            VdoUtils.logError(TAG, "load error "
                    + loadEventInfo.dataSpec.toString()
                    + "\ntype " + mediaLoadData.dataType
                    + ", trackType " + mediaLoadData.trackType
                    + ", canc " + wasCanceled);
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            // Cancelled loads are logged at info level and not treated as errors.
            VdoUtils.logInfo(TAG, "load cancelled "
                    + loadEventInfo.dataSpec.toString()
                    + "\ntype " + mediaLoadData.dataType
                    + ", trackType " + mediaLoadData.trackType);
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
            // Logs the data spec of each load as it starts.
            VdoUtils.logInfo(TAG, "start " + loadEventInfo.dataSpec.toString());
        }
    };

    /**
     * Registered in startPlayback with observeForever; removed by clearPreviousSession and
     * release2.
     */
    Observer<Interval> sessionObserver = new Observer<Interval>() {
        private void applyInterval(Interval interval) {
            // All resume decisions live in resolveResumePosition; this only forwards to it.
            resolveResumePosition(interval);
        }

        @Override
        public void onChanged(Interval sessionInterval) {
            // The interval is applied on the playback thread, not the main thread.
            // A cleared interval (null, see clearPreviousSession) means none is known yet.
            if (sessionInterval != null) {
                // resolveResumePosition reads and writes the database, so it runs on the playback
                // thread.
                playbackHandler.post(() -> applyInterval(sessionInterval));
            }
        }
    };

    /**
     * Posted to mainHandler by resolveResumePosition and removed by stop.
     */
    Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            // Restores the requested playWhenReady before seeking, since a retry through resume()
            // may have set it to true.
            exoPlayer.setPlayWhenReady(playbackRequest.playWhenReady);
            // The saved position is used only when mediaDuration is more than 5000 ms ahead of
            // it. For example, duration 20000 and resume 10000 seeks to 10000; duration 12000 seeks
            // to 0.
            seekTo(mediaDuration - resumePosition > 5000 ? resumePosition : 0);
        }
    };

    /**
     * Added to the media source in startPlayback with a Handler made on the main thread, so these
     * callbacks run there.
     */
    DrmSessionEventListener drmListener = new DrmSessionEventListener() {

        private void applyInterval(Interval sessionInterval) {
            resolveResumePosition(sessionInterval);
        }

        @Override
        public void onDrmSessionAcquired(int windowIndex, MediaPeriodId mediaPeriodId, int state) {
            try {
                // The superclass defaults do nothing; they are called before the reporting here.
                DrmSessionEventListener.super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state);
                PlayerEventReporter.reportDrmSession(analytics, "Session Acquired");

                // getTracks runs collectTracks, which rebuilds unsupportedTracks, so the lists
                // reported next come from this scan.
                MediaTrack2[] tracks = getTracks();
                if (unsupportedTracks != null) {
                    reportTrackSupport(tracks, unsupportedTracks.toArray(new MediaTrack2[0]));
                }

                // resolveResumePosition runs here with the current interval once a DRM session is
                // acquired, apart from any later change seen by sessionObserver.
                Interval value = sessionLiveData.getValue();
                PlaybackConfig config = playbackRequest;
                // Skipped for muted sources, for requests saved offline, and when no interval is
                // known.
                if (!config.source.muted && !config.savedOffline && value != null) {
                    playbackHandler.post(() -> applyInterval(value));
                }
            } catch (Exception e) {
                // Any failure is saved through the crash log and not rethrown into the player.
                DbAdapter.getInstance(context).logCrash(e, null, true);
            }
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysRestored(windowIndex, mediaPeriodId);
            // The DRM key and session callbacks below only report a label to analytics.
            PlayerEventReporter.reportDrmSession(analytics, "Key Restored");
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysRemoved(windowIndex, mediaPeriodId);
            PlayerEventReporter.reportDrmSession(analytics, "Keys Removed");
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmKeysLoaded(windowIndex, mediaPeriodId);
            PlayerEventReporter.reportDrmSession(analytics, "Key Loaded");
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaPeriodId mediaPeriodId, Exception error) {
            DrmSessionEventListener.super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error);
            PlayerEventReporter.reportDrmSession(analytics, "Session Manager Error");
        }

        @Override
        public void onDrmSessionReleased(int windowIndex, MediaPeriodId mediaPeriodId) {
            DrmSessionEventListener.super.onDrmSessionReleased(windowIndex, mediaPeriodId);
            PlayerEventReporter.reportDrmSession(analytics, "Session Released");
        }
    };

    /**
     * Started by schedulePositionReport and repeating every 5 s until stop or release2 removes it.
     */
    private Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            try {
                String contentKey = playbackRequest.source.videoId;
                // The position is saved as a string in milliseconds.
                String position = "" + exoPlayer.getCurrentPosition();
                // With no videoId the raw origin is the key. Otherwise the id is taken from
                // videoId. This must match reportPosition and resolveResumePosition so rows
                // line up.
                progressStore.updateResumePosition(contentKey == null ?
                        playbackRequest.source.origin : VdoUtils.extractVideoId(contentKey), position);
                // While these sources play, their row is marked as not deletable; stop sets it
                // back through persistKey.
                if (playbackRequest.source.muted && !playbackRequest.autoPlay) {
                    progressStore.setCanDelete(playbackRequest.source.origin, false);
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            // Rescheduled outside the try, so a failed write does not stop later ones.
            mainHandler.postDelayed(positionReporter, 5000);
        }
    };

    // ctor
    VdoExoPlayer(Context context, SurfaceView surfaceView, SessionHandler handler) {
        // The playback thread starts here, so every instance must be finished with release2 to
        // quit it.
        this.context = context;
        this.surfaceView = surfaceView;

        // Main-looper handler that dispatches messages to this instance's handleMessage.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        playbackThread = new HandlerThread(TAG);
        playbackThread.start();
        // Bound to the new thread's looper, so posted work runs in order on that thread.
        playbackHandler = new Handler(playbackThread.getLooper());
        listeners = new CopyOnWriteArraySet<>();
        availableSubtitles = new ArrayList<>();
        // Arguments: keep no history and give no callback; only the combined stats are read, in
        // stop.
        eventMetrics = new PlaybackStatsListener(false, null);
        analytics = handler;
        // Shared database adapter from its getInstance.
        progressStore = DbAdapter.getInstance(context);

    }

    /**
     * Drops references and stops all repeating work; the ExoPlayer instance itself is released by
     * release, not here.
     */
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
            // Analytics is closed before the scheduled reports are removed.
            analytics.close();
        }

        // Callbacks are removed while the fields still hold the runnables; once they are nulled,
        // removal by reference is no longer possible.
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler.removeCallbacks(positionReporter);
        // Stops interval changes from posting to the playback thread that is about to quit.
        sessionLiveData.removeObserver(sessionObserver);

        progressTicker = null;
        heartbeatTask = null;
        positionReporter = null;

        // Queued work is cleared first, so quitSafely has nothing left to run.
        playbackHandler.removeCallbacksAndMessages(null);
        playbackThread.quitSafely();
        playbackHandler = null;
    }

    /**
     * Begins a session: clears stopped, stores the request, lets the subclass prepare the source,
     * and restarts the heartbeat and the integrity check.
     */
    @Override
    public void prepare(PlaybackConfig playbackConfig) {
        // Cleared first so that messages from the new session are no longer dropped by
        // handleMessage.
        stopped = false;
        playbackRequest = playbackConfig;
        prepareSource(playbackConfig);

        // Removed before posting so repeated prepare calls keep a single heartbeat loop.
        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler.post(heartbeatTask);

        // restart the integrity check
        if (connectivityMonitor != null) {
            // A running checker from the previous session is cancelled before a new one is made.
            connectivityMonitor.cancel();
        }
        // No checker runs when source.keyboardControls is set or on a debug build; otherwise this
        // instance is its callback.
        if (!playbackConfig.source.keyboardControls && !VdoUtils.isDebugBuild(context)) {
            connectivityMonitor = new IntegrityChecker(context);
            connectivityMonitor.start(this);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Only the first session error is reported: it sets playStarted, so later ones, and
            // errors once stopped, are dropped.
            case MSG_WHAT_SESSION_ERROR:
                if (stopped) {
                    return true;
                }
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
                    // Runs on the main thread; Exception and NoClassDefFoundError are both caught
                    // and turned into a session error.
                    startPlayback();
                } catch (Exception | NoClassDefFoundError e) {
                    String errorMessage = Log.getStackTraceString(e);
                    VdoUtils.logError(TAG, errorMessage);
                    // A status of -1 and the stack trace go with the error so reports show where
                    // startup failed.
                    HttpErrorInfo httpInfo =
                            new HttpErrorInfo("startFail", -1, null, errorMessage);
                    int errorCode;
                    if (e instanceof UnsupportedDrmException) {
                        // UnsupportedDrmException maps to 1251 for an unsupported scheme and to 6151
                        // otherwise. Every other failure maps to 6101.
                        errorCode = ((UnsupportedDrmException) e).reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? 1251 : 6151;
                    } else {
                        errorCode = 6101;
                    }
                    // Posted, not reported directly, so the stopped check of
                    // MSG_WHAT_SESSION_ERROR still applies.
                    mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, new PlaybackError
                            (errorCode, ErrorMessages.getErrorMessage(errorCode), httpInfo)).sendToTarget();
                }
                return true;
            case MSG_WHAT_NOTIFY_STATE:
                // arg1 and arg2 come from the player listener.
                notifyPlayerState(message.arg1 != 0, message.arg2);
                return true;
            case MSG_WHAT_PLAYBACK_ERROR:
                // Errors that arrive after stop are dropped.
                if (stopped) {
                    return true;
                }
                reportError((PlaybackError) message.obj);
                return true;
            case MSG_WHAT_PLAYER_ERROR:
                VdoUtils.logError(TAG, "exo error");
                // For example, a failure before the first ready state reaches listeners as
                // onLoadError, while one after it reaches them as onPlayerError.
                if (!playStarted) { // error before play started
                    mainHandler.obtainMessage(MSG_WHAT_SESSION_ERROR, message.obj).sendToTarget();
                } else {
                    mainHandler.obtainMessage(MSG_WHAT_PLAYBACK_ERROR, message.obj).sendToTarget();
                }
                return true;
            case MSG_WHAT_BUFFERING:
                try {
                    // arg1 1 means buffering started, 0 that it ended.
                    if (analytics != null) {
                        PlayerEventReporter.reportBuffering(analytics, message.arg1 == 1);
                    }
                } catch (Exception e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
                return true;
            case MSG_WHAT_READY:
                if (stopped) {
                    return true;
                }
                // Marks playback as started, so later player errors are routed as playback errors.
                playStarted = true;
                onSessionStart();
                // load annotations, if needed
                PlaybackConfig config = playbackRequest;
                // Annotations are decoded only for muted sources without autoPlay that carry an
                // annotation code; a decode failure is logged and playback goes on.
                if (config.source.muted && config.annotationCode != null && !config.autoPlay) {
                    try {
                        applyCaptionData(config.annotationCode);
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
                    // The cast is unchecked; a wrong payload is caught as ClassCastException and
                    // logged.
                    Pair tracks = (Pair) message.obj;
                    notifyTracksChanged((MediaTrack2[]) tracks.first, (MediaTrack2[]) tracks.second);
                } catch (ClassCastException e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
                return true;
            case MSG_WHAT_SPEED_CHANGED:
                // Unboxes the Float posted by onPlaybackParametersChanged.
                notifySpeedChanged((Float) message.obj);
                return true;
            default:
                // Unknown codes return false, so the Handler falls back to its own handling.
                return false;
        }
    }

    /**
     * Called by prepare after playbackRequest is set.
     */
    protected abstract void prepareSource(PlaybackConfig config);

    /**
     * Called from startPlayback with the data source factory, the load listener, a main-thread
     * Handler and the user agent.
     */
    protected abstract androidx.media3.exoplayer.source.MediaSource createMediaSource(DataSource.Factory dataSourceFactory,
                                                 MediaSourceEventListener listener, Handler handler,
                                                 String userAgent);

    /**
     * Reports the loaded event and then tells each listener, only while a request is present.
     */
    private void onSessionStart() {
        try {
            if (analytics != null) {
                PlayerEventReporter.reportLoaded(analytics);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (Player.EventListener listener : listeners) {
            // notify session start
            if (playbackRequest != null) {
                listener.onLoaded(playbackRequest.source);
            }
        }
    }

    /**
     * Reports the end to analytics, then tells listeners with the current source.
     */
    private void notifyVideoEnded() {
        try {
            if (analytics != null) {
                PlayerEventReporter.reportEvent(analytics, "videoEnded");
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (Player.EventListener listener : listeners) {
            // notify video ended
            if (playbackRequest != null) {
                listener.onMediaEnded(playbackRequest.source);
            }
        }
    }

    /**
     * Builds app.player2.PlaybackError from the status code of httpInfo, so each PlaybackError
     * passed in needs a non-null httpInfo.
     */
    private void reportError(PlaybackError playbackError) {
        try {
            if (analytics != null) {
                PlayerEventReporter.reportError(analytics, TAG, VdoUtils.getNetworkType(context), playbackError);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        for (Player.EventListener listener : listeners) {
            if (playbackRequest != null) {
                listener.onPlayerError(playbackRequest.source, new app.player2.PlaybackError(playbackError.errorCode,
                        playbackError.message, playbackError.httpInfo.statusCode));
            }
        }
    }

    /**
     * Releases the player of an earlier prepare on this instance and drops its resume interval, so
     * the new session starts from its own.
     */
    protected void clearPreviousSession() {
        // Used by startPlayback when the request has source.muted without autoPlay.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        sessionLiveData.removeObserver(sessionObserver);
        // LiveData.setValue must run on the main thread; sessionObserver ignores the null.
        sessionLiveData.setValue(null);
    }

    /**
     * Speed updates go to every listener without analytics.
     */
    private void notifySpeedChanged(float speed) {
        for (Player.EventListener listener : listeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    private void notifyTracksChanged(MediaTrack2[] tracks, MediaTrack2[] supportedTracks) {
        for (Player.EventListener listener : listeners) {
            // notify tracks changes
            listener.onTracksChanged(tracks, supportedTracks);
        }
    }

    private void notifyPlayerState(boolean playWhenReady, int playbackState) {
        for (Player.EventListener listener : listeners) {
            // notify player state
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /**
     * Read into a local so the null check and the call use the same listener.
     */
    private void notifyCaptions(TextOverlay[] annotations) {
        AnnotationListener listener = captionListener;
        if (listener != null) {
            listener.onAnnotations(annotations);
        }
    }

    @Override
    public int getPlaybackState() {
        // Without a player the state is idle.
        if (exoPlayer == null) {
            return androidx.media3.common.Player.STATE_IDLE;
        }
        // Every other state is reported as idle, matching the value returned when
        // there is no player.
        switch (exoPlayer.getPlaybackState()) {
            case androidx.media3.common.Player.STATE_BUFFERING:
                return androidx.media3.common.Player.STATE_BUFFERING;
            case androidx.media3.common.Player.STATE_READY:
                return androidx.media3.common.Player.STATE_READY;
            case androidx.media3.common.Player.STATE_ENDED:
                return androidx.media3.common.Player.STATE_ENDED;
            default:
                return androidx.media3.common.Player.STATE_IDLE;
        }
    }

    /**
     * Builds the heartbeat JSON. With buffered 42000 ms and current 30000 ms, remaining is 12 s; a
     * buffer behind the position is reported as 0.
     */
    private String buildPlaybackReport() throws JSONException {
        SessionHandler handler = this.analytics;
        long total = exoPlayer == null ? 0 : exoPlayer.getBufferedPosition()
                - exoPlayer.getCurrentPosition();
        if (total <= 0) total = 0;
        String accountId = handler == null ? null : handler.getSessionId();
        // Positions are reported in whole seconds.
        int position = exoPlayer == null ? 0 : (int) (exoPlayer.getCurrentPosition() / 1000);
        int remaining = (int) (total / 1000);
        // Mode is derived from firstReady, the mapped state and isAudioOnly.
        String playbackState = String.valueOf(PlayerEventReporter.selectMode(firstReady, getPlaybackState(), isAudioOnly()));
        int totalPlayed = (int) this.totalPlayed;
        int totalCovered = (int) this.totalCovered;
        boolean buffering = getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING;

        // The constant arguments are sent unchanged in every beat; the quality label uses trackIds
        // from the last collectTracks scan.
        return SessionHandler.buildReport(accountId, position, remaining,
                playbackState, totalPlayed, totalCovered, 1.0, buffering, false, 0,
                0, true, true, true,
                VdoUtils.getQualityLabel(isCaptionFallbackNeeded(), trackIds, exoPlayer == null ? null : exoPlayer.getVideoFormat()),
                exoPlayer != null && exoPlayer.getVideoFormat() != null ? exoPlayer.getVideoFormat().bitrate : 0,
                VdoUtils.findSubtitleLabel(exoPlayer == null ? null : exoPlayer.getCurrentTracks())).toString();
    }

    /**
     * Returns the counters boxed as Long; any other key gives null.
     */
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

    /**
     * Lists only the tracks currently selected, filtered by the same label, bitrate and decoder
     * rules as collectTracks.
     */
    private MediaTrack2[] buildTrackList() {
        if (exoPlayer == null || trackSelector == null) {
            return new MediaTrack2[0];
        }
        ImmutableList<Tracks.Group> availableTracks =
                exoPlayer.getCurrentTracks().getGroups();
        MappingTrackSelector.MappedTrackInfo trackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        List<Tracks.Group> supportedGroups = new ArrayList<>();
        for (Tracks.Group trackGroup : availableTracks) {
            // Only groups with a selected track are kept.
            if (trackGroup.isSelected()) {
                supportedGroups.add(trackGroup);
            }
        }
        List<MediaTrack2> trackList = new ArrayList<>();
        // loop on group id
        for (Tracks.Group group : supportedGroups) {
            TrackGroup groupId = group.getMediaTrackGroup();
            int rendererType = group.getType();
            int rendererIndex = -1, groupIndex = -1;
            // search the supported formats
            Map<Integer, Format> actualTracks = new HashMap<>();
            // Within a group only the selected formats are used.
            for (int i = 0; i < group.getMediaTrackGroup().length; i++) {
                if (group.isTrackSelected(i)) {
                    actualTracks.put(i, group.getMediaTrackGroup().getFormat(i));
                }
            }
            // search the renderer id
            for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                TrackGroupArray rendererGroup = trackInfo.getTrackGroups(i);
                for (int j = 0; j < rendererGroup.length; j++) {
                    if (rendererGroup.get(j).equals(groupId)) {
                        rendererIndex = j;
                        groupIndex = i;
                    }
                }
            }
            // A group that no renderer maps is skipped.
            if (rendererIndex == -1 || groupIndex == -1) {
                continue;
            }
            // fill the actual render tracks
            for (Map.Entry<Integer, Format> track : actualTracks.entrySet()) {
                // Text tracks need a non-null label, and video tracks need a positive bitrate.
                // collectTracks applies the same rule.
                if ((rendererType == C.TRACK_TYPE_TEXT &&
                        track.getValue().label == null)) {
                    continue;
                }
                if ((rendererType == C.TRACK_TYPE_VIDEO &&
                        track.getValue().bitrate <= 0)) {
                    continue;
                }
                MediaTrack2 mediaTrack = VdoUtils.buildTrackInfo(groupIndex, rendererIndex,
                        track.getKey(), rendererType, track.getValue());
                String format = track.getValue().sampleMimeType;
                // Video formats that fail isFormatSupported are dropped after the track is built.
                if (format != null && format.startsWith("video/") &&
                        !isFormatSupported(track.getValue())) {
                    continue;
                }
                trackList.add(mediaTrack);
            }
        }

        return trackList.toArray(new MediaTrack2[0]);
    }

    @Override
    public MediaTrack2[] getTracks() {
        // Each call rescans: it resets unsupportedTracks and trackIds and may reset the max video
        // bitrate.
        return collectTracks();
    }

    /**
     * Returns the position of the selected caption among the caption tracks, or -1. With caption
     * tracks en, fr and de and fr selected, it returns 1.
     */
    private int getCaptionIndex() {
        MediaTrack2[] tracks = getTracks();
        Log.i(TAG, tracks.length + " tracks available");
        List<MediaTrack2> captionTracks = new ArrayList<>();
        for (MediaTrack2 track : tracks) {
            // Type 3 is the caption type, the value selectTrack maps to TRACK_TYPE_TEXT.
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
                // Matching relies on MediaTrack2.equals between the two track lists.
                if (captionTracks.get(i).equals(captionTrack)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public MediaTrack2[] getSelectedTracks() {
        // Same result as buildTrackList; it does not touch the selector parameters.
        return buildTrackList();
    }

    /**
     * Lists every usable track across all renderers and, as a side effect, rebuilds
     * unsupportedTracks and trackIds and may set a max video bitrate.
     */
    private MediaTrack2[] collectTracks() {
        // Reset before the early returns, so with no player the unsupported set is empty.
        unsupportedTracks = new ArraySet<>();
        if (exoPlayer == null || trackSelector == null) {
            return new MediaTrack2[0];
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return new MediaTrack2[0];
        }
        List<MediaTrack2> trackList = new ArrayList<>();
        trackIds.clear();
        int rendererCount = trackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            TrackGroupArray groups = trackInfo.getTrackGroups(i);
            int rendererType = exoPlayer.getRendererType(i);
            for (int j = 0; j < groups.length; j++) {
                TrackGroup group = groups.get(j);
                for (int k = 0; k < group.length; k++) {
                    // Support levels come from the mapped info for each renderer, group and track.
                    int formatSupport = trackInfo.getTrackSupport(i, j, k);
                    // Only handled formats and those exceeding capabilities become tracks.
                    if (formatSupport != C.FORMAT_HANDLED && formatSupport != C.FORMAT_EXCEEDS_CAPABILITIES) {
                        continue;
                    }
                    VdoUtils.logInfo(TAG, "making track [" + i + ", " + j + ", " + k + "] (" + rendererType + ")");
                    // Text tracks without a label and video tracks without a positive bitrate are
                    // skipped, as in buildTrackList.
                    if (rendererType == C.TRACK_TYPE_TEXT &&
                            group.getFormat(k).label == null) {
                        continue;
                    }
                    if (rendererType == C.TRACK_TYPE_VIDEO &&
                            group.getFormat(k).bitrate <= 0) {
                        continue;
                    }
                    MediaTrack2 track = VdoUtils
                            .buildTrackInfo(i, j, k, rendererType, group.getFormat(k));
                    if (group.getFormat(k).sampleMimeType != null &&
                            group.getFormat(k).sampleMimeType.startsWith("video/")) {
                        // The bitrate is recorded before the decoder check, so unsupported tracks
                        // still feed the quality label.
                        trackIds.add(track.bitrate);
                        if (!isFormatSupported(group.getFormat(k))) {
                            unsupportedTracks.add(track);
                            continue;
                        }
                        // Runs per supported video track. Without the conserve option the cap ends
                        // at the bitrate of the last one scanned: for 400000, 1200000 then 2500000
                        // it ends at 2500000.
                        try {
                            ControlsConfig option = settings.getPlayerConfig().getControls();
                            if (Boolean.TRUE.equals(option.getConserveQualityAcrossSession())) {
                                // cap the quality at the saved bitrate
                                int savedBitrate = UserPreferences.getInstance().getSavedBitrate(context);
                                if (savedBitrate > 0) {
                                    trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate
                                            (savedBitrate));
                                }
                            } else {
                                // cap the quality at this track's bitrate
                                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate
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
        // Read into a local; the scan below finds the last text renderer.
        DefaultTrackSelector selector = trackSelector;
        if (exoPlayer == null || selector == null) {
            return false;
        }
        int captionRendererIndex = -1;
        // If several renderers report the text type, the last one wins. isCaptionTrackMissing uses the
        // same scan.
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                captionRendererIndex = i;
            }
        }
        if (captionRendererIndex < 0) {
            return false; // caption renderer not instantiated yet, we know nothing
        }
        // With either forcing flag set it returns false.
        if (trackSelector.getParameters().forceHighestSupportedBitrate ||
                trackSelector.getParameters().forceLowestBitrate) {
            return false;
        }
        PlaybackConfig config = playbackRequest;
        if (config.source.muted && !config.autoPlay) {
            return false; // steering tracks is not allowed
        }
        MappingTrackSelector.MappedTrackInfo mappedTracks =
                selector.getCurrentMappedTrackInfo();
        if (mappedTracks == null) {
            return false; // tracks not populated yet, we don't know
        }
        TrackGroupArray captionTrackGroups =
                mappedTracks.getTrackGroups(captionRendererIndex);
        boolean trackSelected = false;
        // Only explicit overrides in the selector parameters count; a track the selector picks by
        // language preference is not seen here.
        for (int j = 0; j < captionTrackGroups.length; j++) {
            TrackGroup captionGroup = captionTrackGroups.get(j);
            TrackSelectionOverride override =
                    selector.getParameters().overrides.get(captionGroup);
            if (trackSelected || (override != null && !override.trackIndices.isEmpty())) {
                trackSelected = true;
            }
        }
        boolean missing = !trackSelected;
        return missing;
    }

    @Override
    public void selectTracks(MediaTrack2[] theTrackSelection) {
        // Null or empty selections are ignored.
        if (theTrackSelection == null || theTrackSelection.length == 0) {
            return;
        }
        for (MediaTrack2 track : theTrackSelection) {
            try {
                // Each track is applied on its own; a null failure for one is logged and the rest
                // still run.
                selectTrack(track);
            } catch (NullPointerException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Applies one track: two sentinels disable captions or return to automatic quality; anything
     * else becomes a single override for its type.
     */
    private void selectTrack(MediaTrack2 aTrack) {
        if (exoPlayer == null || trackSelector == null) {
            return;
        }
        // The sentinels are compared by reference, so only those exact instances match.
        if (aTrack == MediaTrack2.DISABLE_CAPTIONS) {
            // disable the caption renderer
            int textRendererIndex = -1;
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    textRendererIndex = i;
                }
            }
            // The renderer stays disabled until a text track is chosen, which enables it again
            // below.
            if (textRendererIndex >= 0) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setRendererDisabled
                        (textRendererIndex, true));
            }
            return;
        } else if (aTrack == MediaTrack2.AUTO_QUALITY) {
            // AUTO_QUALITY clears the video overrides and both forcing flags.
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false);
            trackSelector.setParameters(builder);
            // changed to auto quality
            if (analytics != null) {
                // Automatic quality is reported with an empty value.
                analytics.addEvent("qualityChange", "");
            }
            return;
        }

        int rendererType;
        // The three values from the id are used as renderer index, group position within it and
        // track index, the order collectTracks builds.
        int rendererIndex = VdoUtils.getGroupIndex(aTrack.id);
        int groupIndex = VdoUtils.getTrackIndex(aTrack.id);
        int trackIndex = VdoUtils.getSampleIndex(aTrack.id);
        // A negative index is only logged and nothing changes.
        if (rendererIndex < 0 || groupIndex < 0 || trackIndex < 0) {
            VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]",
                    rendererIndex, groupIndex, trackIndex));
        } else {
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            if (info == null) {
                // Without mapped track info there is nothing to override yet.
                return;
            }
            TrackGroupArray rendererGroups = info.getTrackGroups(rendererIndex);
            TrackGroup group = rendererGroups.get(groupIndex);
            // Type 2 maps to video, 1 to audio and 3 to text; any other type changes nothing.
            if (aTrack.type == 2) {
                rendererType = C.TRACK_TYPE_VIDEO;
            } else if (aTrack.type == 1) {
                rendererType = C.TRACK_TYPE_AUDIO;
            } else if (aTrack.type == 3) {
                rendererType = C.TRACK_TYPE_TEXT;
            } else {
                rendererType = -1;
            }
            if (rendererType != -1) {
                // Clearing the overrides of the same type keeps one override per type, and the
                // renderer is enabled again in case captions were disabled.
                DefaultTrackSelector.Parameters parameters =
                        trackSelector.buildUponParameters().clearOverridesOfType(rendererType)
                                .setRendererDisabled(rendererIndex, false)
                                .addOverride(new TrackSelectionOverride(group, trackIndex)).build();
                trackSelector.setParameters(parameters);

                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    // add safe bitrate step
                    int height = group.getFormat(trackIndex).bitrate;
                    // The saved value is the track's bitrate plus a step. For example, h 720 below the
                    // top gives 50720.
                    UserPreferences.getInstance().saveBitrate(context, height + getBitrateStep(height));
                    // Only video changes send a quality event; audio and text choices send none.
                    if (analytics != null) {
                        analytics.addEvent("qualityChange", "");
                    }
                }
            }
        }
    }

    /**
     * Returns the amount to be added to the last saved bitrate.
     */
    private int getBitrateStep(int selectedHeight) {
        // Compares with the highest video bitrate from a fresh collectTracks scan; choosing the
        // top track at 2500000 saves 3500000.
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
        // A local copy whose playWhenReady and speed are applied at the end.
        PlaybackConfig scoped = playbackRequest;
        // Requests with source.muted and without autoPlay release any earlier player and its
        // interval first.
        boolean flush = playbackRequest.source.muted
                && (!playbackRequest.autoPlay);

        if (flush) {
            clearPreviousSession();
        }

        // Registered on each start; clearPreviousSession and release2 remove it.
        sessionLiveData.observeForever(sessionObserver);

        // rebuild track selector
        AdaptiveTrackSelection.Factory bandwidthMeterFactory = new AdaptiveTrackSelection.Factory();
        // A new selector each time, so limits from an earlier session do not carry over.
        trackSelector = new DefaultTrackSelector
                (context, bandwidthMeterFactory);

        Caption preSelectedCaption =
                VdoUtils.selectCaptionTrack(context, availableSubtitles);
        String contentUrl = playbackRequest.source.theme;
        String defaultSubtitle = playbackRequest.title;

        // Same muted and autoPlay rule as the flush above.
        pendingTracks = playbackRequest.source.muted
                && (!playbackRequest.autoPlay) ?
                null : playbackRequest.tracks;

        // set language
        String preferred = UserPreferences.getInstance()
                .getCaptionLanguage(context);
        boolean containsLanguage = VdoUtils.containsLanguage(preferred, availableSubtitles);
        // Preferred text language order: the saved language if kept and offered, else
        // request.title if present, else the pre-selected caption's language when source.theme is
        // empty, else source.theme.
        if (settings.getPlayerConfig().getControls().getConserveSelectedCaptionLanguage() && containsLanguage) {
            trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                    .setPreferredTextLanguage(preferred).build());
        } else if (defaultSubtitle != null) {
            trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                    .setPreferredTextLanguage(defaultSubtitle).build());
        }
        // select caption
        else if (VdoUtils.isEmpty2(contentUrl)) {
            if (preSelectedCaption != null &&
                    !VdoUtils.isEmpty2(preSelectedCaption.getLang())) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                        .setPreferredTextLanguage(preSelectedCaption.getLang()).build());
            }
        } else {
            trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                    .setPreferredTextLanguage(contentUrl).build());
        }
        // quality limits, not for offline content
        if (!playbackRequest.source.muted ||
                playbackRequest.autoPlay) {
            // Quality is in kbps; 800 becomes a cap of 800000 bps.
            int maxBitrate = playbackRequest.source.quality;
            boolean qualityResetNeeded = false;

            // With the conserve option on, the saved bitrate replaces the request's quality; a
            // saved value also sets qualityResetNeeded for the flags below.
            if (Boolean.TRUE.equals(settings.getPlayerConfig().getControls().getConserveQualityAcrossSession())) {
                int savedBitrate = UserPreferences.getInstance().getSavedBitrate(context);
                if (savedBitrate > 0) {
                    trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate
                            (savedBitrate));
                    qualityResetNeeded = true;
                }
            } else {
                if (maxBitrate > 0 && maxBitrate < Integer.MAX_VALUE) {
                    trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate
                            (maxBitrate
                                    * 1000)); // kbps to bps
                } else {
                    try {
                        // Only used when the request gives no finite quality; a JSON failure
                        // leaves no cap.
                        int dbKbps =
                                new MetaParser(playbackRequest.meta).getDesiredBitrate();
                        VdoUtils.logInfo(TAG,
                                "dbkbps " + dbKbps);
                        if (dbKbps > 0) {
                            trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate
                                    (dbKbps * 1000));
                        }
                    } catch (JSONException e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
            }
            // These flags are applied last. A remembered bitrate also sets
            // forceHighestSupportedBitrate along with forceHighestBitrate.
            trackSelector.setParameters(trackSelector.getParameters().buildUpon().setForceLowestBitrate
                    (playbackRequest.source.showInfo).setForceHighestSupportedBitrate
                    (playbackRequest.source.relatedVideos || qualityResetNeeded));
        }
        // build media source
        String userAgent = VdoUtils.buildUserAgent(context, TAG);

        // A separate main-looper Handler, distinct from mainHandler and without its callback,
        // passed to the subclass for load events.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        DefaultDataSource.Factory dataSourceFactory;
        OkHttpProvider okHttpFactory = OkHttpProvider.getInstance(context);
        // A null provider throws here, which handleMessage reports as error 6101.
        CacheDataSource.Factory factory = Objects.requireNonNull(okHttpFactory)
                .getDataSourceFactory();
        dataSourceFactory = new DefaultDataSource.Factory(context,
                factory);

        // The subclass builds the source; DRM events then go to drmListener.
        mediaSource = createMediaSource(dataSourceFactory, mediaSourceListener, mainHandler, userAgent);
        // A Handler made on the current thread, the main one when called from handleMessage.
        mediaSource.addDrmEventListener(new Handler(), drmListener);

        // clipping support
        if (playbackRequest.source.startTime > 0 ||
                playbackRequest.source.endTime > 0) {
            // Seconds are multiplied by 1000000L to the microseconds the clipping takes, as a long
            // so large values do not overflow int. Without a valid end, Long.MIN_VALUE is passed.
            long start = playbackRequest.source.startTime > 0 ?
                    playbackRequest.source.startTime * 1000000L : 0;
            long end = (playbackRequest.source.endTime > 0 &&
                    playbackRequest.source.endTime < Integer.MAX_VALUE) ?
                    playbackRequest.source.endTime * 1000000L :
                    Long.MIN_VALUE;
            // For startTime 30 and endTime 90 the clip runs from 30000000 to 90000000
            // microseconds, a 60-second window.
            mediaSource = new ClippingMediaSource(mediaSource,
                    start, end);
        }

        // build player
        DefaultRenderersFactory bandwidthMeter =
                new DefaultRenderersFactory(context) {
                    // Calls the default text renderers and then changes the instances in the
                    // output list.
                    @Override
                    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                                                      int extensionRendererMode, ArrayList<Renderer> out) {
                        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
                        // The sidecar caption sources give raw text/vtt samples, which only the text
                        // renderer's own decoding reads.
                        for (Renderer renderer : out) {
                            if (renderer instanceof TextRenderer) {
                                ((TextRenderer) renderer).experimentalSetLegacyDecodingEnabled(true);
                            }
                        }
                    }
                }.forceEnableMediaCodecAsynchronousQueueing().setExtensionRendererMode(0);
        // The max buffer never drops below the 50000 ms minimum: bufferSize 120000 raises it to
        // 120000, while 30000 keeps 50000.
        int bufferForPlayback = 50000;
        if (playbackRequest.source.bufferSize > 0) {
            bufferForPlayback = Math.max(bufferForPlayback, playbackRequest.source.bufferSize);
        }
        // Minimum 50000 ms, maximum as above, 2500 ms before first playback and 5000 ms after a
        // rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(50000,
                bufferForPlayback, 2500, 5000).build();

        // Any earlier player is released before a new one takes its place.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        // The renderer factory, the new selector and the load control are bound to the new player.
        exoPlayer = new ExoPlayer.Builder(context, bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl).build();
        // Listeners are added before prepare, so the first state and track changes are seen.
        exoPlayer.addListener(playerListener);
        exoPlayer.setVideoSurfaceView(surfaceView);

        exoPlayer.addAnalyticsListener(eventListener);
        exoPlayer.addAnalyticsListener(eventMetrics);

        // start
        exoPlayer.setPlayWhenReady(scoped.playWhenReady);
        exoPlayer.setRepeatMode(androidx.media3.common.Player.REPEAT_MODE_OFF);
        setPlaybackSpeed(scoped.speed);
        // false keeps the position instead of resetting it, so a resume seek can apply.
        exoPlayer.setMediaSource(mediaSource, false);
        exoPlayer.prepare();
    }

    /**
     * Prepares the existing player again and plays; used for the one-shot recovery after a
     * root-cause error.
     */
    @Override
    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void stop() {
        // Set first, so messages still queued are dropped by handleMessage.
        stopped = true;
        // Reports pause and stops play before the final stats are taken.
        setPlaying(false);
        if (mediaSource != null) {
            mediaSource.removeDrmEventListener(drmListener);
        }
        try {
            if (analytics != null) {
                // Combined stats, the stop event and a final beat are sent before the per-session
                // state is reset below.
                if (eventMetrics != null)
                    PlayerEventReporter.reportAnalytics(analytics, eventMetrics.getCombinedPlaybackStats());
                PlayerEventReporter.reportEvent(analytics, "stop");
                analytics.addBeat(buildPlaybackReport());
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        // Marks the origin deletable again before playbackRequest is cleared.
        if (playbackRequest != null && playbackRequest.source.muted
                && !playbackRequest.autoPlay) {
            persistKey(playbackRequest.source.origin);
        }
        if (exoPlayer != null) {
            // The ExoPlayer instance is kept and can still be released afterwards.
            exoPlayer.stop();
        }
        if (connectivityMonitor != null) {
            connectivityMonitor.cancel();
        }

        // The resume seek and position saves stop here; progressTicker and heartbeatTask are
        // removed only by release2.
        mainHandler.removeCallbacks(resumeTask);
        mainHandler.removeCallbacks(positionReporter);

        // Callbacks that run after this see a null request; the listener loops check for it.
        playbackRequest = null;
        contentKey = null;
        mediaTitle = null;
        mediaDescription = null;
        mediaDuration = 0;
        currentMedia = null;
        availableSubtitles.clear();

        lastSecond = 0;
        totalPlayed = 0;
        totalCovered = 0;
        // An empty array until the next first ready sizes it.
        playedSeconds = new int[0];

        firstReady = false;
        playStarted = false;
    }

    /**
     * Allows the stored row for this key to be deleted again.
     */
    private void persistKey(String key) {
        progressStore.setCanDelete(key, true);
    }

    @Override
    public void release() {
        // Set before releasing so later errors and start messages see it.
        released = true;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    // getters/setters
    @Override
    public void addListener(Player.EventListener listener) {
        // Null is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public void setEventListener(TextOutput outputListener) {
        // The output gets cues from onCues as they arrive.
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
        // Reports play or pause even when no player exists; stop calls this with false.
        try {
            if (analytics != null) {
                PlayerEventReporter.reportEvent(analytics, drivenPlay ? "play" : "pause");
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(drivenPlay);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // A speed of 0 or less gives the default parameters; 1.5 becomes speed 1.5 with pitch 1.
        if (exoPlayer != null) {
            PlaybackParameters requestedParameters =
                    speed > 0 ? new PlaybackParameters(speed, 1) : PlaybackParameters.DEFAULT;
            exoPlayer.setPlaybackParameters(requestedParameters);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        // Without a player the speed is 1.
        return exoPlayer != null ? exoPlayer.getPlaybackParameters().speed : 1.f;
    }

    @Override
    public void seekTo(long request) {
        try {
            if (analytics != null) {
                // Seeks are reported in whole seconds: 90500 ms gives 90.
                PlayerEventReporter.reportSeek(analytics, true, (int) request / 1000);
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        if (exoPlayer != null) {
            exoPlayer.seekTo(request);
            // Read right after seekTo, so the saved value is the requested target.
            final String position = String.valueOf(exoPlayer.getCurrentPosition());
            // The database write runs on the playback thread.
            playbackHandler.post(() -> reportPosition(position));
        }
    }

    /**
     * Uses the same key rule as positionReporter, so both write to the same row.
     */
    private void reportPosition(String position) {
        try {
            String key = playbackRequest.source.videoId;
            progressStore.updateResumePosition(key == null ?
                    playbackRequest.source.origin : VdoUtils.extractVideoId(key), position);
            if (playbackRequest.source.muted && !playbackRequest.autoPlay) {
                progressStore.setCanDelete(playbackRequest.source.origin, false);
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null) {
            // Passes the player value through unchanged, including an unknown-duration value.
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
            return exoPlayer.getBufferedPosition();
        }
        return 0L;
    }

    @Override
    public MediaItem getCurrentCues() {
        return currentMedia;
    }

    @Override
    public boolean isAudioOnly() {
        boolean audioOnly;
        if (exoPlayer != null) {
            audioOnly = exoPlayer.getPlayWhenReady();
        } else {
            audioOnly = playbackRequest != null && playbackRequest.source.showControls;
        }
        return audioOnly;
    }

    public boolean isScreenAtLeast(int minWidth, int minHeight) {
        // Compares in pixels using the default display metrics; used by isFormatSupported for
        // portrait formats.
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
        // Returns the same option set that startPlayback and resolveResumePosition read.
        return settings;
    }

    @Override
    public boolean isCaptionFallbackNeeded() {
        // Delegates to isCaptionTrackMissing, which also feeds the quality label.
        return isCaptionTrackMissing();
    }

    /**
     * Subclasses map ExoPlayer errors to codes; onPlayerError acts on the code returned.
     */
    protected abstract PlaybackError toPlaybackError(PlaybackException error);

    /**
     * Checks whether a given format can be properly handled by the available
     * media codecs.
     */
    private boolean isFormatSupported(Format format) {
        try {
            // Asks for secure, non-tunneling decoders of the format's MIME type.
            List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
                    format.sampleMimeType, true, false);
            // No decoder list at all counts as supported.
            if (decoders.isEmpty()) {
                return true;
            }
            for (MediaCodecInfo codecInfo : decoders) {
                // a landscape format has to fit the decoder, a portrait one the screen
                if (codecInfo.isFormatSupported(format) &&
                        ((format.width >= format.height && codecInfo.isVideoSizeAndRateSupportedV21(format.width, format
                                .height, format.frameRate)) ||
                                ((format.height > format.width) && isScreenAtLeast(format.width, format
                                        .height)))) {
                    // A 1080x1920 portrait stream passes on a 1080x2340 screen without the
                    // decoder's size check, provided the decoder accepts the format.
                    return true;
                }
            }
            // False only when every listed decoder fails both checks.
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
        // All tracks are sent as supported and then the unsupported ones as not; collectTracks
        // keeps the two lists apart.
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
            // Callers check analytics before calling here.
            analytics.addTrackSupport(track.toString());
        } catch (JSONException e) {
            VdoUtils.logError(TAG,
                    "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    private void loadSubtitlesAsync(String trackname, String prefix, SearchResultListener listener) {
        // Each request gets its own thread; results come back on the main thread.
        new Thread(() -> parseSubtitles(trackname, listener, prefix)).start();
    }

    /**
     * Parses once per URL or path and caches it, then filters cues by the search text.
     */
    private void parseSubtitles(String trackname, SearchResultListener listener, String prefix) {
        List<SearchResult> filteredPages = new ArrayList<SearchResult>();
        // search cache
        if (!subtitleCache.containsKey(trackname)) {
            CaptionFile captions;
            try {
                URL url;
                if (!trackname.contains("https://") && !trackname.contains("http://")) {
                    url = new URL("file://" + trackname);
                } else url = new URL(trackname);
                // The stream is closed by try-with-resources after parsing.
                try (InputStream input = url.openStream()) {
                    SubtitleParser parser = new SubtitleParser();
                    captions = parser.parse(input);
                }
            } catch (Exception e) {
                VdoUtils.logInfo(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                // A failure is reported on the main thread and not cached, so a later request
                // tries again.
                new Handler(Looper.getMainLooper()).post(() -> reportSubtitleError(e, listener));
                return;
            }
            filteredPages.addAll(captions.getCues());
            // Only a successful parse is cached.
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
            // Case-insensitive substring match: the search ell finds Hello; an empty search
            // matches every cue with text.
            if (page.getText() != null && page.getText().toLowerCase().contains(prefix.toLowerCase())) {
                temp.add(page);
            }
        }

        // Results are handed to the listener on the main thread.
        List<SearchResult> finalFilteredPages = temp;
        // post to ui thread
        new Handler(Looper.getMainLooper()).post(() -> deliverSubtitles(listener, finalFilteredPages));
    }

    private static void deliverSubtitles(SearchResultListener listener, List<SearchResult> pages1) {
        listener.onResults(pages1);
    }

    /**
     * Unknown host maps to a network error, a bad URL to an invalid file URL, and anything else to
     * a parse failure.
     */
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
        // The caption position chosen by the player is used as the index into availableSubtitles.
        int selectedCaptionIndex = getCaptionIndex();
        if (selectedCaptionIndex < 0) {
            // With no caption selected the listener gets CAPTION_NOT_SELECTED right away.
            listener.onError(SearchResultListener.ErrorType.CAPTION_NOT_SELECTED);
        } else if (selectedCaptionIndex < availableSubtitles.size()) {
            String file = availableSubtitles.get(selectedCaptionIndex).getUrl();
            loadSubtitlesAsync(file, request, listener);
        }
    }

    void applyCaptionData(String encoded) throws UnsupportedEncodingException, JSONException {
        // The annotation code is Base64 without line wrapping, decoded as UTF-8 text.
        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
        String raw = new String(decoded, "UTF-8");
        TextOverlay[] annotations = VdoUtils.parseTextOverlays(raw);
        // An empty result posts nothing.
        if (annotations.length == 0) {
            return;
        }
        mainHandler.post(() -> notifyCaptions(annotations));
    }

    /**
     * Reports an error that happened before playback started
     */
    private void reportSessionError(PlaybackError playbackError) {
        // Reports the load error and then tells each listener with the source and status code.
        try {
            if (analytics != null) {
                PlayerEventReporter.reportLoadError(analytics, TAG,
                        VdoUtils.getNetworkType(context),
                        playbackError);
            }
        } catch (JSONException | NullPointerException e) {
            // should not break the flow
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        // notify app
        for (Player.EventListener listener : listeners) {
            if (playbackRequest != null) {
                listener.onLoadError(
                        playbackRequest.source, new app.player2.PlaybackError(playbackError.errorCode,
                                playbackError.message, playbackError.httpInfo.statusCode));
            }
        }
    }

    @Override
    public void setSource(MediaSource source) {

    }

    /**
     * Walks the cause chain and matches an illegal state or argument whose message mentions
     * setSurface, at any depth.
     */
    boolean isSurfaceError(Throwable e) {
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
        // Stores the name in the shared overlay cache.
        OverlayCache.getInstance().put(name);
    }

    void clearCaches() {
        // Empties the shared overlay cache for every user of it.
        OverlayCache.getInstance().clear();
    }

    /**
     * Picks the resume position from the stored row, the interval, the request's restore and
     * position, and the auto-resume setting; then posts the seek and starts position saving.
     */
    void resolveResumePosition(Interval storedInterval) {
        KeySource keySource = KeySource.NONE;
        resumePosition = 0;

        try {
            // If the id cannot be extracted, the previous contentKey stays in place.
            String contentKey = playbackRequest.source.videoId;
            this.contentKey = contentKey == null ? playbackRequest.source.origin
                    : VdoUtils.extractVideoId(contentKey);
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        int position;
        // Read by the contentKey field; returns the stored position string and the time it was
        // saved.
        Pair<String, Date> pair = progressStore.getResumePosition(contentKey);
        if (pair != null) {
            try {
                // A stored value that fails to parse gives -1.
                position = Integer.parseInt(pair.first);
                keySource = KeySource.CLIENT;

                // the server position wins once the stored one is too old
                long optionalStart = storedInterval.start;
                long optionalEnd = storedInterval.end;
                // A stored position older than end (the max age) gives way to the server position
                // (start). For example, with end 86400000 and a pair saved two days ago, start is
                // used. An end of 0 turns this check off.
                if (optionalEnd != 0L && optionalEnd
                        < (System.currentTimeMillis() - pair.second.getTime())) {
                    position = (int) optionalStart;
                    keySource = KeySource.SERVER;
                }
            } catch (Exception e) {
                position = -1;
            }
        } else {
            // Without a stored row the interval start is used and saved at once, so later sessions
            // find a row.
            position = (int) storedInterval.start;
            progressStore.saveResumePosition(this.contentKey,
                    String.valueOf(position));
            if (position != 0) {
                keySource = KeySource.SERVER;
            } else {
                keySource = KeySource.NONE;
            }
        }

        resumePosition = 0;

        // Position from the source, used when no positive restore applies.
        int requested = playbackRequest.source.position;
        // With allowFullscreen off, auto-resume follows the controls setting; with it on, resume
        // is always allowed.
        if (!playbackRequest.source.allowFullscreen) {
            PlayerConfig features = getSettings().getPlayerConfig();
            Objects.requireNonNull(features);
            ControlsConfig playbackFeatures = features.getControls();
            Objects.requireNonNull(playbackFeatures);
            resumeAllowed = Boolean.TRUE.equals(playbackFeatures.getEnableAutoResumeLocal());
        } else {
            resumeAllowed = true;
        }

        int restore = playbackRequest.source.position;
        int override = playbackRequest.restorePosition;
        // A positive restore position overrides the source's position. The key
        // source is SDK only when it is 0.
        if (override > 0) {
            restore = override;
        }

        pendingSeek = false;
        // Order: a positive restore wins, then a requested position of 0 or more, then, only when
        // resume is allowed, the stored one. With restore 0, requested -1 and stored 42000, it
        // resumes at 42000 and sets pendingSeek; without resume allowed it stays at 0.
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
        // The resume type is sent only for a nonzero position with a known source.
        if (analytics != null && keySource != KeySource.NONE && resumePosition != 0) {
            analytics.setResumeType(
                    keySource.getLabel()
            );
        }

        // start position reporter
        schedulePositionReport();
    }

    /**
     * Removed before posting so repeated calls keep one save loop.
     */
    private void schedulePositionReport() {
        mainHandler.removeCallbacks(positionReporter);
        mainHandler.post(positionReporter);
    }

    @Override
    public void reportIntegrityFailure() {

        // Integrity failures use status -1 and no further details.
        HttpErrorInfo httpInfo = new HttpErrorInfo("adb", -1,
                null, null);
        PlaybackError playbackError = new PlaybackError(1202,
                ErrorMessages.getErrorMessage(1202), httpInfo);
        // The error is queued before stop, so handleMessage reports it before stopped is set; in
        // the reverse order it would be dropped.
        mainHandler.obtainMessage(MSG_WHAT_PLAYBACK_ERROR, playbackError).sendToTarget();

        // clean up immediately to avoid license acquisition
        mainHandler.post(this::stop);
    }
}
