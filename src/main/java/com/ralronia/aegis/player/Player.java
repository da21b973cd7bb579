package com.ralronia.aegis.player;

import app.player2.MediaItem;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.player2.PlayerOption;
import app.video.MediaSource;

import metadata.PlayerMetadata;

import search.SearchResultListener;

/**
 * The public player: transport, queries, tracks and caption search on the media being played, with
 * its events going to {@link EventListener}s.
 */
public interface Player {

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setSource(MediaSource source);

    void setMetadata(PlayerMetadata metadata);

    void setPlaying(boolean playWhenReady);

    /**
     * In milliseconds. The control view passes the seek bar's value, which it keeps in ms.
     */
    void seekTo(long positionMs);

    void setPlaybackSpeed(float speed);

    float getPlaybackSpeed();

    /** 0 (silent) to 1 (full); a player without a volume of its own ignores it. */
    default void setVolume(float volume) {
    }

    /**
     * In ms. The control view waits for a positive value before placing chapter markers and treats
     * 0 or less as not seekable.
     */
    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    int getPlaybackState();

    boolean isAudioOnly();

    boolean isLive();

    /** The media being played: type, id, title, description and duration. */
    MediaItem getCurrentCues();

    PlayerOption getSettings();

    /** "totalPlayed" or "totalCovered" seconds. */
    Object getStat(String key);

    /**
     * Entries of getSelectedTracks match entries here through MediaTrack2 value equality.
     */
    MediaTrack2[] getTracks();

    MediaTrack2[] getSelectedTracks();

    void selectTracks(MediaTrack2[] tracks);

    boolean isCaptionFallbackNeeded();

    /**
     * The control view seeks to the first result's startMs.
     */
    void loadCaptions(String query, SearchResultListener listener);

    void resume();

    void stop();

    void release();

    /** The playback events of a {@link Player}, delivered on the main thread. */
    interface EventListener {

        /** A load of the source has started. */
        default void onLoading(MediaSource source) {
        }

        void onLoaded(MediaSource source);

        void onLoadError(MediaSource source, PlaybackError error);

        void onPlayerError(MediaSource source, PlaybackError error);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onProgress(long positionMs);

        void onBufferUpdate(long bufferedPositionMs);

        void onPlaybackSpeedChanged(float speed);

        void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selectedTracks);

        void onMediaEnded(MediaSource source);
    }
}
