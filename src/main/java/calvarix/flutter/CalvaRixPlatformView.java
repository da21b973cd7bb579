/*
 * Embeds a native player UI fragment in a Flutter platform view and relays commands and events
 * between Dart and the player. The constructor builds the layout and the per-view channels. Once
 * the host frame is attached to the window, the fragment is committed into it and handed this
 * object for initialization callbacks. onInitializationSuccess stores the player, and until then
 * onMethodCall drops every call unanswered. After that, Dart commands are forwarded to the player,
 * and player callbacks flow back as method calls or event-stream maps. player, pendingResult and
 * eventSink are shared state, each read or written by several of these paths.
 */
package calvarix.flutter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.ui.view.CalvaRixControlView;

import app.player.ui.FullscreenActionListener;
import app.player.ui.CalvaRixUiFragment;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.vdo.util.VdoUtils;
import app.video.MediaSource;
import resources.styles.Ids;

/**
 * Flutter platform view that hosts a CalvaRixUiFragment inside a LinearLayout and bridges the
 * player to Dart through a per-view method channel and event channel, both suffixed with the view
 * id.
 */
class CalvaRixPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        PlayerHost.InitializationListener, Player.EventListener, FullscreenActionListener {

    /**
     * Offset added to the Flutter view id to form the Android id of the host frame, so views in
     * one activity get distinct containers; view id 2 gives 32.
     */
    private static int BASE_VIEW_ID = 30;

    private final Activity activity;

    /**
     * Root view handed to Flutter; it centers the single frame that hosts the fragment.
     */
    private final LinearLayout container;
    private final int platformViewId;
    /**
     * Created in the constructor, committed on attach and set to null in dispose; back handling
     * and notifyFullscreenExited check it for null.
     */
    CalvaRixUiFragment fragment;
    /**
     * Looked up only after the synchronous commit in attachFragment, so it stays null until the
     * frame is first attached.
     */
    CalvaRixControlView controlView;
    final int containerId;

    /**
     * Null until onInitializationSuccess; the method handler and the audio focus listener do
     * nothing while it is null.
     */
    private Player player;
    private final WeakReference<AudioManager> audioManagerRef;
    private MethodChannel channel;
    private final EventChannel eventChannel;
    /**
     * Result of the latest "load" call, answered and cleared by onLoaded or onLoadError; a later
     * load replaces it.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Non-null only while Dart listens on the event channel, so every emitter checks it before
     * sending.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Created only when controls are hidden, together with the audio focus handling.
     */
    private MediaSessionCompat mediaSession;
    /**
     * When true the fragment shows its own controls, and this class skips the media session,
     * playback state publishing and audio focus.
     */
    private final boolean showControls;

    /**
     * Width over height passed to the fragment; the default 16/9 is about 1.778.
     */
    private final double aspectRatio;

    /**
     * Kept in a field so dispose can remove the same instance that attachFragment added.
     */
    Consumer<PictureInPictureModeChangedInfo> pipListener = info -> onPipModeChanged(info);

    CalvaRixPlatformView(Context context, int id, BinaryMessenger messenger,
                          Map<String, Object> properties, Activity activity) {
        this.activity = activity;
        this.platformViewId = id;

        // True only when the map exists, has the key and holds true; a null map or a missing key
        // gives false.
        boolean showControlsOption = properties != null
                && properties.containsKey("showControls")
                && (boolean) properties.get("showControls");
        this.showControls = showControlsOption;

        // Without the key the ratio falls back to 16/9, with the float constant widened to double.
        this.aspectRatio = properties != null
                && properties.containsKey("aspectRatio")
                ? (double) properties.get("aspectRatio")
                : (16f / 9);

        container = new LinearLayout(context);
        container.setClickable(false);
        container.setGravity(Gravity.CENTER);

        // showControls reaches the fragment through its arguments, which must be set before it is
        // attached.
        fragment = new CalvaRixUiFragment();
        Bundle args = new Bundle();
        args.putBoolean("showControls", showControlsOption);
        fragment.setArguments(args);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setKeepScreenOn(true);
        // Fragment transactions place fragments by container view id, so the frame needs an id
        // that is unique per platform view.
        containerId = BASE_VIEW_ID + id;
        frameLayout.setId(containerId);
        container.addView(frameLayout);
        // The commit is deferred until the frame is in the window, so the fragment manager can
        // find a container with this id. Detaching does nothing here; cleanup happens in dispose.
        frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attachFragment();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        // register event and method channel
        channel = new MethodChannel(messenger, "com.ralronia.flutter.calvarix_" + id);
        // The view id suffix keeps the channels of separate platform views apart on the shared
        // messenger.
        channel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "com.ralronia.flutter.calvarix.events_" + id);
        // The stream handler only tracks the sink, which is set on listen and cleared on cancel.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

        AudioManager audioManager = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        this.audioManagerRef = new WeakReference<>(audioManager);
    }

    /**
     * Called from onInitializationSuccess after the player is stored, and only without controls.
     * Activates a session, registers its controller on the activity, and maps the session's play
     * and pause commands to the player.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(activity, "CalvaRixUiPlatformView");
        mediaSession.setActive(true);
        MediaControllerCompat.setMediaController(activity, mediaSession.getController());
        // Metadata is published empty.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mediaSession.setMetadata(metadata);

        // The callback captures the player present at this moment.
        PlayerMediaSessionCallback mediaSessionCallback = new PlayerMediaSessionCallback(player);
        mediaSession.setCallback(mediaSessionCallback);

        // player states 1 and 4 count as not playing
        int playbackState =
                player != null
                        && player.getPlaybackState() != 1
                        && player.getPlaybackState() != 4
                        && player.isAudioOnly()
                        ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED;

        // The actions published here are later read back by updatePlaybackState, so this first
        // publish fixes the action set for the session. The state is PLAYING only when the player
        // state is neither 1 nor 4 and isAudioOnly is true.
        if (player != null && !showControls) {
            publishPlaybackState(playbackState, PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE,
                    player.getCurrentPosition(), player.getPlaybackSpeed());
        }
    }

    /**
     * Commits the fragment synchronously with commitNow, so its view exists for the lookup that
     * follows, then wires the fragment to this view.
     */
    private void attachFragment() {
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity)
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(containerId, fragment, CalvaRixUiFragment.class.getName())
                    .commitNow();
            controlView = Objects.requireNonNull(fragment).requireView().findViewById(Ids.controlView);
            // Tells Dart that fullscreen is off at startup; this works because the fragment is
            // non-null here.
            notifyFullscreenExited();
            // Passes this view, which implements the initialization callbacks that later deliver
            // the player.
            fragment.initialize(this);
            fragment.setFullscreenListener(this);
            fragment.setAspectRatio((float) aspectRatio);
            ((FragmentActivity) activity).addOnPictureInPictureModeChangedListener(pipListener);
        } else {
            // Support fragments need a FragmentActivity, so other hosts get a log entry and an
            // onPlatformException call carrying error code -101. Class.forName supplies the
            // Flutter class name, with a literal fallback.
            String flutterFragmentActivityName;
            String providedActivityName = activity.getClass().getSimpleName();
            try {
                Class<?> flutterFragmentActivity = Class.forName("io.flutter.embedding.android.FlutterFragmentActivity");
                flutterFragmentActivityName = flutterFragmentActivity.getSimpleName();
            } catch (ClassNotFoundException exception) {
                exception.printStackTrace();
                flutterFragmentActivityName = "FlutterFragmentActivity";
            }
            String errorString = providedActivityName + " is not a subclass of "
                    + flutterFragmentActivityName + ", try extending from "
                    + flutterFragmentActivityName + " instead";
            Log.e("CalvaRixUiPlatformView", errorString);

            // notify library user
            PlaybackError playbackError = new PlaybackError(-101, errorString, -1);
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("errorDescription", ValueMapper.errorToMap(playbackError));
            channel.invokeMethod("onPlatformException", errorMap);
        }
    }

    /**
     * Forwards the picture-in-picture flag as a bare boolean.
     */
    private void onPipModeChanged(PictureInPictureModeChangedInfo info) {
        if (channel != null)
            channel.invokeMethod("onPictureInPictureModeChanged", info.isInPictureInPictureMode());
    }

    /**
     * Focus loss pauses playback and focus gain resumes it; other changes, such as transient loss,
     * are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if(player == null) return;
                    player.setPlaying(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if(player == null) return;
                    player.setPlaying(true);
            }
        }
    };

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; any other result counts as false.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * A null language disables captions and returns true. Otherwise it selects the first text
     * track whose language equals lang exactly and returns true, so "en" does not match "en-US".
     * It returns false when nothing matches or there is no player.
     */
    private boolean selectSubtitleTrack(String lang) {
        if(player == null) return false;
        if (lang == null) {
            player.selectTracks(new MediaTrack2[]{MediaTrack2.DISABLE_CAPTIONS});
            return true;
        }
        MediaTrack2[] tracks = player.getTracks();

        for (MediaTrack2 track : tracks) {
            // track type 3 is a text track
            if (track.type == 3
                    && lang.equals(track.language)) {
                player.selectTracks(new MediaTrack2[]{track});
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the first track with this id across all track types, so video and audio selection
     * share it; an unknown id selects nothing.
     */
    private void selectTrackById(int trackId) {
        if(player == null) return;
        MediaTrack2[] tracks = player.getTracks();
        MediaTrack2 selectedTrack = null;
        for (MediaTrack2 track : tracks) {
            if (track.id == trackId) {
                selectedTrack = track;
                break;
            }
        }
        if (selectedTrack != null)
            player.selectTracks(new MediaTrack2[]{selectedTrack});
    }

    /**
     * Keeps the actions already published by reading them from the controller's current state.
     */
    private void updatePlaybackState(int state,
                                     long position, float playbackSpeed) {
        long availableActions = mediaSession.getController().getPlaybackState().getActions();
        publishPlaybackState(state, availableActions, position, playbackSpeed);
    }

    /**
     * Builds a fresh state object each time, with only actions, state, position and speed set.
     */
    private void publishPlaybackState(int state,
                                      long actions, long position, float playbackSpeed) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(actions);
        stateBuilder.setState(state, position, playbackSpeed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Unregisters the channels' handlers, stops the player and removes the fragment; removal is
     * skipped once the manager has saved its state, since a commit then would throw.
     */
    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // The player is stopped only while the fragment is still held, so a second dispose skips
        // this block.
        if (fragment != null && activity instanceof FragmentActivity) {
            if(player != null) player.stop();
            FragmentManager fragmentManager = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                fragmentManager
                        .beginTransaction()
                        .remove(Objects.requireNonNull(
                                fragmentManager.findFragmentById(fragment.getId())
                        ))
                        .commit();
            }
            fragment = null;
        }
        // Focus and session are released only when controls are hidden, matching where they were
        // acquired.
        if(audioManagerRef != null && !showControls) {
            audioManagerRef.get().abandonAudioFocus(audioFocusListener);
        }
        if (mediaSession != null && !showControls) {
            mediaSession.release();
        }
        if(activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).removeOnPictureInPictureModeChangedListener(pipListener);
        }
    }

    /**
     * Cases that break are answered with success(null) at the end; cases that return answer
     * themselves; "load" defers its answer.
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Until the player is set, every call returns without answering result.
        if(player == null) return;
        switch (methodCall.method) {
            case "onBackPressed":
                if (fragment != null) fragment.handleBackPressed();
                break;

            case "setPlayWhenReady":
                player.setPlaying((Boolean) methodCall.arguments);
                break;

            case "seek":
                int seekPoint = (Integer) methodCall.arguments;
                player.seekTo(seekPoint);
                break;

            case "setPlaybackSpeed":
                // The standard codec delivers Dart doubles as Double, which is narrowed to float
                // here.
                double playbackSpeed = (double) methodCall.arguments;
                player.setPlaybackSpeed((float)playbackSpeed);
                break;

            // Negative positions are clamped, so -1 is reported as 0.
            case "getPlaybackAndBufferedPositions":
                Map<String, Long> positions = new HashMap<>();
                long playbackPosition = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                positions.put("position", (playbackPosition >= 0) ? playbackPosition : 0);
                positions.put("bufferedPosition", (bufferedPosition >= 0) ? bufferedPosition : 0);
                result.success(positions);
                return;

            case "getDuration":
                long duration = player.getDuration();
                result.success(duration);
                return;

            // Answers with whatever getStat returns for the property name.
            case "getPlaybackProperty":
                String property = (String) methodCall.arguments;
                Object value = player.getStat(property);
                result.success(value);
                return;

            // Both are acknowledged with null and change nothing.
            case "packUp":
            case "stop":
                break;

            // The same flag that setupMediaSession treats as playing.
            case "getPlayWhenReady":
                boolean playWhenReady = player.isAudioOnly();
                result.success(playWhenReady);
                return;

            case "setSubtitleLanguage":
                boolean selected = selectSubtitleTrack((String) methodCall.arguments);
                result.success(selected);
                return;

            // Both commands share the id lookup, which spans all track types.
            case "setVideoTrack":
            case "setAudioTrack":
                selectTrackById((Integer) methodCall.arguments);
                break;

            case "setAdaptive":
                player.selectTracks(new MediaTrack2[]{MediaTrack2.AUTO_QUALITY});
                break;

            // "restore" must be present. When it is true no new source is set, and the result
            // waits for the next onLoaded or onLoadError.
            case "load":
                Map<String, Object> commandArgs = (Map<String, Object>) methodCall.arguments;
                boolean isRestore = (boolean) commandArgs.get("restore");
                if (!isRestore) {
                    Map<String, Object> embedInfoMap = (Map<String, Object>) commandArgs.get("embedInfo");
                    MediaSourceParser parser = new MediaSourceParser(embedInfoMap);
                    MediaSource mediaSource = parser.parse();
                    mediaSource.extras = new HashMap<>();
                    player.setSource(mediaSource);
                }
                // answered once the media has loaded or failed to load
                pendingResult = result;
                return;

            default:
                result.notImplemented();
                return;
        }
        // Reached by every case that breaks out of the switch.
        result.success(null);
    }

    @Override
    public void onLoaded(MediaSource info) {
        Log.i("CalvaRixUiPlatformView", "onLoaded");
        channel.invokeMethod("onLoaded", MediaSourceMapper.toMap(info));
        if (pendingResult != null && player != null) {
            pendingResult.success(ValueMapper.toResultValue(player.getCurrentCues()));
            pendingResult = null;
        }

        if (eventSink != null && player != null) {
            MediaTrack2[] availableTracks = player.getTracks();
            MediaTrack2[] selectedTracks = player.getSelectedTracks();

            Map<String, Object> event = new HashMap<>();
            event.put("name", "onTracksChanged");
            event.put("available", ValueMapper.tracksToList(availableTracks));
            event.put("selected", ValueMapper.tracksToList(selectedTracks));
            eventSink.success(event);
        }
    }

    @Override
    public void onLoadError(MediaSource info, PlaybackError error) {
        Log.e("CalvaRixUiPlatformView", "onLoadError " + error);

        Map<String, Object> params = new HashMap<>();
        params.put("embedInfo", MediaSourceMapper.toMap(info));
        params.put("errorDescription", ValueMapper.errorToMap(error));
        channel.invokeMethod("onLoadError", params);
        if (pendingResult != null) {
            pendingResult.error(String.valueOf(error.code), error.message, ValueMapper.errorToMap(error));
            pendingResult = null;
        }

        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onError");
            event.put("errorDescription", ValueMapper.errorToMap(error));
            eventSink.success(event);
        }
    }

    @Override
    public void onLoading(MediaSource info) {
        Log.i("CalvaRixUiPlatformView", "onLoading");
        channel.invokeMethod("onLoading", MediaSourceMapper.toMap(info));
    }

    /**
     * Initialization failures are not forwarded, so Dart receives nothing for them.
     */
    @Override
    public void onInitializationFailure(PlayerHost host, PlaybackError error) {
    }

    /**
     * Unlike onLoadError, this leaves any pending load result untouched.
     */
    @Override
    public void onPlayerError(MediaSource info, PlaybackError error) {
        Map<String, Object> params = new HashMap<>();
        params.put("embedInfo", MediaSourceMapper.toMap(info));
        params.put("errorDescription", ValueMapper.errorToMap(error));
        channel.invokeMethod("onError", params);

        if (eventSink != null) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("name", "onError");
            errorMap.put("errorDescription", ValueMapper.errorToMap(error));
            eventSink.success(errorMap);
        }
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, Player player, boolean wasRestored) {
        this.player = player;
        player.addListener(this);
        channel.invokeMethod("onPlatformPlayerCreated", platformViewId);
        if(!showControls) setupMediaSession();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The state goes out by name, converted through VdoUtils.
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onPlayerStateChanged");
            event.put("playWhenReady", playWhenReady);
            event.put("playbackState", VdoUtils.getPlaybackStateName(playbackState));
            eventSink.success(event);
        }

        // player states 1 and 4 count as not playing
        boolean playing = playbackState != 1
                && playbackState != 4
                && playWhenReady;

        // The session state is refreshed with the current position and speed, keeping the
        // previously published actions.
        if (player != null && !showControls) {
            updatePlaybackState(playing
                            ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED,
                    player.getCurrentPosition(),
                    player.getPlaybackSpeed());
        }

        // Focus is requested on every change that counts as playing. It is abandoned only in state
        // 4, so a pause in any other state keeps focus.
        if(!showControls) {
            if(playing) {
                if(!requestAudioFocus(audioManagerRef.get())) {
                    Log.i("CalvaRixUiPlatformView", "Audio focus not granted");
                }
            } else {
                if (playbackState == 4) {
                    audioManagerRef.get().abandonAudioFocus(audioFocusListener);
                }
            }
        }
    }

    /**
     * Progress and buffer updates use the method channel, not the event stream.
     */
    @Override
    public void onProgress(long playbackPosition) {
        channel.invokeMethod("onProgress", playbackPosition);
    }

    @Override
    public void onBufferUpdate(long bufferedPosition) {
        channel.invokeMethod("onBufferUpdate", bufferedPosition);
    }

    /**
     * Same event shape as the one onLoaded sends.
     */
    @Override
    public void onTracksChanged(MediaTrack2[] availableTracks, MediaTrack2[] selectedTracks) {
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onTracksChanged");
            event.put("available", ValueMapper.tracksToList(availableTracks));
            event.put("selected", ValueMapper.tracksToList(selectedTracks));
            eventSink.success(event);
        }
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onPlaybackSpeedChanged");
            event.put("value", playbackSpeed);
            eventSink.success(event);
        }
    }

    /**
     * End of media is reported on both the method channel and the event stream.
     */
    @Override
    public void onMediaEnded(MediaSource info) {
        Log.i("CalvaRixUiPlatformView", "onMediaEnded");
        channel.invokeMethod("onMediaEnded", MediaSourceMapper.toMap(info));

        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onMediaEnded");
            eventSink.success(event);
        }
    }

    /**
     * Forwards the request to Dart and returns false to the fragment.
     */
    @Override
    public boolean onFullscreenAction(boolean enterFullscreen) {
        channel.invokeMethod("onFullscreenAction", enterFullscreen);
        return false;
    }

    /**
     * Sends only while the fragment is held, so nothing goes out after dispose.
     */
    void notifyFullscreenExited() {
        if (fragment != null) {
            channel.invokeMethod("onFullscreenAction", false);
        }
    }

    /**
     * Maps session play and pause to the player captured at creation; skip-next and skip-previous
     * only call super and leave the player alone.
     */
    private static class PlayerMediaSessionCallback extends MediaSessionCompat.Callback {
        private final Player player;

        public PlayerMediaSessionCallback(Player player) {
            this.player = player;
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlaying(false);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlaying(true);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }
    }
}
