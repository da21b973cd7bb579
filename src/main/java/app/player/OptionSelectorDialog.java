/*
 * Shows an expanded bottom sheet that fetches a media's track list and lets the user pick one
 * video track to go with the first audio track. onViewCreated shows a loading view and starts the
 * fetch on a short-lived background thread. The fetch answers through optionsCallback, which swaps
 * in the content view and builds one radio button per video track. selectedIndices holds the
 * chosen track positions: the first audio index is added up front, and the checked video index is
 * added or removed as the buttons change. Submitting hands the sorted indices, the fetched source
 * and forceSelection to the listener and closes the sheet; cancelling empties the choice and
 * closes it.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

import databinding.OptionSelectorBinding;

import app.vdo.util.VdoUtils;

import player.support.PlayerUtils;

import app.player2.MediaTrack2;
import app.player2.PlaybackError;

import playback.meta.ErrorMessages;

import resources.styles.Drawables;
import resources.styles.ResourceIds;
import resources.styles.StyleIds;

import offline.MediaSource;
import offline.MetaFetcher;

import app.player.ui.CalvaRixUiFragment;

public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Positions in the fetched source's tracks array, kept in the order they were chosen;
     * submitSelection sorts them.
     */
    private final List<Integer> selectedIndices = new ArrayList<>();
    private TrackSelectedListener trackListener;
    /**
     * Set once the fetch succeeds; submitSelection passes it to the listener.
     */
    private MediaSource selectedOptions;
    private long durationMs;
    private OptionSelectorBinding binding;
    private String otp;
    private String playbackInfo;
    private String playerId;
    /**
     * A Boolean object, unboxed when passed as the listener's rebuildPlayer argument.
     */
    private Boolean forceSelection = false;

    MetaFetcher.MetaCallback optionsCallback = new MetaFetcher.MetaCallback() {
        @Override
        public void onSuccess(MediaSource options) {
            Log.i("OptionSelectorDialog", "onOptionsReceived");
            binding.contentView.setVisibility(View.VISIBLE);
            binding.loadingView.setVisibility(View.GONE);
            try {
                // requireContext inside showOptions throws IllegalStateException once the sheet is
                // detached, and that case is only logged.
                showOptions(options, options.drm.duration);
            } catch (IllegalStateException e) {
                VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onError(PlaybackError error) {
            // A sheet already closed (cancelled, or recreated by the system) has nothing to show.
            if (getContext() == null) {
                return;
            }
            String message = "onOptionsNotReceived : " + error.toString();
            Log.e("OptionSelectorDialog", message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            dismiss();
        }
    };

    /**
     * For the system, which recreates a shown sheet with this; such a sheet has no listener and
     * closes.
     */
    public OptionSelectorDialog() {
    }

    public OptionSelectorDialog(String otp, String playbackInfo, String playerId, TrackSelectedListener listener, CalvaRixUiFragment.PlayerUiHost host, CalvaRixUiFragment.PlayerUiCallback observer) {
        this.trackListener = listener;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.playerId = playerId;
    }

    private static String describeTrack(Context context, MediaTrack2 track, MediaTrack2 audioTrack, long durationMs) {
        // Adds the audio bitrate to the video's, or 0 without audio, and divides by 1024 with
        // integer division. Example: 2,000,000 + 128,000 = 2,128,000 gives 2078 kbps. The same sum
        // and durationMs feed the size estimate.
        int kbps = (track.bitrate + (audioTrack != null ? audioTrack.bitrate : 0)) / 1024;
        return "Bitrate: " + kbps + " kbps, Size: " + PlayerUtils.INSTANCE.formatDownloadSize(track.bitrate + (audioTrack != null ? audioTrack.bitrate : 0), durationMs);
    }

    private void clearSelection() {
        // Cancelling never calls the listener; the choice is emptied before the sheet closes.
        selectedIndices.clear();
        dismiss();
    }

    private void onClearClicked(View v) {
        clearSelection();
    }

    private void addTrackButtons(ViewGroup layout, int resBg, MediaTrack2[] tracks, int[] indices, MediaTrack2 audioTrack) {
        for (int index : indices) {
            MediaTrack2 track = tracks[index];
            RadioButton btn = new RadioButton(requireContext());
            btn.setText(describeTrack(requireContext(), track, audioTrack, durationMs));
            btn.setBackgroundResource(resBg);
            // The tag holds the track's position in tracks, which onCheckedChanged reads back.
            btn.setTag(index);
            btn.setPadding(10, 10, 10, 10);
            // The sheet itself listens to every button, so selectedIndices follows the checked
            // state.
            btn.setOnCheckedChangeListener(this);
            layout.addView(btn);
        }
    }

    private void addTracks(ViewGroup container, Context context, MediaTrack2[] tracks) {
        // Reads the theme's selectableItemBackground resource id, which is 0 if the theme lacks
        // it. The TypedArray is recycled right after.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(
                        new int[]{android.R.attr.selectableItemBackground});
        int resBg = a.getResourceId(0, 0);
        a.recycle();

        int[] audioIndices = indicesOfType(tracks, 1);
        Log.i("OptionSelectorDialog", audioIndices.length + " audio tracks at " + Arrays.toString(audioIndices));
        if (audioIndices.length != 0) {
            // Only the first audio track is used. It is selected without any button, so it stays
            // among the submitted indices.
            selectedIndices.add(audioIndices[0]);
        }
        // Null without an audio track, in which case describeTrack counts only the video bitrate.
        MediaTrack2 audioTrack = audioIndices.length != 0 ? tracks[audioIndices[0]] : null;

        int[] videoIndices = indicesOfType(tracks, 2);
        Log.i("OptionSelectorDialog", videoIndices.length + " video tracks at " + Arrays.toString(videoIndices));
        addTrackButtons(binding.videoTrackGroup, resBg, tracks, videoIndices, audioTrack);
    }

    /**
     * Returns the positions whose type equals the given code in ascending order, or an empty array
     * if none match. Example: types [2, 1, 2] with type 2 give [0, 2].
     */
    private static int[] indicesOfType(MediaTrack2[] tracks, int type) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < tracks.length; i++) {
            if (type == tracks[i].type) {
                indices.add(i);
            }
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    private void submitSelection() {
        // With no index chosen, or no video track chosen where there are some (the audio track is
        // in the list on its own), shows a hint and stays open.
        if (selectedIndices.size() < 1 || (binding.videoTrackGroup.getChildCount() > 0
                && binding.videoTrackGroup.getCheckedRadioButtonId() == View.NO_ID)) {
            Toast.makeText(requireContext(), getResources().getString(ResourceIds.selectTrackHint), Toast.LENGTH_LONG).show();
        } else {
            // selected track indices; note that these are 0 indexed
            int[] ids = new int[selectedIndices.size()];
            for (int i = 0; i < selectedIndices.size(); i++) {
                ids[i] = selectedIndices.get(i);
            }
            // After sorting, the audio index added first need not come first. Example: audio at 3
            // and video at 1 give [1, 3].
            Arrays.sort(ids);
            trackListener.onTracksSelected(selectedOptions, ids, forceSelection);
            dismiss();
        }
    }

    private void onSubmitClicked(View v) {
        submitSelection();
    }

    /**
     * Runs on the background thread started by startFetch. A failed video-id extraction is only
     * logged and leaves videoId null, which matters only for a token-style otp.
     */
    private void fetchOptions(String playbackInfo, String otp, String playerId) {
        String videoId = null;
        try {
            videoId = VdoUtils.extractVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
        }
        // assignment, not comparison: resets the flag and never clears otp
        if (forceSelection = false) {
            otp = null;
        }

        // A token-style otp needs a video id taken from playbackInfo; otherwise the full
        // playbackInfo is sent.
        if (VdoUtils.isJwtToken(otp)) {
            // Caught in startFetch and turned into an error callback.
            if (videoId == null) throw new IllegalArgumentException("Invalid media id");
            new MetaFetcher(requireContext()).loadWithVideoId(otp, videoId, playerId, optionsCallback);
        } else {
            new MetaFetcher(requireContext()).loadWithPlaybackInfo(otp, playbackInfo, playerId, optionsCallback);
        }
    }

    /**
     * Creates a fresh HandlerThread on each call and runs fetchOptions on it, off the main thread.
     */
    void startFetch(String otp, String playbackInfo, String playerId) {
        HandlerThread backgroundThread = new HandlerThread("OptionSelectorDialog");
        backgroundThread.start();
        new Handler(backgroundThread.getLooper()).post(() -> {
            // The fetch itself answers on the main thread, so this thread ends after this task.
            backgroundThread.quitSafely();
            try {
                fetchOptions(playbackInfo, otp, playerId);
            } catch (IllegalArgumentException e) {
                // A media id that gives no video id is reported as the fetch's error.
                VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
                // Posted to the main looper so that the Toast and dismiss in onError run on the
                // main thread, as on the success path.
                new Handler(Looper.getMainLooper()).post(() -> optionsCallback.onError(
                        new PlaybackError(4101, ErrorMessages.getErrorMessage(4101), -1)));
            }
        });
    }

    /**
     * Needs the binding to exist, since addTracks fills binding.videoTrackGroup.
     */
    void showOptions(MediaSource options, long durMs) {
        selectedOptions = options;
        durationMs = durMs;
        addTracks(binding.trackContainer, requireContext(), selectedOptions.tracks);
    }

    @Override
    public int getTheme() {
        return StyleIds.fullScreenStyle;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView instanceof RadioButton) {
            RadioButton button = (RadioButton) buttonView;
            // The tag was set to the track's position in addTrackButtons.
            int index = (int) button.getTag();
            if (!button.isChecked()) {
                // The cast to Integer makes List.remove remove that value instead of the element
                // at that position. In the radio group, checking a new button unchecks the old
                // one, which arrives here and drops its index.
                selectedIndices.remove((Integer) index);
            } else if (!selectedIndices.contains(index)) {
                selectedIndices.add(index);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = OptionSelectorBinding.inflate(inflater, container, false);
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(Drawables.dialogBackground);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (trackListener == null) {
            dismiss();
            return;
        }
        // The loading view stays until optionsCallback swaps the two views.
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.contentView.setVisibility(View.GONE);
        binding.btnCancel.setOnClickListener(this::onClearClicked);
        binding.btnSubmit.setOnClickListener(this::onSubmitClicked);
        startFetch(otp, playbackInfo, playerId);
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), getTheme());
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return bottomSheetDialog;
    }

    /**
     * indices are sorted positions in the tracks of options; rebuildPlayer carries forceSelection.
     */
    public interface TrackSelectedListener {
        void onTracksSelected(MediaSource options, int[] indices, boolean rebuildPlayer);
    }
}
