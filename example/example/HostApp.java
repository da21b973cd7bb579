package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
import standin.CastStandIn;
import standin.StandInServer;

/**
 * The example host app: starts the stand-in server on the data folder; its activity embeds the
 * player UI (CalvaRixUiFragment), which initialises the player, and plays the media source given
 * (token and base64 playback info): the loader fetches the meta, picks DASH or HLS and builds the
 * player; everything the player reports is printed. Then it plays a Flutter app's Dart side
 * ({@link FlutterApp}). After the first second of playback a Cast session appears
 * ({@link CastStandIn}) and the media moves to it and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDisplaySurfaceView.class, CastStandIn.ShadowGoogleApiAvailabilityLight.class,
        CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class, CastStandIn.ShadowSession.class,
        CastStandIn.ShadowCastSession.class, CastStandIn.ShadowRemoteMediaClient.class})
public class HostApp {

    // Set by the initialisation-failure callback and by Printer on an error or at the end of the
    // media; read by the runUntil predicates. It is volatile so those writes are seen by the
    // polling test thread.
    private volatile boolean done;
    // The latest position reported by onProgress, in ms; the first wait compares it with 1000.
    private volatile long position;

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
        // commitNow attaches the fragment synchronously, so it is in place before initialize is
        // called on it.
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
        // Cast only when the wait ended because position reached 1000 ms. If done became true
        // first, or 60 s passed and runUntil returned false, the cast step is skipped.
        if (Host.runUntil(() -> done || position >= 1000, 60_000) && !done) {
            cast(activity);
        }
        // Whether or not cast ran, this waits up to 60 s more for an error or the end of the
        // media.
        if (!Host.runUntil(() -> done, 60_000)) {
            print("no end within 60 s");
        }
        CalvaRixControlView controls = activity.findViewById(Ids.controlView);
        print("controls " + (controls.isControllerVisible() ? "shown" : "hidden") + ", action bar "
                + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        // The player UI is removed before the Flutter stage, which then builds its own activity
        // and engine.
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();

        new FlutterApp(source).run();
    }

    /**
     * The viewer clicks the Cast button and picks a Cast device: the UI moves the media to it at the
     * local position; the TV's remote pauses, seeks and plays; when the session ends the UI goes back
     * to the local player, which resumes where the receiver was while more than 5 s remain.
     */
    private void cast(ExampleActivity activity) throws Exception {
        // the Cast button opens the framework's device chooser; with no Cast devices here, the
        // stand-in's session stands for the viewer's pick
        activity.findViewById(Ids.castButton).performClick();
        // performClick opened the chooser as a dialog; getLatestDialog fetches it so its title and
        // showing state can be printed before it is dismissed.
        Dialog chooser = ShadowDialog.getLatestDialog();
        print("cast button: chooser \"" + ((TextView) chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_title)).getText()
                + "\" " + (chooser.isShowing() ? "opened" : "not open"));
        chooser.dismiss();
        print("cast session to Living Room TV");
        CastStandIn.startSession("Living Room TV");
        if (!Host.runUntil(() -> CastStandIn.receiver() != null && !CastStandIn.receiver().loads.isEmpty(), 20_000)) {
            print("cast: no load request");
            return;
        }
        CastStandIn.ShadowRemoteMediaClient receiver = CastStandIn.receiver();
        MediaLoadRequestData load = receiver.loads.get(0);
        MediaInfo info = load.getMediaInfo();
        List<String> tracks = new ArrayList<>();
        // getMediaTracks can return null, in which case the loop runs over an empty list.
        for (MediaTrack track : info.getMediaTracks() == null ? List.<MediaTrack>of() : info.getMediaTracks()) {
            tracks.add(track.getId() + " " + track.getLanguage() + " " + track.getContentId());
        }
        print("cast load: " + info.getContentId() + " (" + info.getContentType() + ") at " + load.getCurrentTime()
                + " ms, tracks " + tracks + "; cast view "
                + (activity.findViewById(Ids.castView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // the cast notification opens the expanded controls that the cast options name
        AppCompatActivity controls = Robolectric.buildActivity(Class.forName(CastContext.getSharedInstance().getCastOptions()
                .getCastMediaOptions().getExpandedControllerActivityClassName()).asSubclass(AppCompatActivity.class)).setup().get();
        // Runs pending main-looper work so the expanded-controls activity has filled in its title
        // and status text before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        print("expanded controls: \"" + controls.getSupportActionBar().getTitle() + "\", "
                + ((TextView) controls.findViewById(com.google.android.gms.cast.framework.R.id.status_text)).getText());
        RemoteMediaClient remote = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient();
        remote.pause();
        // Pause, seek to 500 ms and play are issued in that order through the session's
        // RemoteMediaClient; the receiver records them in requests.
        remote.seek(new MediaSeekOptions.Builder().setPosition(500).build());
        remote.play();
        // Advances the looper clock by 1 s so the receiver's answers are processed before the
        // requests and the approximate position are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("cast receiver: requests " + receiver.requests + ", at " + remote.getApproximateStreamPosition() + " ms");
        CastStandIn.endSession();
        print("cast session ended");
    }

    // Prints everything the player reports and updates position and done; it is registered only in
    // onInitializationSuccess.
    private final class Printer implements Player.EventListener {
        private final Player player;
        /**
         * Starts at -1 so the first report prints even at position 0: 0 / 1000 = 0, which differs
         * from -1.
         */
        private long lastSecond = -1;
        /**
         * Ensures loadCaptions is called at most once, even though onTracksChanged may be called
         * repeatedly.
         */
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
            // state indexes this array: 1 to 4 give idle, buffering, ready and ended, and 0 gives
            // "?".
            print("state " + new String[] {"?", "idle", "buffering", "ready", "ended"}[state]
                    + (playWhenReady ? ", playing" : ", paused"));
        }

        @Override
        public void onProgress(long position) {
            HostApp.this.position = position;
            // Prints at most once per whole second of position. For example, reports at 0, 250,
            // 990 and 1010 ms print only 0 and 1010, since 250 / 1000 and 990 / 1000 both give 0.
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
            // The caption search for "tone" starts the first time any selected track has type 3;
            // its results or error are printed as they arrive.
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
            // Ends the final wait in run.
            done = true;
        }
    }
}
