package com.ralronia.aegis.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.loader.AspectRatioFrameLayout;
import app.loader.PlayerApi;
import app.loader.PlayerDelegate;
import app.loader.SurfaceContainer;
import drm.session.SessionHandler;
import overlay.TextOverlay;

/**
 * The fragment that owns the player and its surface: a {@link SurfaceContainer} in an
 * {@link AspectRatioFrameLayout} that takes the video's aspect ratio, and the
 * {@link PlayerDelegate} that {@link #initialize} creates on it, with a layer over the video for the
 * media's watermark overlays.
 */
public class CalvaRixSupportFragment extends Fragment implements PlayerHost, PlayerApi.VideoSizeListener,
        PlayerApi.AnnotationListener {
    private AspectRatioFrameLayout aspectRatioLayout;
    private SurfaceContainer surfaceContainer;
    private FrameLayout overlayLayer;
    private PlayerDelegate player;
    private float videoAspectRatio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceContainer = new SurfaceContainer(inflater.getContext(), null);
        aspectRatioLayout = new AspectRatioFrameLayout(inflater.getContext());
        aspectRatioLayout.addView(surfaceContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the surface, so the text overlays draw above the video.
        overlayLayer = new FrameLayout(inflater.getContext());
        aspectRatioLayout.addView(overlayLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return aspectRatioLayout;
    }

    /**
     * Creates the player on this fragment's surface the first time; later calls hand out the same
     * player as restored.
     */
    @Override
    public void initialize(InitializationListener listener) {
        // Read before the player is created, so the first call reports false and later calls
        // report true.
        boolean wasRestored = player != null;
        if (player == null) {
            // surfaceContainer is set only in onCreateView and is null before it.
            player = new PlayerDelegate(requireContext(), surfaceContainer, null, this, this, null);
        }
        listener.onInitializationSuccess(this, player, wasRestored);
    }

    /**
     * The engine gives the pixel aspect ratio as the third value; the frame takes the displayed
     * width over the height.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // For example, 720x576 with a pixel ratio of 16/15 gives 720 * 1.0667 / 576 = 1.333.
        this.videoAspectRatio = width * pixelWidthHeightRatio / height;
        aspectRatioLayout.setAspectRatio(videoAspectRatio);
    }

    /**
     * Shows one text view per overlay over the video, in place of the previous ones: its text,
     * colour, alpha and text size, at its x / y in pixels (0 when they are not numbers).
     */
    @Override
    public void onAnnotations(TextOverlay[] annotations) {
        // Clearing first means an empty array removes every overlay.
        overlayLayer.removeAllViews();
        for (TextOverlay overlay : annotations) {
            TextView text = new TextView(overlayLayer.getContext());
            text.setText(overlay.text);
            text.setTextColor(overlay.color);
            // View alpha runs from 0 (clear) to 1 (opaque).
            text.setAlpha((float) overlay.alpha);
            // setTextSize(float) takes scaled pixels (sp), while x and y are raw pixels.
            text.setTextSize(overlay.size);
            text.setX(pixels(overlay.x));
            text.setY(pixels(overlay.y));
            overlayLayer.addView(text);
        }
    }

    private static float pixels(String position) {
        try {
            // For example, "120.5" gives 120.5 and "50%" gives 0.
            return Float.parseFloat(position);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Width over height of the video playing, 0 until its size is known.
     */
    public float getVideoAspectRatio() {
        return videoAspectRatio;
    }

    /** The shape the video area takes until the video's own size is known. */
    public void setAspectRatio(float aspectRatio) {
        // onVideoSizeChanged overwrites this once the video reports its size.
        aspectRatioLayout.setAspectRatio(aspectRatio);
    }

    public void setVolume(float volume) {
        // Before initialize there is no player, and the volume is dropped rather than kept for
        // later.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * 0 fits the video in the view, 4 zooms it to fill the view (AspectRatioFrameLayout modes).
     */
    public void setResizeMode(int resizeMode) {
        aspectRatioLayout.setResizeMode(resizeMode);
    }

    /**
     * Drops the last frame of the previous media from the surface.
     */
    public void clearSurface() {
        surfaceContainer.surfaceView.setVisibility(View.GONE);
        surfaceContainer.surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * The telemetry session of the media loaded, null before a load.
     */
    public SessionHandler getSessionHandler() {
        // The live data's value as of now, which is null until the delegate posts a session.
        return player != null ? player.getEventLiveData().getValue() : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is null if initialize never ran. It is released with the fragment, not with
        // its view.
        if (player != null) {
            player.release();
        }
    }
}
