/*
 * Turns player and annotation callbacks into short text lines in arrival order, so a test can ask
 * has() whether a line with a given start was seen; the latest error and overlays are also kept
 * whole for closer asserts.
 */
package app.loader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.video.MediaSource;
import com.ralronia.aegis.player.Player;
import overlay.TextOverlay;

/** Records a player's events in order, as short lines. */
final class Recorder implements Player.EventListener, PlayerApi.AnnotationListener {
    /**
     * Copy-on-write lets has() stream the list while a callback on another thread adds to it; each
     * line starts with its event word, e.g. onPlayerStateChanged(true, 3) adds "state true 3".
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile PlaybackError error;
    volatile TextOverlay[] overlays;

    boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Override public void onLoading(MediaSource source) { events.add("loading"); }
    @Override public void onLoaded(MediaSource source) { events.add("loaded"); }
    /**
     * Load and player errors both overwrite this one field, so only the latest error of either
     * kind is kept.
     */
    @Override public void onLoadError(MediaSource source, PlaybackError e) { error = e; events.add("loadError " + e.code); }
    @Override public void onPlayerError(MediaSource source, PlaybackError e) { error = e; events.add("playerError " + e.code); }
    @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add("state " + playWhenReady + " " + state); }
    @Override public void onProgress(long position) { events.add("progress " + position); }
    /**
     * Buffer updates add no line, so no prefix passed to has() matches them.
     */
    @Override public void onBufferUpdate(long buffered) { }
    @Override public void onPlaybackSpeedChanged(float speed) { events.add("speed " + speed); }
    @Override public void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selected) { events.add("tracks " + tracks.length); }
    @Override public void onMediaEnded(MediaSource source) { events.add("ended"); }
    @Override public void onAnnotations(TextOverlay[] annotations) { overlays = annotations; events.add("annotations " + annotations.length); }
}
