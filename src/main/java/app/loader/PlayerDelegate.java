/*
 * Wraps a DASH or HLS player behind a common player interface and drives it through created,
 * unpacked, packed and released states. A load or setSource builds a Session whose SpecLoader
 * fetches the playback spec. The loader answers through onSpecLoaded or onError with the session
 * as token, and only an answer for the current session while unpacked builds the concrete player
 * on the container's surface view. Listeners are kept here and copied onto each new player, so
 * they outlive session changes. Query methods return neutral defaults while there is no session or
 * no player, and most public calls run the thread check first.
 */
package app.loader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import app.database.DbAdapter;

import androidx.media3.exoplayer.text.TextOutput;

import java.util.concurrent.CopyOnWriteArraySet;

import app.vdo.util.VdoUtils;

import playback.meta.ErrorMessages;

import app.player2.MediaItem;

import app.player2.MediaTrack2;

import app.player2.PlaybackError;

import app.player2.PlayerOption;

import text.DisplayStrings;

import app.video.MediaSource;

import app.video.PlaybackInfo;

import search.SearchResultListener;

import threading.ThreadChecker;

import metadata.PlayerMetadata;

import drm.session.SessionHandler;

/**
 * An implementation of {@link com.ralronia.aegis.player.Player} that
 * (i) encapsulates the management of content loading {@link SpecLoader}
 * and corresponding player creation {@link PlayerApi},
 * (ii) guards against misuse (e.g. loading into a released player), and
 * (iii) supplies content specific player state (e.g. position, tracks selection) along with
 * a common interface for controlling different content types.
 * <p>
 * Most methods check the calling thread through {@link ThreadChecker} before doing their work.
 * <p>
 * A {@link #release()} call is required when the instance of this class is no longer required.
 */
public class PlayerDelegate implements com.ralronia.aegis.player.Player, SpecLoader.LoadListener {
    /**
     * transition() forbids any move back to CREATED and any move out of RELEASED, so a released
     * delegate stays released.
     */
    private enum State {
        CREATED, UNPACKED, PACKED, RELEASED
    }
    /**
     * Handler for the current session. Each spec's sink replaces it, and it is closed and cleared
     * when a new session is unpacked.
     */
    private SessionHandler eventListener;
    private final TextOutput bandwidthMeter;
    private final PlayerApi.VideoSizeListener stateCallback;
    private final PlayerApi.AnnotationListener analyticsListener;
    /**
     * The one live session. Every load closes the previous session before storing the new one, and
     * pack, release and stop all clear it.
     */
    private Session session;
    private SurfaceContainer surfaceContainer;
    /**
     * Last value passed to setPlaying. It is forwarded only to a player that already exists at
     * that call.
     */
    private boolean playWhenReady;
    private State state = State.CREATED;
    private final Context context;
    private final ThreadChecker threadChecker;
    /**
     * A copy-on-write set, so adds and removes do not disturb iteration in the posted notify
     * callbacks, and adding a listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<com.ralronia.aegis.player.Player.EventListener> listeners;
    /**
     * Both handlers post to the main looper. They are kept separate so that packing clears queued
     * notifications but leaves the overlay timer alone, while setSource, seekTo and release clear
     * only the overlay timer.
     */
    private final Handler mainHandler;
    private final Handler overlayHandler;
    /**
     * Null until the delayed overlay runnable has run.
     */
    private TextView watermark;
    /**
     * Records whether the visible event was sent last, so selectTracks reports a show only after
     * captions were hidden.
     */
    private boolean captionVisible = false;
    /**
     * Reported by getPlaybackInfo. It is null until a caption track is selected, then holds a
     * language or "none".
     */
    private String selectedCaption = null;
    /**
     * Publishes each session's sink when its spec arrives, so observers can follow the handler as
     * it changes.
     */
    private MutableLiveData<SessionHandler> eventLiveData = new MutableLiveData<>();
    /**
     * Stores the collaborators, enters UNPACKED with the given container and schedules the
     * overlay. The handler passed here is closed when the first session unpacks.
     */
    public PlayerDelegate(final Context context,
                          final SurfaceContainer surfaceContainer,
                          final TextOutput bandwidthMeter,
                          final PlayerApi.VideoSizeListener stateCallback,
                          final PlayerApi.AnnotationListener analyticsListener,
                          final SessionHandler eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        this.bandwidthMeter = bandwidthMeter;
        this.stateCallback = stateCallback;
        this.analyticsListener = analyticsListener;
        this.threadChecker = ThreadChecker.getInstance(context);
        this.listeners = new CopyOnWriteArraySet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.overlayHandler = new Handler(Looper.getMainLooper());
        // Moves from CREATED to UNPACKED with null playback info, which only stores the container
        // and starts no load.
        transition(State.UNPACKED, Pair.create(surfaceContainer, (PlaybackInfo)null));
        // The overlay is added after a 5000 ms delay. setSource and seekTo cancel it if it has not
        // run yet, and remove it if it has (while packed, with no container, they only hide it).
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refers to the container passed to the constructor, even if load has since
                // supplied a different one.
                watermark = new TextView(surfaceContainer.getContext());
                watermark.setText(DisplayStrings.OVERLAY_TEXT);
                watermark.setTextColor(Color.WHITE);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                surfaceContainer.addView(watermark, params);
            }
        }, 5_000L);
    }
    /**
     * Applies the effects of the state just entered. Entering UNPACKED stores the container and
     * starts a session when info is present, and entering PACKED or RELEASED closes the session.
     * CREATED has no case here.
     */
    private void handleStateChange(@Nullable Pair<SurfaceContainer, PlaybackInfo> params) {
        switch (state) {
            case UNPACKED: // params should be != null
                // A null pair leaves the current container and session as they are.
                if( params == null) {
                	break;
                }
                surfaceContainer = params.first;
                final PlaybackInfo info = params.second;
                if (info != null) {
                    // The session's media source is taken from info.options, and the full info
                    // goes along to the loader.
                    loadSession(new Session(info.options, info, context, this));
                }
                break;
            // There is no break here: packing drops the container and the queued main posts, then
            // falls through to close the session in the same way a release does.
            case PACKED:
                surfaceContainer = null;
                // Discards queued load and error notifications, so listeners hear nothing from the
                // closed session after a pack.
                mainHandler.removeCallbacksAndMessages(null);
            case RELEASED:
                if (session != null) {
                    session.close();
                }
                session = null;
                break;
        }
    }
    /**
     * Attaches every stored listener to a newly built player.
     */
    private void addListenersTo(final com.ralronia.aegis.player.Player player) {
        for (final com.ralronia.aegis.player.Player.EventListener listener : listeners) {
            player.addListener(listener);
        }
    }
    /**
     * DASH gets a DashPlayer and every other type, HLSE included, gets an HlsPlayer. The
     * container's surface view is read here, so a container must have been supplied by the
     * constructor or by load.
     */
    private void createPlayer(final Session playerSession) {
        playerSession.player = (StreamType.DASH == playerSession.streamType) ?
                new DashPlayer(context, surfaceContainer.surfaceView, playerSession.sink) :
                new HlsPlayer(context, surfaceContainer.surfaceView, playerSession.sink);
        playerSession.player.setVideoSizeListener(stateCallback);
        playerSession.player.setEventListener(bandwidthMeter);
        playerSession.player.setAnnotationListener(analyticsListener);
        addListenersTo(playerSession.player);
        // Callbacks and listeners are attached before prepare, so they are already in place for
        // anything prepare reports.
        playerSession.player.prepare(playerSession.playbackConfig);
        playerSession.player.setMetadata(null);
    }
    /**
     * Reports against the given session's source. It is used when the media check fails, before
     * that session becomes current.
     */
    private void notifyLoadError(final Session loadSession, final PlaybackError error) {
        for (final com.ralronia.aegis.player.Player.EventListener listener : listeners) {
            listener.onLoadError(loadSession.source, error);
        }
    }
    /**
     * Reads the session when the post runs, so an error posted before the session is cleared is
     * dropped.
     */
    private void notifyPlayerError(final PlaybackError error) {
        if (session == null) {
            return;
        }
        for (final com.ralronia.aegis.player.Player.EventListener listener : listeners) {
            listener.onLoadError(session.source, error);
        }
    }
    /**
     * Sends onLoading with the session's source. It is posted when unpacking begins.
     */
    private void notifyLoaded(final Session loadSession) {
        for (final com.ralronia.aegis.player.Player.EventListener listener : listeners) {
            listener.onLoading(loadSession.source);
        }
    }
    /**
     * One load attempt. It holds the source and info and the loader that fetches their spec, and
     * onSpecLoaded later fills in the config, stream type, sink and player.
     */
    private static class Session {
        final MediaSource source;
        final PlaybackInfo info;
        final SpecLoader loader;
        StreamType streamType;
        PlayerApi.PlaybackConfig playbackConfig;
        SessionHandler sink;
        PlayerApi player;
        /**
         * The loader is created here but does not start until unpackSession calls startLoad.
         */
        Session(final MediaSource source, final PlaybackInfo info, final Context context,
                final SpecLoader.LoadListener loadListener) {
            this.source = source;
            this.info = info;
            this.loader = new SpecLoader(context, source, info, DbAdapter.getInstance(context), loadListener);
        }
        /**
         * Releases the loader first, then stops the player if one was built and calls both of its
         * release methods.
         */
        void close() {
            loader.release();
            if (player != null) {
                player.stop();
                player.release();
                player.release2();
            }
        }
    }
    /**
     * Checks the move, records it, logs it and then runs its effects. From UNPACKED or PACKED any
     * state except CREATED is allowed, from RELEASED only RELEASED, and from CREATED anything.
     * Example: pack followed by load gives PACKED -> UNPACKED, which is allowed, while release
     * followed by load throws IllegalStateException with "RELEASED -> UNPACKED".
     */
    private void transition(final State newState, final @Nullable Pair<SurfaceContainer, PlaybackInfo> params) {
        final String msg = state + " -> " + newState;
        switch (state) {
            case UNPACKED:
            case PACKED:
                if (newState == State.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + msg);
                }
                break;
            case RELEASED:
                if (newState != State.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + msg);
                }
        }
        // The state is set first because handleStateChange switches on the new state.
        state = newState;
        VdoUtils.logInfo("PDelegate", "Transition " + msg);
        handleStateChange(params);
    }
    /**
     * If the media library check throws, a load error is posted for the new session and nothing is
     * replaced. Otherwise the new session becomes current unless the delegate is released.
     */
    private void loadSession(@NonNull final Session loadSession) {
        try {
            VdoUtils.checkMedia3Version();
        } catch (final RuntimeException e) {
            final String message = e.getMessage();
            Log.e("CalvaRix", message != null ? message : "ExoPlayer not found");
            // Serves both as the error's code and as the key for a message lookup when the
            // exception carries no message.
            final int errorCode = 1203;
            final String msg = (message == null) ?
                    ErrorMessages.getErrorMessage(errorCode) : message;
            final PlaybackError error = new PlaybackError(errorCode, msg,-1);
            // The error is posted rather than delivered directly, so listeners receive it on a
            // later pass of the main loop.
            mainHandler.post(() -> notifyLoadError(loadSession, error));
            return;
        }
        if (state != State.RELEASED) {
            // The old session is closed before the new one is stored, and any later callbacks from
            // it fail the token check.
            if (session != null) {
                session.close();
            }
            session = loadSession;
            unpackSession(loadSession); // first step in handling
        } else {
            VdoUtils.logError("PDelegate", "released, cannot load");
        }
    }
    /**
     * Starts the load only while unpacked; a load error is not reported in any other state, only
     * logged.
     */
    private void unpackSession(@NonNull final Session loadSession) {
        if (state != State.UNPACKED) {
            VdoUtils.logError("PDelegate", "abort handle");
            return;
        }
        // Closes the previous handler, including one set through setEventListener, before the new
        // session's sink replaces it in onSpecLoaded.
        if (eventListener != null) {
            eventListener.close();
        }
        eventListener = null;
        mainHandler.post(() -> notifyLoaded(loadSession));
        // the loader reports back through onSpecLoaded or onError
        loadSession.loader.startLoad(context, loadSession);
    }
    /**
     * Removes the listener from the stored set as well as from the live player, so players built
     * later do not get it either.
     */
    @Override
    public void removeListener(final com.ralronia.aegis.player.Player.EventListener listener) {
        this.threadChecker.check();
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
        if (session == null) {
            return;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            playerApi.removeListener(listener);
        }
    }
    /**
     * This query and the ones after it share a pattern: without a session or a player they return
     * a default (false, null, 0, 1.0, 1 or an empty array) and otherwise ask the player.
     */
    @Override
    public boolean isLive() {
        this.threadChecker.check();
        if (session == null) {
            return false;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi != null && playerApi.isLive());
    }
    @Override
    public MediaItem getCurrentCues() {
        this.threadChecker.check();
        if (session == null) {
            return null;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            return playerApi.getCurrentCues();
        }
        return null;
    }
    /**
     * Re-entering UNPACKED from UNPACKED or PACKED is allowed. With non-null info this replaces
     * the session and starts a new load, and once released it throws.
     */
    public void load(final SurfaceContainer container, final PlaybackInfo info) {
        this.threadChecker.check();
        transition(State.UNPACKED, Pair.create(container, info));
    }
    /**
     * The handler set here is cleared by the next load.
     */
    public void setEventListener(final SessionHandler eventHandler) {
        this.eventListener = eventHandler;
    }
    public MutableLiveData<SessionHandler> getEventLiveData() {
        return eventLiveData;
    }
    /**
     * Snapshots position, caption choice, selected tracks, speed and the audio-only flag. It
     * returns null without a session, and position 0 with null tracks while no player exists.
     */
    public PlaybackInfo getPlaybackInfo() {
        this.threadChecker.check();
        long currentPosition = 0L;
        MediaTrack2[] selectedTracks = null;
        if (session != null && session.player != null) {
            currentPosition = session.player.getCurrentPosition();
            // Selected tracks stay null while the player needs caption fallback.
            if(!session.player.isCaptionFallbackNeeded()) {
                selectedTracks = session.player.getSelectedTracks();
            }
        }
        return session == null ? null : new PlaybackInfo(
                session.source, currentPosition, selectedCaption,selectedTracks,
                getPlaybackSpeed(), isAudioOnly()
        );
    }
    public boolean isPacked(){
    	return state == State.PACKED;
    }
    public boolean isReleased() {
        return state == State.RELEASED;
    }
    /**
     * Moves to the packed state: drops the surface container, cancels pending callbacks
     * on the main handler and closes the current session, which stops and releases its player.
     */
    public void pack() {
        this.threadChecker.check();
        transition(State.PACKED, null);
    }
    /**
     * Errors from a stale session are ignored: the token must be the current session and the state
     * must be unpacked.
     */
    @Override
    public void onError(final Object token, final PlaybackError error) {
        this.threadChecker.check();
        VdoUtils.logError("PDelegate", "not prepared " + error.toString());
        if ((state != State.UNPACKED) || (session == null) || (session != token)) {
            return;
        }
        mainHandler.post(() -> notifyPlayerError(error));
    }
    @Override
    public void setPlaying(final boolean playWhenReady) {
        this.threadChecker.check();
        this.playWhenReady = playWhenReady;
        if (session == null) {
            return;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            playerApi.setPlaying(playWhenReady);
        }
    }
    @Override
    public boolean isAudioOnly() {
        this.threadChecker.check();
        if(session == null) {
            return playWhenReady;
        }
        com.ralronia.aegis.player.Player playerApi = session.player;
        if(playerApi==null) {
            return playWhenReady;
        }
        return playerApi.isAudioOnly();
    }
    /**
     * Resumes the existing player. If the spec has not yet produced a player, the current source
     * is reloaded in a new session, and without a session nothing happens.
     */
    @Override
    public void resume() {
        this.threadChecker.check();
        if (session != null) {
            final com.ralronia.aegis.player.Player playerApi = session.player;
            if (playerApi != null) {
                playerApi.resume();
                return;
            }
        }
        if (session != null) {
            // setSource builds the new session with null info, so the reload keeps only the
            // source.
            setSource(session.source);
        }
    }
    @Override
    public float getPlaybackSpeed() {
        this.threadChecker.check();
        if (session == null) {
            return 1.0f;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            return playerApi.getPlaybackSpeed();
        }
        return 1.0f;
    }
    @Override
    public long getDuration() {
        this.threadChecker.check();
        if (session == null) {
            return 0L;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi != null) ? playerApi.getDuration() : 0L;
    }
    /**
     * Returns an empty array, never null, when there is nothing to ask.
     */
    @Override
    public MediaTrack2[] getSelectedTracks() {
        this.threadChecker.check();
        if (session == null) {
            return new MediaTrack2[0];
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi != null) ? playerApi.getSelectedTracks() : new MediaTrack2[0];
    }
    @Override
    public void addListener(final com.ralronia.aegis.player.Player.EventListener listener) {
        this.threadChecker.check();
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        if (session == null) {
            return;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            playerApi.addListener(listener);
        }
    }
    @Override
    public int getPlaybackState() {
        this.threadChecker.check();
        if (session == null) {
            return 1;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi == null) ? 1 : playerApi.getPlaybackState();
    }
    @Override
    public void setMetadata(PlayerMetadata metadata) {
        this.threadChecker.check();
    }
    @Override
    public MediaTrack2[] getTracks() {
        this.threadChecker.check();
        if (session == null) {
            return new MediaTrack2[0];
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi == null) ? new MediaTrack2[0] : playerApi.getTracks();
    }
    @Override
    public void loadCaptions(final String url, final SearchResultListener callback) {
        this.threadChecker.check();
        if (session == null) {
            return;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            playerApi.loadCaptions(url, callback);
        }
    }
    @Override
    public long getBufferedPosition() {
        this.threadChecker.check();
        if (session == null) {
            return 0L;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi != null) ? playerApi.getBufferedPosition() : 0L;
    }
    /**
     * Accepts the spec only for the current session while unpacked. It stores the config, stream
     * type and sink on the session, makes the sink the event handler, publishes it and builds the
     * player.
     */
    @Override
    public void onSpecLoaded(final Object token, final PlayerApi.PlaybackConfig playbackConfig,
                             final StreamType streamType, final SessionHandler sink) {
        this.threadChecker.check();
        VdoUtils.logInfo("PDelegate", "prepared");
        if ((state != State.UNPACKED) || (session == null) || (session != token)) {
            return;
        }
        session.playbackConfig = playbackConfig;
        session.streamType = streamType;
        session.sink = sink;
        eventListener = sink;
        // LiveData.setValue must run on the main thread.
        eventLiveData.setValue(sink);
        // a retry delivers the spec again: the player built from the first one goes first
        if (session.player != null) {
            session.player.stop();
            session.player.release();
            session.player.release2();
        }
        createPlayer(session);
    }
    // loads the given source in a new session, closing the current one
    @Override
    public void setSource(final MediaSource source) {
        this.threadChecker.check();
        overlayHandler.removeCallbacksAndMessages(null);
        if(watermark!=null) {
            watermark.setVisibility(View.GONE);
            if (surfaceContainer != null) {
                surfaceContainer.removeView(watermark);
            }
        }
        // While packed or released this only logs; nothing is loaded and listeners are not told.
        if (state == State.UNPACKED) { // ready to load
            loadSession(new Session(source, null, context, this));
        } else {
            final String error = (state == State.PACKED) ? "Cannot load, player not ready" :
                    ((state == State.RELEASED) ? "released, cannot load" : "Error loading");
            VdoUtils.logError("PDelegate", error);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        overlayHandler.removeCallbacksAndMessages(null);
        transition(State.RELEASED, null);
    }
    /**
     * Closes and clears the session without changing state, so a later setSource can still load
     * while unpacked.
     */
    @Override
    public void stop() {
        if (session != null) {
            session.close();
        }
        session = null;
    }
    @Override
    public boolean isCaptionFallbackNeeded() {
        this.threadChecker.check();
        if (session == null) {
            return false;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi != null && playerApi.isCaptionFallbackNeeded());
    }
    @Override
    public void seekTo(final long positionMs) {
        this.threadChecker.check();
        if (session != null && session.player != null) {
            session.player.seekTo(positionMs);
        }
        overlayHandler.removeCallbacksAndMessages(null);
        if(watermark!=null) {
            watermark.setVisibility(View.GONE);
            if (surfaceContainer != null) {
                surfaceContainer.removeView(watermark);
            }
        }
    }
    @Override
    public void setVolume(final float volume) {
        this.threadChecker.check();
        if (session != null && session.player != null) {
            session.player.setVolume(volume);
        }
    }
    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        this.threadChecker.check();
        if (session != null && session.player != null) {
            session.player.setPlaybackSpeed(playbackSpeed);
        }
    }
    @Override
    public long getCurrentPosition() {
        this.threadChecker.check();
        if (session == null) {
            return 0L;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi == null) ? 0L : playerApi.getCurrentPosition();
    }
    @Override
    public PlayerOption getSettings() {
        this.threadChecker.check();
        if (session == null) {
            return new PlayerOption();
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi == null) ? new PlayerOption() : playerApi.getSettings();
    }
    /**
     * Caption state is updated before the tracks are forwarded, and even when no player exists.
     * Example: choosing a language while hidden sends captionVisibilityTrue once, and choosing
     * another language afterwards keeps captions visible and sends nothing.
     */
    @Override
    public void selectTracks(final MediaTrack2[] tracks) {
        this.threadChecker.check();
        if (tracks == null) {
            return;
        }
        if (tracks.length == 0) {
            return;
        }
        // Only the first track of type 3 updates the caption state. DISABLE_CAPTIONS is stored as "none" and
        // hides captions; any other track stores its language. The visible event is sent only on a
        // change from hidden.
        for(final MediaTrack2 track : tracks) {
            if (track.type != 3) {
                continue;
            }
            // The stored caption changes even when no event handler is set, so getPlaybackInfo
            // reflects it either way.
            selectedCaption = (track == MediaTrack2.DISABLE_CAPTIONS) ? "none" : track.language;
            if(eventListener != null) {
                if(track == MediaTrack2.DISABLE_CAPTIONS) {
                    eventListener.addEvent("captionVisibilityFalse", "");
                    captionVisible = false;
                } else if(!captionVisible) { // avoid repeated callbacks
                    eventListener.addEvent("captionVisibilityTrue", "");
                    captionVisible = true;
                }
            }
            break;
        }
        if (session == null) {
            return;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        if (playerApi != null) {
            playerApi.selectTracks(tracks);
        }
    }
    /**
     * Returns null for any key while there is no session or no player.
     */
    @Override
    public Object getStat(final String key) {
        this.threadChecker.check();
        if (session == null) {
            return null;
        }
        final com.ralronia.aegis.player.Player playerApi = session.player;
        return (playerApi == null) ? null : playerApi.getStat(key);
    }
}
