package example;

import android.app.Application;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.loader.PlayerDelegate;
import app.loader.SurfaceContainer;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.video.MediaSource;
import com.ralronia.aegis.player.Player;
import overlay.TextOverlay;
import playback.meta.ErrorMessages;
import search.SearchResult;
import search.SearchResultListener;
import standin.StandInServer;

/**
 * The example host app: starts the stand-in server on the data folder and plays the media source
 * given (token and base64 playback info) through PlayerDelegate on a SurfaceContainer: the loader
 * fetches the meta, picks DASH or HLS and builds the player; everything the player reports is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class HostApp {

    private volatile boolean done;

    private static void print(String line) {
        System.out.println("[player] " + line);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start(new File(System.getProperty("example.data")));
        Decoders.install();
        Application app = RuntimeEnvironment.getApplication();

        MediaSource source = MediaSource.createUnchecked(System.getProperty("example.token"),
                System.getProperty("example.playbackInfo"));
        SurfaceContainer container = new SurfaceContainer(app, null);
        PlayerDelegate player = new PlayerDelegate(app, container, cues -> { },
                (width, height, ratio) -> print("video size " + width + "x" + height),
                overlays -> {
                    for (TextOverlay o : overlays) {
                        print(String.format("watermark \"%s\" colour #%08X alpha %.1f at (%s, %s)", o.text, o.color, o.alpha, o.x, o.y));
                    }
                }, null);
        player.addListener(new Printer(player));
        player.setSource(source);
        if (!Host.runUntil(() -> done, 60_000)) {
            print("no end within 60 s");
        }
        player.release();
    }

    private final class Printer implements Player.EventListener {
        private final Player player;
        private long lastSecond = -1;
        private boolean searched;

        Printer(Player player) {
            this.player = player;
        }

        @Override
        public void onLoading(MediaSource source) {
            print("loading " + source.videoId);
        }

        @Override
        public void onLoaded(MediaSource source) {
            print("loaded: duration " + player.getDuration() + " ms, \"" + player.getCurrentCues().title + "\"");
        }

        @Override
        public void onLoadError(MediaSource source, PlaybackError error) {
            printError("load error", error);
        }

        @Override
        public void onPlayerError(MediaSource source, PlaybackError error) {
            printError("player error", error);
        }

        private void printError(String kind, PlaybackError error) {
            print(kind + " " + error.code + ": " + error.message + " (http " + error.httpStatus
                    + "; ErrorMessages: \"" + ErrorMessages.getErrorMessage(error.code) + "\")");
            done = true;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            print("state " + new String[] {"?", "idle", "buffering", "ready", "ended"}[state]
                    + (playWhenReady ? ", playing" : ", paused"));
        }

        @Override
        public void onProgress(long position) {
            if (position / 1000 != lastSecond) {
                lastSecond = position / 1000;
                print("progress " + position + " / " + player.getDuration() + " ms (buffered "
                        + player.getBufferedPosition() + ")");
            }
        }

        @Override
        public void onBufferUpdate(long buffered) {
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            print("speed " + speed);
        }

        @Override
        public void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selected) {
            print("tracks " + Arrays.toString(tracks));
            if (!searched && Arrays.stream(selected).anyMatch(t -> t.type == 3)) {
                searched = true;
                player.loadCaptions("tone", new SearchResultListener() {
                    @Override
                    public void onResults(List<SearchResult> results) {
                        for (SearchResult r : results) {
                            print("caption search \"tone\": " + r.startMs + " ms \"" + r.getText() + "\"");
                        }
                    }

                    @Override
                    public void onError(ErrorType errorType) {
                        print("caption search: " + errorType);
                    }
                });
            }
        }

        @Override
        public void onMediaEnded(MediaSource source) {
            print("ended at " + player.getCurrentPosition() + " ms");
            done = true;
        }
    }
}
