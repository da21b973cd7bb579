/*
 * Stands in for the player engine in UI tests. Its fixed getters describe a loaded 60-second
 * video, and the calls the UI makes are appended to calls as readable strings that the test checks
 * in order. Tests push state the other way through report and loaded, which pass it on to every
 * registered listener. The recording setters setPlaying and setPlaybackSpeed leave their matching
 * fields alone, so those getters change only when the test assigns the field or calls report.
 * selectTracks is the one setter that also replaces the selection.
 */
package app.player.ui;

import com.ralronia.aegis.player.Player;

import java.util.ArrayList;
import java.util.List;

import app.player2.Caption;
import app.player2.Chapter;
import app.player2.MediaItem;
import app.player2.MediaTrack2;
import app.player2.PlayerOption;
import app.video.MediaSource;
import metadata.PlayerMetadata;
import search.SearchResultListener;

/**
 * The engine's part for the UI tests: a loaded 60 s video with two chapters, two video tracks and
 * an English caption track; it records what the UI asks and reports state to its listeners.
 */
final class FakePlayer implements Player {
    /**
     * SD and HD are the two video tracks the UI can choose between, 640x360 and 1280x720. ENGLISH
     * is listed by getTracks but is not in the initial selection.
     */
    static final MediaTrack2 SD = new MediaTrack2(1, 2, 640, 360, 500_000, null, null, "avc1", 0, 0, 0);
    static final MediaTrack2 HD = new MediaTrack2(2, 2, 1280, 720, 1_500_000, null, null, "avc1", 0, 0, 1);
    static final MediaTrack2 ENGLISH = new MediaTrack2(3, 3, 0, 0, 0, "English", "en", "wvtt", 0, 1, 0);

    final List<EventListener> listeners = new ArrayList<>();
    final List<String> calls = new ArrayList<>();
    boolean playWhenReady;
    /**
     * Starts at 1 and changes only through report, which also sets playWhenReady.
     */
    int state = 1;
    float speed = 1f;
    MediaTrack2[] selected = {SD, HD}; // adaptive quality: every variant is selected

    void report(boolean playWhenReady, int state) {
        this.playWhenReady = playWhenReady;
        this.state = state;
        // Iterates a copy so a listener may add or remove listeners inside its callback without a
        // ConcurrentModificationException.
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    void loaded(MediaSource source) {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onLoaded(source);
        }
    }

    @Override public void addListener(EventListener listener) { listeners.add(listener); }
    @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
    @Override public void setSource(MediaSource source) { calls.add("setSource"); }
    @Override public void setMetadata(PlayerMetadata metadata) { }
    @Override public void setPlaying(boolean playWhenReady) { calls.add("setPlaying " + playWhenReady); }
    @Override public void seekTo(long positionMs) { calls.add("seekTo " + positionMs); }
    /**
     * Only records the request; speed stays 1.0 until a test assigns the field.
     */
    @Override public void setPlaybackSpeed(float speed) { calls.add("setPlaybackSpeed " + speed); }
    @Override public float getPlaybackSpeed() { return speed; }
    @Override public long getDuration() { return 60_000; }
    @Override public long getCurrentPosition() { return 5_000; }
    @Override public long getBufferedPosition() { return 10_000; }
    @Override public int getPlaybackState() { return state; }
    @Override public boolean isAudioOnly() { return playWhenReady; }
    @Override public boolean isLive() { return false; }
    @Override public MediaItem getCurrentCues() { return new MediaItem(1, "v1", "Video", null, 60_000); }
    @Override public Object getStat(String key) { return null; }
    @Override public MediaTrack2[] getTracks() { return new MediaTrack2[]{SD, HD, ENGLISH}; }
    @Override public MediaTrack2[] getSelectedTracks() { return selected; }
    /**
     * Records only the first track's id, so choosing {HD} logs "selectTracks 2". An empty array
     * throws ArrayIndexOutOfBoundsException before selected changes.
     */
    @Override public void selectTracks(MediaTrack2[] tracks) { calls.add("selectTracks " + tracks[0].id); selected = tracks; }
    @Override public boolean isCaptionFallbackNeeded() { return false; }
    @Override public void loadCaptions(String query, SearchResultListener listener) { }
    @Override public void resume() { }
    @Override public void stop() { calls.add("stop"); }
    @Override public void release() { }

    @Override
    public PlayerOption getSettings() {
        ArrayList<Chapter> chapters = new ArrayList<>(List.of(new Chapter("Opening", "0"), new Chapter("Scene two", "30")));
        // 16 / 9.0 is floating-point division, about 1.778, where 16 / 9 would give 1. The chapter
        // list is rebuilt on each call, so a caller that edits it does not affect the next call.
        return new PlayerOption("Video", 60L, 16 / 9.0, chapters, new ArrayList<Caption>(), new ArrayList<>(), null);
    }
}
