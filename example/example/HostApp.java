package example;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.player.ui.CalvaRixUiFragment;
import app.player2.MediaTrack2;
import app.player2.PlaybackError;
import app.video.MediaSource;
import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.ui.view.CalvaRixControlView;
import resources.styles.Ids;
import playback.meta.ErrorMessages;
import search.SearchResult;
import search.SearchResultListener;
import standin.StandInServer;

/**
 * The example host app: starts the stand-in server on the data folder; its activity embeds the
 * player UI (CalvaRixUiFragment), which initialises the player, and plays the media source given
 * (token and base64 playback info): the loader fetches the meta, picks DASH or HLS and builds the
 * player; everything the player reports is printed. Then it plays a Flutter app's Dart side
 * ({@link FlutterApp}).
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
        MediaSource source = MediaSource.createUnchecked(System.getProperty("example.token"),
                System.getProperty("example.playbackInfo"));

        // the host activity embeds the player UI, which initialises the player; it loads the source
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        CalvaRixUiFragment fragment = new CalvaRixUiFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost host, Player player, boolean wasRestored) {
                print("player ready in the UI fragment");
                player.addListener(new Printer(player));
                player.setSource(source);
            }

            @Override
            public void onInitializationFailure(PlayerHost host, PlaybackError error) {
                print("initialisation failed " + error.code + ": " + error.message);
                done = true;
            }
        });
        if (!Host.runUntil(() -> done, 60_000)) {
            print("no end within 60 s");
        }
        CalvaRixControlView controls = activity.findViewById(Ids.controlView);
        print("controls " + (controls.isControllerVisible() ? "shown" : "hidden") + ", action bar "
                + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();

        new FlutterApp(source).run();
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
