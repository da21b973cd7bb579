/*
 * Hosts a child player fragment and builds the on-screen player around it: the control view, touch
 * gestures, fullscreen switching, picture-in-picture, saving for offline, the media session, audio
 * focus and hand-off to a cast device. `onCreate` must run first, because it creates the thread
 * checker that `initialize`, `setVolume`, `onStart`, `onStop` and `seekBy` use. `initialize`
 * starts the child player, and its success callback stores the local player and wires the controls
 * to it. The loaded callback stores the media and its token, video id and client id, checks
 * whether the media is already saved, and opens a media session. Cast session events then move
 * that media between the local and cast players through `exchangePlayer`, which carries over the
 * playback position. When `showControls` is false, the lifecycle methods skip the cast, download,
 * dialog and media session work.
 */
package app.player.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.CalvaRixSupportFragment;
import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.ui.view.CalvaRixControlView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.media3.common.util.Util;

import app.player.ActionSheetFragment;
import app.player.AudioFocusHelper;
import app.player.OfflineMediaSheet;
import app.player.OptionSelectorDialog;
import app.player.PlayerGestureDetector;
import app.player.ResultCallback;
import app.player.SelectionListener;
import app.vdo.util.VdoUtils;
import app.database.DbAdapter;
import app.player2.Chapter;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.video.MediaSource;
import resources.styles.Drawables;
import resources.styles.Ids;
import resources.Layouts;
import resources.Styleables;
import offline.DownloadRepository;
import offline.DownloadStatus;
import offline.SessionRequest;
import offline.SourceSelection;
import player.cast.CastAvailabilityListener;
import player.cast.CastVideoPlayer;
import player.support.ConnectivityLiveData;
import player.support.PlayerUtils;
import drm.session.SessionHandler;
import threading.ThreadChecker;

import org.json.JSONException;

/**
 * Implements `CastAvailabilityListener`, so the cast player, once given this fragment in
 * `onResume`, reports session start and end through `onCastSessionStarted` and
 * `onCastSessionEnded`.
 */
public class CalvaRixUiFragment extends Fragment
        implements CastAvailabilityListener {
    private final String logTag = "CalvaRixUIFragment";

    private CalvaRixControlView controlView;
    private CastConnectView castView;
    private PlayerHost.InitializationListener initListener;
    /**
     * The child fragment, looked up by id in `onViewCreated`; until then it is null, and several
     * methods use it without a null check.
     */
    private CalvaRixSupportFragment playerFragment;
    /**
     * Layout params the child view had in the layout file, captured before any resizing; used as
     * the fallback when no orientation-specific params apply.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;
    private CastContext castContext;
    private CastVideoPlayer castPlayer;
    /**
     * Local player, null until `onInitializationSuccess`; it is kept even while casting, so
     * switching back to local can reuse it.
     */
    private Player player;
    /**
     * Compared by reference in `exchangePlayer`, so a switch to the player that is already active
     * does nothing.
     */
    private Player activePlayer;  // current or last active player, local or cast
    private MediaSessionCompat mediaSession;
    private AudioFocusHelper audioFocusHelper;

    private ThreadChecker threadChecker;

    /**
     * Last known orientation, refreshed in `onViewCreated` and `onConfigurationChanged`; the
     * picture-in-picture handler reads it to decide whether the player is already in fullscreen.
     */
    private int orientation;
    private RelativeLayout seekOverlay;
    private TextView forwardSeekLabel, rewindSeekLabel;
    /**
     * Black container created on demand and attached to the activity's content root while
     * fullscreen; null until the first fullscreen or picture-in-picture switch, and back handling
     * treats null the same as visible.
     */
    LinearLayout fullscreenHolder;
    /**
     * `fullscreenContainer` is the view that moves: it sits in `inlineContainer` normally and in
     * `fullscreenHolder` while fullscreen.
     */
    private RelativeLayout fullscreenContainer, inlineContainer;

    /**
     * `otp`, `playbackInfo` and `customPlayerId` are filled from the loaded media, saved in
     * `onSaveInstanceState`, restored in `onViewCreated`, and passed to the save-offline and
     * feedback dialogs.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String customPlayerId;
    /**
     * Starts true, so a fresh view shows the saved icon and the save button does nothing until the
     * download query reports no saved copy.
     */
    private volatile boolean isSavedOffline = true;
    /**
     * Null until the player reports a load; `exchangePlayer` and `loadMediaOn` do nothing while it
     * is null.
     */
    private MediaSource mediaItem = null;
    /**
     * `exitFullscreenOnBack` comes from the XML attribute read in `onInflate` and defaults to
     * true.
     */
    private boolean wasPlaying = false, isFullscreen = false, exitFullscreenOnBack = true;
    /**
     * Lets `setFullscreen` send each enter or exit event once, so repeated requests for the same
     * state are logged only once.
     */
    private String lastFullscreenState = "";  // fullScreenEnter or fullScreenExit
    /**
     * Set from fragment arguments or XML; when false, the view skips the controls, cast, overlays
     * and audio focus setup.
     */
    private boolean showControls = true;
    /**
     * Becomes true when the view is created in landscape, or when a portrait video (aspect ratio
     * below 1) is shown in landscape; it changes how portrait layout is applied in
     * `onConfigurationChanged`.
     */
    private boolean forceFullscreenOrientation = false;

    /** The shape the player takes until the video's own size is known. */
    public void setAspectRatio(float aspectRatio) {
        // The call is ignored while the child fragment has not been found.
        if (playerFragment != null) {
            playerFragment.setAspectRatio(aspectRatio);
        }
    }

    public void setVolume(float volume) {
        // `threadChecker` exists only after `onCreate` or `setShowControls`, so calling this
        // earlier fails with a `NullPointerException`; the volume then goes to the child fragment
        // if it exists.
        threadChecker.check();

        if (playerFragment != null) {
            playerFragment.setVolume(volume);
        }
    }

    /**
     * Orientation the activity requested when the view was created; `setFullscreen(false)`
     * restores it.
     */
    private int originalOrientation;
    /**
     * Set when picture-in-picture is entered; the next `restoreFullscreenState` in portrait uses
     * it once, to put the player view back where `isFullscreen` says it belongs.
     */
    private boolean restoreFullscreenOnResume = false;
    /**
     * External listener told the new state at the end of every `setFullscreen`.
     */
    private FullscreenActionListener fullscreenListener;
    /**
     * Listener a host may set before initialization; it is added to the player as soon as
     * initialization succeeds, whether or not controls are shown.
     */
    Player.EventListener pendingPlayerListener;

    /**
     * Last dialog opened from the extra menu (about or feedback), kept so `dismissDialogs` can
     * close it when picture-in-picture starts.
     */
    private Dialog activeDialog = null;

    /**
     * The dialog is tagged with its class name so `dismissDialogs` can find it; the user's choice
     * comes back through `optionsSelectedListener` and ends in `startDownload`.
     */
    private void showSaveOfflineDialog(String otp, String playbackInfo, String playerId) {
        OptionSelectorDialog optionsDialog =
                new OptionSelectorDialog(otp, playbackInfo, playerId, optionsSelectedListener, null, null);
        optionsDialog.show(getChildFragmentManager(), OptionSelectorDialog.class.getName());
    }

    /**
     * On TV, a back press only hides visible controls and is otherwise ignored. Elsewhere it
     * leaves fullscreen when the holder is visible or was never made. Unlike `backPressCallback`,
     * it ignores `exitFullscreenOnBack` and never passes the press on to the activity.
     */
    public void handleBackPressed() {
        if (isRunningOnTv() && controlView != null && controlView.isControllerVisible()) {
            controlView.hide();
            return;
        }
        if (isRunningOnTv())
            return;

        if (isFullscreen && (fullscreenHolder == null || fullscreenHolder.getVisibility() == View.VISIBLE)) {
            setFullscreen(false);
            controlView.setFullscreenState(false);
        }
    }

    public void setFullscreenListener(FullscreenActionListener listener) {
        fullscreenListener = listener;
    }

    /**
     * Maps media session play and pause to `setPlaying` on the player given at construction; the
     * skip callbacks only call the superclass, so they change nothing in playback.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final Player player;

        public MediaSessionCallback(Player player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlaying(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlaying(false);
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

    /**
     * Registered on the window's decor view in `onViewCreated`; forwards changes to
     * `onSystemUiVisibilityChanged`.
     */
    private final View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener
            = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            CalvaRixUiFragment.this.onSystemUiVisibilityChanged(visibility);
        }
    };

    /**
     * Only the case where the fullscreen flag is cleared is handled; hiding the system UI leaves
     * the controls as they are.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        Log.v(logTag, "onSystemUiVisibilityChange");

        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // show controls if the status bar is visible
            Log.v(logTag, "system ui visible, making controls visible");
            setControlsVisible(true);
        }
    }

    /**
     * Given to the control view as its menu listener; the offline request passes the current media
     * id from the player's cues to the sheet, and other results open an action sheet that reports
     * back through `settingsListener`.
     */
    ResultCallback menuListener = new ResultCallback() {
        @Override
        public void onOfflineVideosRequested() {
            String streamId = player.getCurrentCues().mediaId;

            Bundle args = new Bundle();
            args.putString("current_playing_media_id", streamId);
            OfflineMediaSheet actionSheet = new OfflineMediaSheet();
            actionSheet.setArguments(args);
            actionSheet.show(getChildFragmentManager(), OfflineMediaSheet.class.getName());
        }

        @Override
        public void onResult(int code, String selectedIndex, List<?> options) {
            // The options are copied into a new `ArrayList` for the factory, and the sheet is
            // tagged by class name so `dismissDialogs` can close it.
            ActionSheetFragment actionSheet = ActionSheetFragment.Factory.newInstance(code, selectedIndex, new ArrayList<>(options));
            actionSheet.setActionCallback(settingsListener);
            actionSheet.show(getChildFragmentManager(), ActionSheetFragment.class.getName());
        }
    };

    /**
     * The `viewType` tells what the chosen item means: 1 is a playback speed, 2 a chapter, 3 a
     * track and 4 an extra-menu keyword. Selections are ignored while no player exists.
     */
    SelectionListener settingsListener = new SelectionListener() {
        @Override
        public void onItemSelected(Object selection, int position, Integer viewType) {
            if (player == null)
                return;

            if (1 == viewType) {
                // playback speed
                float updatedSpeed = controlView.getPlaybackSpeedAt(position);
                player.setPlaybackSpeed(updatedSpeed);
            }
            else if (3 == viewType && selection instanceof CalvaRixControlView.TrackOption) {
                // track selection
                MediaTrack2 track = ((CalvaRixControlView.TrackOption) selection).getTrack();
                // Exactly one track is selected per choice; a chosen track of type 3 also makes
                // the control view refresh its captions.
                player.selectTracks(new MediaTrack2[]{track});

                if (track != null && track.type == 3) {
                    controlView.refreshCaptions();
                }
            }
            else if (2 == viewType && selection instanceof Chapter) {
                // chapter selection
                Chapter option = (Chapter) selection;
                // Chapter start time is a string in seconds, turned into milliseconds; an empty
                // one is the start of the video.
                player.seekTo((long) (PlayerUtils.INSTANCE.startSeconds(option.getStartTime()) * 1000));
            }
            else if (4 == viewType && selection instanceof String) {
                // extra menu options
                String option = selection.toString();

                // Each test asks whether the fixed word contains the option, and the branches are
                // tried in order, so the first fixed word that contains the option wins; for
                // example "caption" takes the captions branch, never `captionSearch`.
                if ("captions".contains(option)) {
                    controlView.showCaptions();
                }
                else if ("aboutPlayer".contains(option)) {
                    // Stored in `activeDialog` so entering picture-in-picture can dismiss it.
                    activeDialog = PlayerUtils.INSTANCE.createBottomSheetDialog(requireContext());
                }
                else if ("speed".contains(option)) {

                    controlView.showSpeeds();
                }
                else if ("quality".contains(option)) {

                    controlView.showQualities();
                }
                else if ("chapters".contains(option)) {
                    controlView.showChapters();
                }
                else if ("clearOfflineVideos".contains(option)) {
                    controlView.showOfflineVideos();
                } else if ("feedback".contains(option)) {
                    // The feedback dialog receives the current token and playback info and is also
                    // kept in `activeDialog`.
                    activeDialog = PlayerUtils.INSTANCE.showReportDialog(requireContext(), otp, playbackInfo);
                } else if ("captionSearch".contains(option)) {

                    controlView.showCaptionSearch();
                } else if ("saveOffline".contains(option)) {

                    // Opens the same save dialog as the save button on the control view.
                    showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        threadChecker.check();

        // Reads the orientation from the current resources before switching to `newConfig`; a
        // portrait video (aspect ratio below 1) seen in landscape sets
        // `forceFullscreenOrientation`.
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (player != null && playerFragment.getVideoAspectRatio() > 0) {
                float videoAspectRatio = playerFragment.getVideoAspectRatio();
                if (videoAspectRatio < 1) {
                    forceFullscreenOrientation = true;
                }
            }
        }

        // From here on the new configuration's orientation decides the layout.
        orientation = newConfig.orientation;
        if (showControls) {
            Log.i(logTag, "new orientation " + (orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : (orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN")));
            super.onConfigurationChanged(newConfig);
            // In landscape the player view fills its parent, whether or not it is fullscreen.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
            }
            else {
                View child;
                ViewGroup.LayoutParams params;

                // With the flag set and not in fullscreen, the view wraps its content when the
                // resources already report portrait, and otherwise falls back to the layout's own
                // params.
                if (forceFullscreenOrientation && !isFullscreen) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        child = playerFragment.requireView();
                        params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    else {
                        child = playerFragment.requireView(); // default params from the layout file
                        params = defaultLayoutParams;
                    }
                    child.setLayoutParams(params);
                }
                else {
                    child = playerFragment.requireView();
                    // MATCH_PARENT height when fullscreen, WRAP_CONTENT when inline.
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
                    child.setLayoutParams(params);
                }

                // reset padding
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0, 0, 0, 0);
            }

            // Reapplies the window flags and the control view's fullscreen button so they match
            // `isFullscreen` after the resize.
            updateSystemUi();
        }
        else {
            // Without controls only the player view is resized: it fills the parent in landscape
            // and wraps its content in portrait; any other orientation leaves it unchanged.
            View child;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                child = playerFragment.requireView();
                child.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
            else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                child = playerFragment.requireView();
                child.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.v(logTag, "onCreate called");
        // Captured before this fragment changes the requested orientation, so leaving fullscreen
        // can restore it.
        originalOrientation = requireActivity().getRequestedOrientation();

        // The child fragment must be declared in the inflated layout under `Ids.playerFragment`.
        playerFragment = (CalvaRixSupportFragment) getChildFragmentManager().findFragmentById(Ids.playerFragment);

        if (playerFragment != null) {
            defaultLayoutParams = playerFragment.getView().getLayoutParams();
        }

        // The containers are looked up before the `showControls` return, so fullscreen moves also
        // work without controls.
        fullscreenContainer = view.findViewById(Ids.fullscreenContainer);
        inlineContainer = view.findViewById(Ids.inlineContainer);

        // Without controls the method stops here, so `controlView`, `castView`, `seekOverlay` and
        // `audioFocusHelper` stay null.
        if (!showControls)
            return;

        // Restores the strings written in `onSaveInstanceState`, which are present only if both
        // the token and the playback info were set.
        if (savedInstanceState != null) {
            this.otp = savedInstanceState.getString("otp");
            this.playbackInfo = savedInstanceState.getString("playbackInfo");
            this.customPlayerId = savedInstanceState.getString("customPlayerId");
        }

        // The cast context is obtained only when casting is available; otherwise it stays null and
        // the views get no cast context.
        if (PlayerUtils.INSTANCE.isCastAvailable(requireContext()))
            this.castContext = CastContext.getSharedInstance(requireContext());

        // Bound to the view lifecycle owner, so the dispatcher drops the callback when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
        if ((requireActivity() instanceof AppCompatActivity) && (((AppCompatActivity) requireActivity()).getSupportActionBar() != null)) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }

        // Focus changes reported by the helper go to `audioFocusListener`, which pauses or resumes
        // the player.
        this.audioFocusHelper = new AudioFocusHelper(requireContext(), audioFocusListener);

        // The seek overlay and its two labels start hidden; the gesture detector created after
        // initialization receives them.
        this.seekOverlay = view.findViewById(Ids.overlayLayout);
        this.seekOverlay.setVisibility(View.GONE);

        this.forwardSeekLabel = view.findViewById(Ids.overlayTitle);
        this.forwardSeekLabel.setVisibility(View.GONE);
        this.rewindSeekLabel = view.findViewById(Ids.overlaySubtitle);
        this.rewindSeekLabel.setVisibility(View.GONE);

        this.controlView = view.findViewById(Ids.controlView);
        // add offline click listener
        View saveOfflineButton = controlView.findViewById(Ids.saveOfflineButton);
        saveOfflineButton.setOnClickListener(saveOfflineClickListener);

        this.castView = view.findViewById(Ids.castView);
        this.castView.setCastVideoPlayerListener(castVideoPlayerListener);

        if (this.castContext != null) {
            controlView.setCastContext(castContext);
            castView.setCastContext(castContext);

            // When a cast session is already connected, the cast view is shown in place of the
            // controls.
            if (this.castContext.getSessionManager().getCurrentCastSession() != null
                    && this.castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                castView.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.GONE);
            }
            else {
                castView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }
        }
        else {
            castView.setVisibility(View.GONE);
            controlView.setVisibility(View.VISIBLE);
        }

        // Controls start hidden; the system UI listener or gestures show them later.
        setControlsVisible(false);

        // A view created in landscape forces fullscreen orientation handling from the start.
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            forceFullscreenOrientation = true;
        }

        // Display cutout modes exist from API 28 (P) on; a failure while copying the window's mode
        // is logged and does not stop view setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                controlView.setDisplayCutoutMode(requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode);
            } catch (Exception e) {
                VdoUtils.logError(logTag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Applies the current `isSavedOffline` value to the save button after restore; with the
     * initial true value the button starts in the saved state.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (showControls) {
            if (isSavedOffline) {
                markSavedOffline();
            } else {
                markNotSavedOffline();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup wrapper, Bundle savedInstanceState) {

        if (showControls) {
            // Connectivity changes toggle the cast button through `onConnectivityChanged`; the
            // observer is tied to the view lifecycle and holds the application context only
            // weakly.
            ConnectivityLiveData connection = new ConnectivityLiveData(new WeakReference<>(requireContext().getApplicationContext()));
            connection.observe(getViewLifecycleOwner(), isConnected -> onConnectivityChanged(isConnected));
        }
        return layoutInflater.inflate(Layouts.playerLayout, wrapper, false);
    }

    /**
     * Registers the download listener and the activity's picture-in-picture listener; `onStop`
     * removes both.
     */
    @Override
    public void onStart() {
        threadChecker.check();

        Log.d(logTag, "onStart called");
        super.onStart();

        if (!showControls)
            return;

        // save offline related listener
        DownloadRepository downloadRepository = DownloadRepository.getInstance(requireContext());
        downloadRepository.addListener(downloadListener);

        if (getActivity() != null) {
            getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The resume is passed on to the child fragment even when controls are hidden.
        playerFragment.onResume();

        if (!showControls || !PlayerUtils.INSTANCE.isCastAvailable(requireContext()))
            return;

        // A cast player is made on resume unless one is kept from before, and released in onPause
        // or onStop depending on API level.
        if (castPlayer == null)
            castPlayer = new CastVideoPlayer(requireContext(), castContext);
        castPlayer.setAvailabilityListener(this);
        // With a session already present, the cast player takes over if it reports a remote
        // session, and otherwise the local player does. Without a session, the cast player is only
        // offered the current media to restore.
        if (castContext.getSessionManager().getCurrentCastSession() != null) {

            // cast session already connected
            exchangePlayer(castPlayer.hasRemoteSession() ? castPlayer : player);
        }
        else if (mediaItem != null) {

            castPlayer.restoreIfMatching(mediaItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!showControls)
            return;

        // On API 23 and lower the control view updates and the cast player are released here;
        // above 23 `onStop` does it, so only one of the two methods runs this release.
        if (Util.SDK_INT <= 23) {
            controlView.pauseUpdates();
            if (castPlayer != null) {
                castPlayer.setAvailabilityListener(null);
                castPlayer.release();
            }
            castPlayer = null;
        }
    }

    @Override
    public void onStop() {
        threadChecker.check();

        Log.d(logTag, "onStop called");
        if (showControls) {
            // remove listeners
            DownloadRepository downloadRepository = DownloadRepository.getInstance(requireContext());
            // Pairs with the registration in `onStart`, so download events stop reaching a stopped
            // fragment.
            downloadRepository.removeListener(downloadListener);

            // releasing the control view and cast player
            if (Util.SDK_INT > 23) {
                controlView.pauseUpdates();

                if (castPlayer != null) {
                    castPlayer.setAvailabilityListener(null);
                    castPlayer.release();
                }
                castPlayer = null;
            }

            if (getActivity() != null) {
                getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
            }

            // Focus is given up on every stop, whether or not playback was running.
            if (audioFocusHelper != null)
                audioFocusHelper.abandonFocus();

            if (mediaSession != null) {
                // Nulling the session makes `setPlaybackState` and `updatePlaybackState` do
                // nothing until the next load creates a new one.
                mediaSession.release();
                mediaSession = null;
            }
        }

        super.onStop();
    }

    /**
     * Registered in `onStart` and removed in `onStop`.
     */
    Consumer<PictureInPictureModeChangedInfo> pipModeListener = info -> CalvaRixUiFragment.this.onPipModeChanged(info);

    /**
     * Updates the control view for the new picture-in-picture state, hides the controller and
     * schedules a fullscreen restore 200 ms later; entering picture-in-picture also closes every
     * open sheet and dialog.
     */
    private void onPipModeChanged(PictureInPictureModeChangedInfo info) {
        boolean isPipMode = info.isInPictureInPictureMode();

        setControlsVisible(isPipMode);
        controlView.setPictureInPictureMode(isPipMode);
        controlView.hide();

        scheduleFullscreenRestore();

        if (isPipMode) {
            // close dialogs if open
            dismissDialogs();
        }
    }

    private void onConnectivityChanged(Boolean isConnected) {
        // Writes the same cast button visibility that `markSavedOffline` and `markNotSavedOffline`
        // set, so whichever runs last decides it.
        controlView.setCastVisibility(isConnected);
    }

    /**
     * Finds each sheet by the class-name tag it was shown with, then closes the control view's
     * search dialog and any dialog stored in `activeDialog`.
     */
    private void dismissDialogs() {
        Fragment actionSheet = getChildFragmentManager().findFragmentByTag(ActionSheetFragment.class.getName());
        if (actionSheet != null)
            ((ActionSheetFragment) actionSheet).dismiss();
        actionSheet = getChildFragmentManager().findFragmentByTag(OfflineMediaSheet.class.getName());
        if (actionSheet != null)
            ((OfflineMediaSheet) actionSheet).dismiss();
        actionSheet = getChildFragmentManager().findFragmentByTag(OptionSelectorDialog.class.getName());
        if (actionSheet != null)
            ((OptionSelectorDialog) actionSheet).dismiss();
        if (controlView != null)
            controlView.dismissSearchDialog();
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Argument key that lets the creator turn the controls off.
     */
    private final String WRAPPER_SHOW_CONTROLS = "showControls";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checker may already exist if `onInflate` created it through `setShowControls`.
        if (threadChecker == null)
            threadChecker = ThreadChecker.create(this);

        Bundle arguments = getArguments();
        // Arguments override the value only when the key is present; a missing value defaults to
        // true.
        if (arguments != null && arguments.containsKey(WRAPPER_SHOW_CONTROLS)) {
            setShowControls(arguments.getBoolean(WRAPPER_SHOW_CONTROLS, true));
        }
    }

    /**
     * Can run from `onInflate` before `onCreate`, so it creates the checker itself before checking
     * the thread.
     */
    private void setShowControls(boolean showControls) {
        if (threadChecker == null)
            threadChecker = ThreadChecker.create(this);
        threadChecker.check();
        this.showControls = showControls;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Both attributes default to true, and `showControls` changes only when the XML sets it;
        // the typed array is recycled after reading.
        TypedArray typedArray = requireActivity().obtainStyledAttributes(attrs, Styleables.playerAttrs);
        exitFullscreenOnBack = typedArray.getBoolean(Styleables.exitFullscreenOnBackAttr, true);
        if (typedArray.hasValue(Styleables.showControlsAttr)) {
            setShowControls(typedArray.getBoolean(Styleables.showControlsAttr, true));
        }
        typedArray.recycle();
    }

    /**
     * `dt` is in seconds. For example, `dt` = 10 at position 5000 ms moves the seek bar to 15000
     * and seeks to 15000 ms. Scrubbing stays on until the gesture detector calls `onSeekFinished`.
     */
    void seekBy(int dt) {
        threadChecker.check();

        if (player != null) {
            controlView.setScrubbing(true);
            long currentTime = player.getCurrentPosition();

            controlView.setSeekbarProgress((int) (currentTime + dt * 1000));
            player.seekTo(player.getCurrentPosition() + dt * 1000L);
        }
    }

    private void initializePlayer() {
        // Results come back through `playerInitListener`, which forwards them to `initListener`,
        // so that listener must be set first, as `initialize` does.
        playerFragment.initialize(playerInitListener);
    }

    /**
     * Failures are logged and forwarded. On success it stores the player, wires the control view
     * and gestures when controls exist, tells the host, and then moves playback to the local
     * player if the cast player has no remote session.
     */
    PlayerHost.InitializationListener playerInitListener = new PlayerHost.InitializationListener() {
        @Override
        public void onInitializationFailure(PlayerHost player, PlaybackError error) {
            Log.e(logTag, "onInitializationFailure: errorCode = " + error.code +
                    ": " + error.message);

            initListener.onInitializationFailure(player, error);
        }

        @Override
        public void onInitializationSuccess(PlayerHost player, Player calvaRix, boolean wasRestored) {
            Log.i(logTag, "onInitializationSuccess");

            // keeping reference for later use during orientation change, display mode etc.
            CalvaRixUiFragment.this.player = calvaRix;

            // The pending listener is attached even when controls are hidden.
            if (pendingPlayerListener != null) {
                calvaRix.addListener(pendingPlayerListener);
            }

            // `controlView` is null when controls are hidden, so `playerEventListener` is never
            // added then, and `onLoaded` never runs for this fragment.
            if (controlView != null) {

                calvaRix.addListener(playerEventListener);

                controlView.setPlayer(calvaRix);
                controlView.setPipRequestListener(pipRequestListener);
                controlView.setFullscreenActionListener(fullscreenActionListener);
                controlView.setControllerVisibilityListener(controllerVisibilityListener);

                controlView.setMenuListener(menuListener);
                controlView.setMutableSessionHandler(sessionLiveData);

                // to toggle control view on player view
                final PlayerGestureDetector playerGestureDetector = new PlayerGestureDetector(requireActivity(), controlView, seekOverlay, forwardSeekLabel, rewindSeekLabel, new PlayerGestureDetector.GestureController() {
                    @Override
                    public void onZoomOut() {

                        // The two zoom callbacks switch the child fragment between resize modes 0
                        // and 4.
                        playerFragment.setResizeMode(0);
                    }

                    @Override
                    public void onZoomIn() {

                        if (playerFragment != null)
                            playerFragment.setResizeMode(4);
                    }

                    @Override
                    public void onSeekFinished() {

                        controlView.setScrubbing(false);
                    }

                    @Override
                    public void onSeek(int seekDirection) {

                        // The direction value is passed as a number of seconds, which `seekBy`
                        // turns into milliseconds.
                        seekBy(seekDirection);
                    }
                });

                // add touch listener to enable gestures detection on the player surface layer
                controlView.setOnTouchListener(playerGestureDetector);
            }

            // Here `player` is the `PlayerHost` parameter, which hides the field of the same name;
            // the host is told only after the controls are wired.
            initListener.onInitializationSuccess(player, calvaRix, wasRestored);

            // At first initialization `mediaItem` is usually still null, so this `exchangePlayer`
            // call returns without loading anything.
            if (castPlayer != null && !castPlayer.hasRemoteSession()) {
                exchangePlayer(calvaRix);
            }
        }
    };

    private final CalvaRixControlView.PipRequestListener pipRequestListener = new PipRequestHandler(this);

    private final FullscreenActionListener fullscreenActionListener = new FullscreenActionListener() {
        @Override
        public boolean onFullscreenAction(boolean isFullscreen) {

            // Always reports the action as handled after switching.
            return handleFullscreenAction(isFullscreen);
        }
    };

    private boolean handleFullscreenAction(boolean requestFullscreenState) {
        setFullscreen(requestFullscreenState);
        return true;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void setFullscreen(boolean enterFullScreen) {
        Log.v(logTag, (enterFullScreen ? "enter" : "exit") + " fullscreen");

        // logging fullscreen click event
        String currentLogEvent = enterFullScreen ? "fullScreenEnter" : "fullScreenExit";
        if (!currentLogEvent.equals(lastFullscreenState)) {

            sendEvent(currentLogEvent);
            lastFullscreenState = currentLogEvent;
        }

        if (fullscreenHolder == null)
            createFullscreenHolder();

        if (enterFullScreen) {
            // The requested orientation is left alone when
            // `PlayerUtils.isCalledFrom("onConfigurationChanged")` is true. Otherwise the video's
            // aspect ratio decides: a 16:9 video (1.78) asks for sensor landscape, and a 9:16
            // video (0.5625) asks for sensor portrait.
            if (!PlayerUtils.INSTANCE.isCalledFrom("onConfigurationChanged")) {

                if (playerFragment.getVideoAspectRatio() < 1) {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (playerFragment.getVideoAspectRatio() >= 1) {
                    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            isFullscreen = true;
            moveToFullscreenHolder();
        }
        else {

            // Leaving fullscreen restores the orientation captured in `onViewCreated`, then sizes
            // the view by the current orientation, using the layout's params when the orientation
            // is undefined.
            requireActivity().setRequestedOrientation(originalOrientation);
            View playerFragmentView = playerFragment.requireView();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragmentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerFragmentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                playerFragmentView.setLayoutParams(defaultLayoutParams);
            }
            isFullscreen = false;
            moveToInlineContainer();
        }

        // `fitsSystemWindows` is cleared so system window insets don't add padding inside the
        // moved views.
        if (controlView != null) {
            controlView.setFitsSystemWindows(false);
            playerFragment.getView().setFitsSystemWindows(false);
        }
        updateSystemUi();

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenAction(isFullscreen);
        }
    }

    void createFullscreenHolder() {
        // Full-size, black, centered and hidden; it is not attached to any parent until
        // `moveToFullscreenHolder`.
        fullscreenHolder = new LinearLayout(getActivity());
        fullscreenHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fullscreenHolder.setGravity(Gravity.CENTER);
        fullscreenHolder.setBackgroundColor(Color.BLACK);
        fullscreenHolder.setOrientation(LinearLayout.VERTICAL);
        fullscreenHolder.setVisibility(View.GONE);
    }

    private void moveToFullscreenHolder() {
        ViewGroup contentParent = getActivity().findViewById(android.R.id.content);
        // A view can have only one parent, so the holder is detached from any earlier parent
        // before being added to the activity's content root.
        if (fullscreenHolder.getParent() != null) {
            ((ViewGroup) fullscreenHolder.getParent()).removeView(fullscreenHolder);
        }
        contentParent.addView(fullscreenHolder);
        fullscreenHolder.removeAllViews();
        // The holder is emptied, then the fullscreen container is moved out of the inline
        // container into it.
        inlineContainer.removeView(fullscreenContainer);
        fullscreenHolder.addView(fullscreenContainer);
        fullscreenHolder.setVisibility(View.VISIBLE);
    }

    private void moveToInlineContainer() {
        // Does nothing unless the holder currently contains the fullscreen container, so calling
        // it twice is harmless; otherwise it moves the container back inline and detaches the
        // hidden holder.
        if (fullscreenHolder.findViewById(Ids.fullscreenContainer) != null) {
            fullscreenContainer = fullscreenHolder.findViewById(Ids.fullscreenContainer);
            fullscreenHolder.removeView(fullscreenContainer);
            inlineContainer.addView(fullscreenContainer);
            fullscreenHolder.setVisibility(View.GONE);
            ((ViewGroup) requireActivity().findViewById(android.R.id.content)).removeView(fullscreenHolder);
        }
    }

    private void updateSystemUi() {

        // Runs only while attached, so delayed or late callbacks can call it safely.
        if (getActivity() == null) {
            // fragment not attached, no need for changes.
            return;
        }

        // Both branches set `LAYOUT_STABLE`; they differ only in adding or clearing
        // `FLAG_FULLSCREEN` on the window. The control view's fullscreen state is then synced to
        // `isFullscreen`.
        if (isFullscreen) {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (controlView != null) {
            controlView.setFullscreenState(isFullscreen);
        }
    }

    private final OptionSelectorDialog.TrackSelectedListener optionsSelectedListener
            = (mediaSource, selectionIndices, isSavingImmediately) -> onOptionsSelected(mediaSource, selectionIndices, isSavingImmediately);

    private final View.OnClickListener saveOfflineClickListener
            = view -> CalvaRixUiFragment.this.onSaveOfflineClicked(view);

    /**
     * Logs the chosen indices, for example "2 options selected: [0, 3]", and starts the download.
     */
    private void onOptionsSelected(offline.MediaSource downloadOptions, int[] selectionIndices, boolean isSavingImmediately) {
        Log.i(logTag, selectionIndices.length + " options selected: " + Arrays.toString(selectionIndices));
        startDownload(downloadOptions, selectionIndices, isSavingImmediately);
    }

    @TargetApi(21)
    private void startDownload(offline.MediaSource downloadOptions, int[] selectionIndices, boolean isSavingImmediately) {
        // Wraps the chosen indices into a session request. `enqueueNow` is used when saving right
        // away, and `enqueue` otherwise.
        SourceSelection selections = new SourceSelection(downloadOptions, selectionIndices);
        SessionRequest request = new SessionRequest.SessionRequestBuilder(selections).build();
        DownloadRepository downloadRepository = DownloadRepository.getInstance(requireContext());
        try {
            if (isSavingImmediately) {
                downloadRepository.enqueueNow(request);
            } else {
                downloadRepository.enqueue(request);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String message = "enqueue failed: " + e.getMessage();
            Log.e(logTag, message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns while detached. The media id is taken from `playbackInfo` when it is set, and
     * otherwise from the media's origin. If reading it fails, the id stays null and no query or
     * observer is started. Otherwise the download list is queried once and then observed for later
     * changes.
     */
    private void refreshOfflineState(MediaSource mediaSource) {
        if (getContext() == null) {
            return;
        }
        DownloadRepository downloadRepository = DownloadRepository.getInstance(requireContext());
        String mediaId;
        try {
            if (playbackInfo != null) {
                mediaId = VdoUtils.extractVideoId(playbackInfo);
            } else {
                mediaId = mediaSource.origin;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException | JSONException e) {
            VdoUtils.logError(logTag, Log.getStackTraceString(e));
            mediaId = null;
        }
        if (mediaId != null) {
            DownloadRepository.Query query = new DownloadRepository.Query();
            query.filterById(mediaId);
            downloadRepository.query(query, list -> onDownloadStatusQueried(mediaSource, list));
            downloadRepository.observe(query, list -> onDownloadStatusUpdated(mediaSource, list));
        }
    }

    private void onDownloadStatusQueried(MediaSource mediaSource, List<?> downloads) {
        // The media counts as saved when any download matches, or when it lacks a video id or
        // token. For example, an empty list with both present marks it not saved.
        if (!downloads.isEmpty() || mediaSource.videoId == null || mediaSource.token == null) {
            markSavedOffline();
        } else {
            markNotSavedOffline();
        }
    }

    private void onDownloadStatusUpdated(MediaSource mediaSource, List<?> downloads) {
        // Once the media is marked saved, later observer updates are ignored, so only a not-saved
        // state is re-evaluated.
        if (isSavedOffline) {
            return;
        }
        if (!downloads.isEmpty() || mediaSource.videoId == null || mediaSource.token == null) {
            markSavedOffline();
        } else {
            markNotSavedOffline();
        }
    }

    /**
     * Shows the saved icon, removes the click listener so the button does nothing, and hides the
     * cast button. It needs `controlView`, so it must not run when controls are hidden.
     */
    private void markSavedOffline() {
        isSavedOffline = true;
        ImageButton button = controlView.findViewById(Ids.saveOfflineButton);
        button.setImageResource(Drawables.savedOfflineIcon);
        button.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

    /**
     * The reverse of `markSavedOffline`: it restores the save icon and click listener and shows
     * the cast button.
     */
    private void markNotSavedOffline() {
        isSavedOffline = false;
        ImageButton button = controlView.findViewById(Ids.saveOfflineButton);
        button.setImageResource(Drawables.saveOfflineIcon);
        button.setOnClickListener(saveOfflineClickListener);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }

    private void setControlsVisible(boolean show) {
        Log.v(logTag, (show ? "show" : "hide") + " controls");
        if (show) {
            controlView.show();
        } else {
            controlView.hide();
        }
    }

    /**
     * Events are dropped until `onLoaded` publishes a session handler.
     */
    private void sendEvent(String logEvent) {
        if (sessionLiveData.getValue() != null) {
            sessionLiveData.getValue().addEvent(logEvent, "");
        }
    }

    @Override
    public void onCastSessionStarted() {
        // The cast view is shown with the current playback info and the local player is paused; if
        // the cast player was already released, the method returns before the event is sent.
        if (showControls) {
            if (castPlayer == null)
                return;

            exchangePlayer(castPlayer);

            if (player != null) {
                player.setPlaying(false);
            }

            castView.setVisibility(View.VISIBLE);
            castView.update(true, playbackInfo, castPlayer.getPlaybackInfoLiveData());

            controlView.setVisibility(View.GONE);
        }
        sendEvent("chromecastStarted");
    }

    @Override
    public void onCastSessionEnded() {
        // Moves playback back to the local player and shows the controls again; the event is sent
        // even when controls are hidden.
        if (showControls) {
            exchangePlayer(player);
            castView.update(false, playbackInfo, null);
            castView.setVisibility(View.GONE);

            controlView.setVisibility(View.VISIBLE);
        }
        sendEvent("chromecastEnded");
    }

    /**
     * Moves the current media between the local and cast players. It returns early when the target
     * is already active or nothing is loaded. The outgoing player's position and a flag read from
     * it are written into a rebuilt `mediaItem`. The player being switched away from is stopped,
     * and the media is loaded on the target.
     */
    private void exchangePlayer(Player targetPlayer) {
        // local -> cast, cast -> local
        if (activePlayer == targetPlayer || mediaItem == null) {
            return;
        }

        if (activePlayer != null) {
            wasPlaying = activePlayer.isAudioOnly();
            long currentPosition = activePlayer.getCurrentPosition();

            // fall back to the stored resume position
            if (currentPosition == 0) {
                currentPosition = 0;
                try {
                    currentPosition = Integer.parseInt(DbAdapter.getInstance(getContext()).getResumePosition(mediaItem.origin).first);
                } catch (Exception ignored) {}
            }

            mediaItem = mediaItem.toBuilder()
                    .setPosition((int) currentPosition)
                    .setShowControls(wasPlaying)
                    .build();
        }

        // stop the existing session
        if (targetPlayer == null) {
            if (activePlayer != null) {
                activePlayer.stop();
            }
        } else if (targetPlayer != castPlayer) {
            if (castPlayer != null) {
                castPlayer.stop();
            }
        } else if (player != null) {
            player.stop();
        }

        activePlayer = targetPlayer;
        loadMediaOn(targetPlayer);
    }

    private void loadMediaOn(Player targetPlayer) {
        // Does nothing without a target or media; the local player's surface is cleared before its
        // source is set.
        if (targetPlayer != null && mediaItem != null) {
            if (targetPlayer == castPlayer) {
                // restoreIfMatching may refuse when the cast session is not ready; the item is then
                // passed to the cast player directly.
                if (!castPlayer.restoreIfMatching(mediaItem))
                    castPlayer.setSource(mediaItem);
            }
            else {
                playerFragment.clearSurface(); // clear previous playback
                targetPlayer.setSource(mediaItem);
            }
        }
    }

    /**
     * A toggle on the cast view reloads the current media on the cast player, but only while a
     * remote session exists.
     */
    CastConnectView.CastVideoPlayerListener castVideoPlayerListener = new CastConnectView.CastVideoPlayerListener() {
        @Override
        public void onToggle() {

            if (castPlayer.hasRemoteSession() && mediaItem != null) {
                castPlayer.setSource(mediaItem);

                castView.update(true, mediaItem.videoId, castPlayer.getPlaybackInfoLiveData());
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(logTag, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);

        if (!showControls)
            return;

        // Saved only when both the token and the playback info are set; `customPlayerId` may be
        // stored as null.
        if (this.otp != null && this.playbackInfo != null) {
            outState.putString("otp", otp);
            outState.putString("playbackInfo", playbackInfo);
            outState.putString("customPlayerId", customPlayerId);
        }
    }

    /**
     * Set in `onLoaded` from the child fragment's session handler; `sendEvent` and the control
     * view read it.
     */
    private MutableLiveData<SessionHandler> sessionLiveData = new MutableLiveData<>();

    private final DownloadRepository.Listener downloadListener = new DownloadRepository.Listener() {
        // Computed only in `onQueued`, from the current media; until some download is queued, the
        // other callbacks find it null and do nothing.
        String mediaId = null;

        @Override
        public void onFailed(String id, DownloadStatus status) {
            if (mediaId != null && mediaId.equals(id)) {
                markNotSavedOffline();
            }
        }

        @Override
        public void onDeleted(String id) {
            if (mediaId != null && mediaId.equals(id)) {
                markNotSavedOffline();
            }
        }

        @Override
        public void onQueued(String id, DownloadStatus status) {
            try {
                // The `NullPointerException` catch covers a null `mediaItem` when `playbackInfo`
                // is also null.
                mediaId = playbackInfo != null ? VdoUtils.extractVideoId(playbackInfo) : mediaItem.origin;
            } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException | JSONException e) {
                VdoUtils.logError(logTag, Log.getStackTraceString(e));
            }
            if (mediaId != null && mediaId.equals(id)) {
                Toast.makeText(requireContext(), "Saving offline...", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCompleted(String id, DownloadStatus status) {
            if (mediaId != null && mediaId.equals(id)) {
                markSavedOffline();
            }
        }

        @Override
        public void onStatusChanged(String id, DownloadStatus status) {
            // Besides completion, a status change to state 5 also marks the media saved.
            if (mediaId != null && mediaId.equals(id) && status.state == 5) {
                markSavedOffline();
            }
        }
    };

    private final Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onLoading(MediaSource mediaSource) {
            Log.i(logTag, "onLoading");
        }

        @Override
        public void onLoaded(MediaSource mediaSource) {
            // Stores the media and its token, video id and client id, which the dialogs, the
            // saved-state check, the cast view and `exchangePlayer` use later.
            CalvaRixUiFragment.this.mediaItem = mediaSource;
            CalvaRixUiFragment.this.otp = mediaSource.token;
            CalvaRixUiFragment.this.playbackInfo = mediaSource.videoId;
            CalvaRixUiFragment.this.customPlayerId = mediaSource.clientId;

            if (playerFragment.getSessionHandler() != null) {
                sessionLiveData.setValue(playerFragment.getSessionHandler());
            }

            CalvaRixUiFragment.this.refreshOfflineState(mediaSource);

            Log.i(logTag, "onLoaded");

            // if a cast session is active, hand the media to the cast player
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null) {
                // While a cast session exists, local playback is paused and the cast player
                // becomes active, restoring the media if it matches.
                player.setPlaying(false);
                if (castPlayer != null) {
                    castView.update(true, playbackInfo, castPlayer.getPlaybackInfoLiveData());
                    activePlayer = castPlayer;
                    castPlayer.restoreIfMatching(mediaSource);
                }
            }
            else {
                // playing here: a later switch to cast carries this player's position and state
                activePlayer = player;
            }
            if (showControls) {

                CalvaRixUiFragment.this.sendEvent("usingPlayerUI");
                // A new media session is set up on each load.
                CalvaRixUiFragment.this.setupMediaSession();
            }
        }

        @Override
        public void onLoadError(MediaSource mediaSource, PlaybackError error) {
            Log.e(logTag, "onLoadError code: " + error.code + ": " + error.message);
        }

        @Override
        public void onPlayerError(MediaSource mediaSource, PlaybackError error) {
            Log.e(logTag, "onError code " + error.code + ": " + error.message);
        }

        @Override
        public void onMediaEnded(MediaSource mediaSource) {
            Log.i(logTag, "onMediaEnded");
        }

        @Override
        public void onTracksChanged(MediaTrack2[] availableTracks, MediaTrack2[] selectedTracks) {
            Log.i(logTag, "onTracksChanged");

            // Logs the bitrates of type 2 tracks in kbps using integer division, so 2500000
            // becomes "2500 kbps" and 1999 becomes "1 kbps".
            StringBuilder bitratesBuilder = new StringBuilder("available video bitrates: ");
            for (MediaTrack2 track: availableTracks) {
                if (track.type == 2) {
                    bitratesBuilder.append(track.bitrate / 1000).append(" kbps, ");
                }
            }
            Log.i(logTag, bitratesBuilder.toString());

            StringBuilder selectedTrackBitrates = new StringBuilder("selected video bitrate: ");
            for (MediaTrack2 selectedTrack: selectedTracks) {
                if (selectedTrack.type == 2) {
                    selectedTrackBitrates.append(selectedTrack.bitrate / 1000).append(" kbps");
                }
            }
            Log.i(logTag, selectedTrackBitrates.toString());
        }

        @Override
        public void onProgress(long position) {
        }

        @Override
        public void onBufferUpdate(long bufferedPosition) {
        }

        @Override
        public void onPlaybackSpeedChanged(float playbackSpeed) {

            Log.i(logTag, "onPlaybackSpeedChanged " + playbackSpeed);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 1: idle, 4: ended
            boolean isPlaying = playbackState != 4 && playbackState != 1 && playWhenReady;

            // The session state is updated only if a session with a previous state exists.
            updatePlaybackState((isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED), player.getCurrentPosition(), player.getPlaybackSpeed());

            if (isPlaying) {
                if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
                    Log.i(logTag, "Audio focus not granted");
                }
            }
            else if (playbackState == 4) {
                if (audioFocusHelper != null) {
                    audioFocusHelper.abandonFocus();
                }
            }

            wasPlaying = playWhenReady;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            boolean playWhenReady;
            // Full loss pauses and gain resumes; every other change, such as a transient loss or
            // ducking, falls to default and is ignored, as is any change while no player exists.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS: // lost audio focus
                    if (player == null) {
                        return;
                    }
                    playWhenReady = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player == null) {
                        return;
                    }
                    playWhenReady = true;
                    break;
                default:
                    return;
            }
            player.setPlaying(playWhenReady);
        }
    };

    private final CalvaRixControlView.ControllerVisibilityListener controllerVisibilityListener
            = new CalvaRixControlView.ControllerVisibilityListener() {
        @Override
        public void onVisibilityChange(int visibility) {
            Log.i(logTag, "controller visibility " + visibility);
            // When the controller hides and `isSystemUiShown` returns `FALSE`, the window flags
            // are applied again; a null result counts as not false.
            if (Boolean.FALSE.equals(PlayerUtils.INSTANCE.isSystemUiShown()) && visibility != View.VISIBLE) {
                updateSystemUi();
            }
        }
    };

    /**
     * Public entry point: the listener is stored before the child player starts, because both
     * initialization callbacks forward to it. It needs `onCreate` to have made the thread checker
     * and `onViewCreated` to have found the child fragment.
     */
    public void initialize(PlayerHost.InitializationListener listener) {
        threadChecker.check();

        initListener = listener;
        initializePlayer();
    }

    private boolean isRunningOnTv() {
        // Compares the current UI mode type with the television mode type.
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // On TV a back press hides visible controls; otherwise it is passed to the activity.
            // Elsewhere, with `exitFullscreenOnBack` set, it first leaves fullscreen. Before
            // passing the press on, the callback disables itself, because the activity's
            // `onBackPressed` dispatches to enabled callbacks and would otherwise call this one
            // again.
            if (isRunningOnTv() && controlView.isControllerVisible())
                controlView.hide();
            else if (exitFullscreenOnBack && !isRunningOnTv()) {
                if (isFullscreen && (fullscreenHolder == null || fullscreenHolder.getVisibility() == View.VISIBLE)) {
                    setFullscreen(false);
                    controlView.setFullscreenState(false);
                }
                else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
            else {
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    private void setPlaybackState(int state, long actions, long pos, float playbackSpeed) {
        // Does nothing without a session; otherwise it replaces the session state with the given
        // actions, position and speed.
        if (mediaSession == null) {
            return;
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, pos, playbackSpeed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    private void updatePlaybackState(int state, final long pos, float playbackSpeed) {
        // Keeps the actions of the existing state, so nothing is updated until `setupMediaSession`
        // has set a first state.
        if (mediaSession != null && mediaSession.getController() != null && mediaSession.getController().getPlaybackState() != null) {
            long actions = mediaSession.getController().getPlaybackState().getActions();
            setPlaybackState(state, actions, pos, playbackSpeed);
        }
    }

    private void setupMediaSession() {
        // Each load makes a new session, so the one made for the media before is released.
        if (mediaSession != null) {
            mediaSession.release();
        }
        // The session is named with the log tag and made active; the activity is given its
        // controller, and empty metadata is set.
        mediaSession = new MediaSessionCompat(requireActivity(), logTag);
        mediaSession.setActive(true);

        MediaControllerCompat.setMediaController(requireActivity(), mediaSession.getController());
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mediaSession.setMetadata(metadata);

        MediaSessionCallback mediaSessionCallback = new MediaSessionCallback(player);
        mediaSession.setCallback(mediaSessionCallback);

        // 1: idle, 4: ended
        int state = (player != null && player.getPlaybackState() != 1 && player.getPlaybackState() != 4 && player.isAudioOnly()
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED);
        if (player != null)
            setPlaybackState(state,
                    PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE,
                    player.getCurrentPosition(), player.getPlaybackSpeed());
    }

    private void onSaveOfflineClicked(View v) {
        // Uses the same dialog and values as the `saveOffline` menu entry.
        showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
    }

    private void scheduleFullscreenRestore() {
        // `new Handler()` binds to the calling thread's looper, so the restore runs on that thread
        // after 200 ms, and only if the fragment is still attached then.
        new Handler().postDelayed(() -> restoreFullscreenState(), 200L);
    }

    private void restoreFullscreenState() {
        if (getActivity() == null) {
            return;
        }
        // In landscape only the control view's fullscreen button is turned on. In portrait, a
        // pending restore puts the player view back where `isFullscreen` says it belongs, and then
        // clears the flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlView.setFullscreenState(true);
        } else if (restoreFullscreenOnResume) {
            restoreFullscreenOnResume = false;
            if (isFullscreen) {
                controlView.setFullscreenState(true);
                moveToFullscreenHolder();
            } else {
                controlView.setFullscreenState(false);
                moveToInlineContainer();
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) { // PIP

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        // The enter or exit event is sent even when controls are hidden.
        sendEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");

        if (!showControls)
            return;

        // The holder may not exist yet if fullscreen was never used.
        if (fullscreenHolder == null) {
            createFullscreenHolder();
        }
        if (isInPictureInPictureMode) {

            // on pip enter, move the player to the fullscreen holder unless it is already there in landscape
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && fullscreenHolder.getVisibility() == View.VISIBLE) {
                return;
            }
            // The holder is marked for restore so that the next portrait restore moves the player
            // view back.
            moveToFullscreenHolder();
            restoreFullscreenOnResume = true;
        } else {
            scheduleFullscreenRestore();
        }

        // closing when pip is left while the fragment is stopped
        if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            getActivity().finish();
        }
    }

    public interface PlayerUiHost {
    }

    public interface PlayerUiCallback {
    }

}
