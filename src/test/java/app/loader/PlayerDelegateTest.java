package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.player2.PlaybackError;
import app.storage.DbHelper;
import app.video.MediaSource;
import app.video.PlaybackInfo;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import playback.meta.ErrorMessages;
import standin.StandInServer;
import testutil.Singletons;

/** Loads through PlayerDelegate and SpecLoader, as the host app does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class PlayerDelegateTest {

    /**
     * Source token reused by several tests for the HLS loads.
     */
    private static final String HLS = "eyJ2aWRlb0lkIjoiaGxzMSJ9";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private SurfaceContainer container;
    private PlayerDelegate player;
    private StandInServer server;
    private int seen;

    @Before
    public void start() {
        Decoders.install();
        server = StandInServer.start(new File("example/data"));
        // Request count before the test, so newRequests returns only what this test caused.
        seen = server.requests().size();
        container = new SurfaceContainer(context, null);
        // The recorder is passed to the constructor and also added as a listener, and the cue
        // callback does nothing.
        player = new PlayerDelegate(context, container, cues -> { }, null, recorder, null);
        player.addListener(recorder);
    }

    @After
    public void release() {
        player.release();
        Singletons.reset();
    }

    private void runUntil(String event) throws InterruptedException {
        boolean seen = Host.runUntil(() -> recorder.has(event), 30_000);
        assertTrue("no " + event + " in " + recorder.events, seen);
    }

    /** The error the listener gets (the events so far when none comes). */
    private PlaybackError awaitError() throws InterruptedException {
        boolean arrived = Host.runUntil(() -> recorder.error != null, 30_000);
        assertTrue("no error in " + recorder.events, arrived);
        return recorder.error;
    }


    @Test
    public void transportReachesThePlayingPlayer() throws Exception {
        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        runUntil("state true 3");

        // Pause, speed and seek are issued back to back, and their events are awaited afterwards.
        player.setPlaying(false);
        player.setPlaybackSpeed(1.5f);
        player.seekTo(3000);
        runUntil("speed 1.5");
        runUntil("state false");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0.01);
        assertEquals(3000, player.getCurrentPosition(), 100);
        assertTrue(player.getTracks().length > 0);
        player.setVolume(0.25f);
        // Reads the Media3 player inside the session's player to check that setVolume reached it.
        assertEquals(0.25f, ReflectionHelpers.<androidx.media3.exoplayer.ExoPlayer>getField(firstPlayer(), "exoPlayer").getVolume(), 0);
    }

    @Test
    public void aRetryBroadcastReplacesThePlayerWithAFreshOne() throws Exception {
        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        runUntil("state true 3");
        PlayerApi first = firstPlayer();

        // This is the same action the players broadcast for revoked keys, and it makes the
        // delegate swap in a new player.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("vdo-action-retry-playback"));
        assertTrue(Host.runUntil(() -> firstPlayer() != first, 10_000));
        // The replaced player is left at state 1.
        assertEquals(1, first.getPlaybackState());
        // Clearing the events means the next wait needs a state true 3 from the new player.
        recorder.events.clear();
        runUntil("state true 3");
    }

    private PlayerApi firstPlayer() {
        // Reads the private session field and then its player field, whose identity changes after
        // a retry.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "session"), "player");
    }

    @Test
    public void aSavedPlaybackInfoLoadsWhereThePlaybackStoppedAtItsSpeed() throws Exception {
        player.setSource(MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiaGxzMiJ9"));
        runUntil("state true 3");
        assertTrue(Host.runUntil(() -> player.getCurrentPosition() > 1500, 10_000));
        player.setPlaying(false);
        runUntil("state false");
        player.setPlaybackSpeed(1.5f);
        runUntil("speed 1.5");
        long stoppedAt = player.getCurrentPosition();
        PlaybackInfo info = player.getPlaybackInfo();
        // PlaybackInfo's duration field holds the stopped position.
        assertEquals(stoppedAt, info.duration);

        player.pack();
        recorder.events.clear();
        // Loading the saved info after pack brings playback back paused, at speed 1.5, within 300
        // ms of where it stopped.
        player.load(container, info);
        runUntil("state false 3");
        runUntil("speed 1.5");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0.01);
        // The position can read 0 until the restored seek lands, so it is polled for up to 5 s
        // first.
        Host.runUntil(() -> player.getCurrentPosition() > 0, 5_000);
        assertEquals(stoppedAt, player.getCurrentPosition(), 300);
    }

    @Test
    public void aRefusedDashLicenceReachesTheListenerAsTheCodesErrorAndText() throws Exception {
        player.setSource(MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiZGFzaDEifQ=="));
        PlaybackError error = awaitError();
        assertEquals(2005, error.code);
        assertEquals("licence refused by the stand-in server", error.message);
    }

    /** The loader's failures, found on its worker thread, reach the listener on the main thread. */
    @Test
    public void aMetaWithNoSupportedTechOrThatDoesNotParseGivesItsLoadError() throws Exception {
        File meta = data.newFolder("meta");
        // smooth.json names only the smooth tech, while notech.json has no tech key at all.
        Files.write(new File(meta, "smooth.json").toPath(), "{\"tech\":[\"smooth\"],\"posters\":[],\"captions\":[]}".getBytes());
        Files.write(new File(meta, "notech.json").toPath(), "{\"posters\":[],\"captions\":[]}".getBytes());
        StandInServer.start(data.getRoot());

        player.setSource(MediaSource.createUnchecked("example-otp", base64("{\"videoId\":\"smooth\"}")));
        PlaybackError unsupported = awaitError();
        assertEquals(1220, unsupported.code);
        assertEquals(ErrorMessages.getErrorMessage(1220), unsupported.message);

        // Cleared so that awaitError waits for the second load's error rather than returning the
        // first.
        recorder.error = null;
        player.setSource(MediaSource.createUnchecked("example-otp", base64("{\"videoId\":\"notech\"}")));
        assertEquals(3102, awaitError().code);
        // Each load reports loading and then loadError with its code, in order.
        assertEquals(List.of("loading", "loadError 1220", "loading", "loadError 3102"), recorder.events);
    }

    private static String base64(String json) {
        // Builds a source token from readable JSON, taking the bytes in the platform's default
        // charset.
        return Base64.getEncoder().encodeToString(json.getBytes());
    }

    @Test
    public void thePlaybacksSessionReportsReachTheServerWhenTheNextLoadClosesIt() throws Exception {
        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        runUntil("state true 3");
        player.setPlaying(false);
        runUntil("state false");
        // The session id from the event live data names the endpoint the reports are posted to.
        String session = "/api/session/" + player.getEventLiveData().getValue().getSessionId();

        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        // Read right after the second setSource with no wait, so the first session's reports must
        // already be on the server.
        String reports = newRequests().stream().filter(r -> r.path.equals(session))
                .map(r -> r.body).collect(Collectors.joining());
        assertTrue(reports, reports.contains("\"gotMeta\"") && reports.contains("\"vcdc\"") && reports.contains("/media"));
    }

    @Test
    public void aStoredDownloadWithoutItsLicenceReportsTheRestoreError() throws Exception {
        // A row in offline_vdos pointing at the example's DASH files, with the meta stored under
        // dss.meta and no licence.
        ContentValues row = new ContentValues();
        row.put("mediaId", "dash1");
        row.put("keyId", "a2V5OQ==");
        row.put("filePath", new File("example/data/media/dash1").getAbsolutePath());
        row.put("manifest", "manifest.mpd");
        row.put("dlspec", new JSONObject().put("dss.meta", new String(Files.readAllBytes(
                new File("example/data/meta/dash1.json").toPath()))).toString());
        new DbHelper(context).getWritableDatabase().insert("offline_vdos", null, row);

        // The origin matches the row's mediaId, and the load ends in error 6186.
        player.setSource(new MediaSource.Builder().setOrigin("dash1").build());
        assertEquals(6186, awaitError().code);
    }

    private List<StandInServer.Request> newRequests() {
        List<StandInServer.Request> all = server.requests();
        return all.subList(seen, all.size());
    }

    @Test
    public void theLifecycleOnlyMovesForward() {
        // Before any source the delegate reports speed 1, state 1, no tracks and no PlaybackInfo.
        assertEquals(1.0f, player.getPlaybackSpeed(), 0);
        assertEquals(1, player.getPlaybackState());
        assertEquals(0, player.getTracks().length);
        assertNull(player.getPlaybackInfo());

        player.pack();
        assertTrue(player.isPacked());
        // A source set while packed loads nothing, so no PlaybackInfo appears.
        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        assertNull(player.getPlaybackInfo());

        player.release();
        assertTrue(player.isReleased());
        // After release, load throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> player.load(container, null));
    }

    /** Once the overlay shows, a packed player still takes a seek and a source (nothing loads). */
    @Test
    public void aPackedPlayerTakesSeekAndSourceAfterTheOverlayShowed() {
        // Idles 5 s of main-looper time so that the container gains its second child, the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));
        assertEquals(2, container.getChildCount());
        player.pack();
        player.seekTo(1000);
        player.setSource(MediaSource.createUnchecked("example-otp", HLS));
        // The overlay child stays hidden after the seek and the source.
        assertEquals(View.GONE, container.getChildAt(1).getVisibility());
        assertNull(player.getPlaybackInfo());
    }
}
