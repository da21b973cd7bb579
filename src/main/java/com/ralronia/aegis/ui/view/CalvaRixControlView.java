package com.ralronia.aegis.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.gms.cast.framework.CastContext;

import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.player.ResultCallback;
import app.player.ui.FullscreenActionListener;
import app.player2.Chapter;
import app.player2.MediaTrack2;
import playback.meta.ControlsConfig;
import playback.meta.PlayerConfig;
import drm.session.SessionHandler;
import resources.Layouts;
import resources.styles.Ids;
import search.SearchResult;
import search.SearchResultListener;

/**
 * The player's controls: a bar with play/pause, a seek bar with chapter markers, save offline,
 * Cast (shown while a cast context is set and Cast is offered; it opens the Cast device chooser),
 * picture-in-picture, settings and fullscreen over the video. A click on the view shows or hides the
 * bar. Menus go to the menu listener as ResultCallback.onResult(code, selected index, options), code
 * 1 speeds, 2 chapters, 3 tracks, 4 settings; the saved videos sheet as onOfflineVideosRequested().
 */
public class CalvaRixControlView extends FrameLayout {
    /**
     * Used when the media's config lists no speeds; positions in the speeds sheet then index this
     * list.
     */
    private static final List<Float> DEFAULT_SPEEDS = Arrays.asList(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f);

    private final View controlsBar;
    private final Button playPauseButton;
    private final Button fullscreenButton;
    private final CustomAppCompatSeekbar seekBar;
    private Player player;
    private PipRequestListener pipRequestListener;
    private FullscreenActionListener fullscreenActionListener;
    private ControllerVisibilityListener visibilityListener;
    private ResultCallback menuListener;
    private MutableLiveData<SessionHandler> sessionHandler;
    private CastContext castContext;
    private Dialog searchDialog;
    /**
     * fullscreen mirrors what setFullscreenState was last told, and the fullscreen button asks for
     * its opposite.
     */
    private boolean fullscreen, scrubbing, seekInProgress, savedOffline, pictureInPicture, castVisible;
    /**
     * Chapter markers are placed once per player, after the duration is known; setPlayer resets
     * this.
     */
    private boolean markersSet;
    private int displayCutoutMode;
    /**
     * One shared Runnable, so removeCallbacks drops any pending tick before the next is posted and
     * at most one stays queued.
     */
    private final Runnable progressUpdater = this::updateProgress;

    public CalvaRixControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(Layouts.controlView, this);
        controlsBar = findViewById(Ids.controlsBar);
        playPauseButton = findViewById(Ids.playPauseButton);
        fullscreenButton = findViewById(Ids.fullscreenButton);
        seekBar = findViewById(Ids.seekBar);
        // Refreshes at once so the button label follows the new state without waiting a second.
        playPauseButton.setOnClickListener(v -> {
            if (player != null) {
                player.setPlaying(!isPlaying());
                updateProgress();
            }
        });
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreenActionListener != null) {
                fullscreenActionListener.onFullscreenAction(!fullscreen);
            }
        });
        findViewById(Ids.pipButton).setOnClickListener(v -> {
            if (pipRequestListener != null) {
                pipRequestListener.onPictureInPictureRequested();
            }
        });
        findViewById(Ids.settingsButton).setOnClickListener(v -> showSettings());
        findViewById(Ids.castButton).setOnClickListener(v -> {
            MediaRouteChooserDialog chooser = new MediaRouteChooserDialog(getContext());
            // Relies on castContext being set; setCastVisibility shows this button only then.
            chooser.setRouteSelector(castContext.getMergedSelector());
            chooser.show();
        });
        seekBar.setSeekBarChangeListener(new CustomAppCompatSeekbar.SeekListener() {
            @Override
            public void onSeekStart(CustomAppCompatSeekbar seekbar, int progress) {
                // Stops updateProgress from moving the thumb while the user drags it.
                scrubbing = true;
            }

            @Override
            public void onSeekProgress(CustomAppCompatSeekbar seekbar, int progress, boolean fromUser) {
            }

            @Override
            public void onSeekStop(CustomAppCompatSeekbar seekbar, int progress) {
                scrubbing = false;
                if (player != null) {
                    // progress is in milliseconds, since the seek bar's max is the duration in ms.
                    player.seekTo(progress);
                }
            }

            @Override
            public void onFocusLost() {
                // Losing focus ends the drag without a seek.
                scrubbing = false;
            }
        });
        // a click on the view (or a single tap passed on by the gesture detector) toggles the bar
        setOnClickListener(v -> {
            if (isControllerVisible()) {
                hide();
            } else {
                show();
            }
        });
    }

    public void setPlayer(Player player) {
        this.player = player;
        // A new player may have other chapters, so the markers are placed again.
        markersSet = false;
        updateProgress();
    }

    public boolean isControllerVisible() {
        return controlsBar.getVisibility() == View.VISIBLE;
    }

    public void show() {
        controlsBar.setVisibility(View.VISIBLE);
        // Restarts the once-a-second updates, which stop while the bar is hidden.
        updateProgress();
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(View.VISIBLE);
        }
    }

    public void hide() {
        // A pending update still runs once, then stops rescheduling because the bar is no longer
        // visible.
        controlsBar.setVisibility(View.GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(View.GONE);
        }
    }

    /**
     * Stops the progress updates until the bar is shown or the player is set again.
     */
    public void pauseUpdates() {
        removeCallbacks(progressUpdater);
    }

    private boolean isPlaying() {
        int state = player.getPlaybackState();
        return state != 1 && state != 4 && player.isAudioOnly();
    }

    /**
     * Reads position, duration and play state from the player once a second while the bar shows;
     * the seek bar keeps its value while the user or a seek gesture is moving it.
     */
    private void updateProgress() {
        // Removed first so that calls from clicks, show and setPlayer do not stack a second update
        // loop.
        removeCallbacks(progressUpdater);
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        // Cast to int, so the seek bar holds durations up to Integer.MAX_VALUE ms, about 24.8
        // days.
        seekBar.setMax((int) duration);
        if (!scrubbing && !seekInProgress) {
            seekBar.setProgress((int) player.getCurrentPosition());
        }
        // Until the duration is positive, markers wait; after that they are placed once.
        if (!markersSet && duration > 0) {
            seekBar.setMarkers(player.getSettings().getChapters(), duration);
            markersSet = true;
        }
        playPauseButton.setText(isPlaying() ? "Pause" : "Play");
        if (isControllerVisible()) {
            // Reschedules only while the bar is visible, so hiding the bar ends the loop.
            postDelayed(progressUpdater, 1000);
        }
    }

    /**
     * The next update overwrites this unless scrubbing or seekInProgress is set.
     */
    public void setSeekbarProgress(int positionMs) {
        seekBar.setProgress(positionMs);
    }

    /**
     * While set, the progress updates leave the seek bar to the caller (a double-tap seek).
     */
    public void setScrubbing(boolean scrubbing) {
        this.scrubbing = scrubbing;
    }

    /**
     * While set, updates leave the seek bar where the caller put it, as with setScrubbing.
     */
    public void setSeekInProgress(boolean seekInProgress) {
        this.seekInProgress = seekInProgress;
    }

    /**
     * The media's controls config, null before a media with one loads.
     */
    private ControlsConfig controls() {
        PlayerConfig config = player != null ? player.getSettings().getPlayerConfig() : null;
        return config != null ? config.getControls() : null;
    }

    public boolean isDoubleTapDisabled() {
        // Picture-in-picture always disables double tap. Otherwise only a config that turns it off
        // does; without a config it stays enabled.
        return pictureInPicture || (controls() != null && !controls().getEnableDoubleTapSkip());
    }

    public boolean isSeekDisabled() {
        return player == null;
    }

    public boolean canSeek() {
        return player.getDuration() > 0;
    }

    /**
     * The speeds the media's config offers, or else 0.5x to 2x.
     */
    private ArrayList<Float> speeds() {
        ArrayList<Float> speeds = new ArrayList<>();
        if (controls() != null) {
            for (Double speed : controls().getSpeeds()) {
                speeds.add(speed.floatValue());
            }
        }
        // A config with an empty list also falls back to the defaults. A fresh list is returned
        // because Arrays.asList is fixed-size and DEFAULT_SPEEDS stays untouched.
        return speeds.isEmpty() ? new ArrayList<>(DEFAULT_SPEEDS) : speeds;
    }

    public float getPlaybackSpeedAt(int position) {
        // position indexes the same list the speeds sheet showed; an out-of-range value throws
        // IndexOutOfBoundsException.
        return speeds().get(position);
    }

    public void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? "Exit" : "Full");
    }

    public void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    public void setCastVisibility(boolean visible) {
        this.castVisible = visible;
        // Shown only when Cast is offered and a cast context is set. setCastContext does not
        // update the button, so set the context first.
        findViewById(Ids.castButton).setVisibility(visible && castContext != null ? View.VISIBLE : View.GONE);
    }

    public void setPictureInPictureMode(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
    }

    public void setDisplayCutoutMode(int displayCutoutMode) {
        this.displayCutoutMode = displayCutoutMode;
    }

    public void setPipRequestListener(PipRequestListener listener) {
        this.pipRequestListener = listener;
    }

    public void setFullscreenActionListener(FullscreenActionListener listener) {
        this.fullscreenActionListener = listener;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setMenuListener(ResultCallback menuListener) {
        this.menuListener = menuListener;
    }

    public void setMutableSessionHandler(MutableLiveData<SessionHandler> sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    private void showSettings() {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("captions", "speed", "quality", "chapters",
                "captionSearch", "clearOfflineVideos", "feedback", "aboutPlayer"));
        // Save offline is offered only for media not yet saved, and it is listed last.
        if (!savedOffline) {
            keys.add("saveOffline");
        }
        // Code 4 carries no selected index.
        menuListener.onResult(4, null, keys);
    }

    public void showSpeeds() {
        ArrayList<Float> speeds = speeds();
        // indexOf compares with Float.equals, so a speed not in the list (for example 1.1) gives
        // -1 and no row is marked.
        int index = speeds.indexOf(player.getPlaybackSpeed());
        menuListener.onResult(1, index < 0 ? null : String.valueOf(index), speeds);
    }

    public void showChapters() {
        menuListener.onResult(2, null, player.getSettings().getChapters());
    }

    public void showCaptions() {
        // Captions are track type 3, and "Off" is row 0.
        showTracks(3, new TrackOption(MediaTrack2.DISABLE_CAPTIONS, "Off"));
    }

    public void showQualities() {
        // Quality is track type 2, and "Auto" is row 0.
        showTracks(2, new TrackOption(MediaTrack2.AUTO_QUALITY, "Auto"));
    }

    /**
     * Lists the player's tracks of one type after the first option; the one selected track is
     * marked, else the first option (adaptive quality reports every variant as selected: Auto).
     */
    private void showTracks(int type, TrackOption firstOption) {
        ArrayList<TrackOption> options = new ArrayList<>();
        options.add(firstOption);
        List<MediaTrack2> selected = Arrays.asList(player.getSelectedTracks());
        int index = 0;
        int selectedOfType = 0;
        for (MediaTrack2 track : player.getTracks()) {
            if (track.type == type) {
                // The selected tracks are separate objects, so this relies on MediaTrack2 value
                // equality.
                if (selected.contains(track)) {
                    index = options.size();
                    selectedOfType++;
                }
                // For example, height 720 and bitrate 2500000 give "720p, 2500 kbps". Integer
                // division shows 999 bps as 0 kbps. Other types show the label, or the language
                // when there is no label.
                options.add(new TrackOption(track, type == 2 ? track.height + "p, " + track.bitrate / 1000 + " kbps"
                        : (track.label != null ? track.label : track.language)));
            }
        }
        // Code 3 for every track sheet; the type shows only in which rows are listed. Zero, or two
        // or more, selected tracks mark row 0.
        menuListener.onResult(3, String.valueOf(selectedOfType == 1 ? index : 0), options);
    }

    public void showOfflineVideos() {
        menuListener.onOfflineVideosRequested();
    }

    /**
     * Called after a caption track is picked, so the bar shows the new state at once.
     */
    public void refreshCaptions() {
        updateProgress();
    }

    /**
     * Asks for a word and searches the captions for it; a result seeks to the first cue found.
     */
    public void showCaptionSearch() {
        EditText query = new EditText(getContext());
        // Kept so dismissSearchDialog can close it.
        searchDialog = new AlertDialog.Builder(getContext())
                .setTitle("Search captions")
                .setView(query)
                .setPositiveButton("Search", (dialog, which) -> searchCaptions(query.getText().toString()))
                .show();
    }

    private void searchCaptions(String query) {
        // Records the query on the session when there is one; the search runs either way.
        if (sessionHandler != null && sessionHandler.getValue() != null) {
            sessionHandler.getValue().setCaptionSearch(query);
        }
        player.loadCaptions(query, new SearchResultListener() {
            @Override
            public void onResults(List<SearchResult> results) {
                if (!results.isEmpty()) {
                    // Jumps to the first result only; with no results the position stays as it is.
                    player.seekTo(results.get(0).startMs);
                }
            }

            @Override
            public void onError(ErrorType errorType) {
            }
        });
    }

    public void dismissSearchDialog() {
        if (searchDialog != null) {
            searchDialog.dismiss();
            // Cleared so that a second call does nothing.
            searchDialog = null;
        }
    }

    public interface PipRequestListener {
        void onPictureInPictureRequested();
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * A track row of the track sheets; Serializable as the sheet keeps its list in its arguments.
     */
    public static final class TrackOption implements Serializable {
        /**
         * label is also what toString returns, so list adapters show it.
         */
        private final MediaTrack2 track;
        private final String label;

        public TrackOption(MediaTrack2 track, String label) {
            this.track = track;
            this.label = label;
        }

        public MediaTrack2 getTrack() {
            return track;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
