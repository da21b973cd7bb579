package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.player2.MediaTrack2;
import app.video.MediaSource;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import prefs.UserPreferences;
import search.SearchResult;
import search.SearchResultListener;
import standin.StandInServer;

/** HLS playback of the example's test card through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class HlsPlayerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private HlsPlayer player;

    @Before
    public void prepare() throws Exception {
        Decoders.install();
        StandInServer.start(new File("example/data"));
        player = new HlsPlayer(context, new SurfaceContainer(context, null).surfaceView, null);
        player.addListener(recorder);
        player.setAnnotationListener(recorder);
        String meta = new String(Files.readAllBytes(new File("example/data/meta/hls1.json").toPath()));
        MediaSource source = MediaSource.createUnchecked("otp", "eyJ2aWRlb0lkIjoiaGxzMSJ9");
        // The restore position here is 0 and the last flag is true, unlike startPosition's paused
        // loads, which pass false.
        player.prepare(new PlayerApi.PlaybackConfig(source, meta, null, 0, null, null, null, null, null, null,
                false, false, 1f, true));
    }

    @After
    public void release() {
        player.stop();
        player.release();
        player.release2();
    }

    private void runUntil(String event) throws InterruptedException {
        // On timeout the failure message lists every event recorded so far.
        assertTrue("no " + event + " in " + recorder.events, Host.runUntil(() -> recorder.has(event), 30_000));
    }

    @Test
    public void playsToTheEndWithProgress() throws Exception {
        runUntil("ended");
        List<String> events = recorder.events;
        // The load is reported before the player first shows state true 3.
        assertTrue(events.indexOf("loaded") < events.indexOf("state true 3"));
        assertTrue(events.stream().filter(e -> e.startsWith("progress")).count() > 3);
        // The clip's duration must come out at 4000 ms, within 100 ms either way.
        assertTrue(Math.abs(player.getDuration() - 4000) < 100);
        assertEquals(4, player.getPlaybackState());
        assertEquals("Test card (HLS)", player.getCurrentCues().title);
    }

    @Test
    public void transportChangesThePlayingPlayer() throws Exception {
        runUntil("state true 3");
        player.setPlaying(false);
        runUntil("state false 3");
        player.setPlaybackSpeed(1.5f);
        runUntil("speed 1.5");
        player.seekTo(3000);
        // Read right after seekTo with no wait, so the position already reflects the seek.
        assertTrue(player.getCurrentPosition() >= 3000);
        assertTrue(player.getBufferedPosition() > 0);
        player.setPlaying(true);
        runUntil("ended");
    }

    @Test
    public void searchesTheSelectedCaptions() throws Exception {
        List<List<SearchResult>> results = new ArrayList<>();
        List<SearchResultListener.ErrorType> errors = new ArrayList<>();
        SearchResultListener listener = new SearchResultListener() {
            @Override public void onResults(List<SearchResult> found) { results.add(found); }
            @Override public void onError(ErrorType type) { errors.add(type); }
        };
        player.loadCaptions("tone", listener);
        // Before the tracks are known no caption is selected, and this error arrives
        // synchronously, with no wait.
        assertEquals(Arrays.asList(SearchResultListener.ErrorType.CAPTION_NOT_SELECTED), errors);
        runUntil("tracks");
        // Uppercase TONE still finds the lowercase cue, so the search ignores case.
        player.loadCaptions("TONE", listener);
        assertTrue(Host.runUntil(() -> results.size() == 1, 10_000));
        player.loadCaptions("nothing like this", listener);
        // A query with no match still calls onResults, with an empty list, rather than onError.
        assertTrue(Host.runUntil(() -> results.size() == 2, 10_000));
        assertEquals(1, results.get(0).size());
        assertEquals("A tone plays at 440 hertz", results.get(0).get(0).getText());
        // The match carries its cue's start time, 1500 ms.
        assertEquals(1500, results.get(0).get(0).startMs);
        assertTrue(results.get(1).isEmpty());
    }

    @Test
    public void watermarkFromTheMetaReachesTheListener() throws Exception {
        runUntil("annotations");
        assertEquals(1, recorder.overlays.length);
        // The overlay's x is kept as the string 10.
        assertEquals("viewer@example.test", recorder.overlays[0].text);
        assertEquals(Color.YELLOW, recorder.overlays[0].color);
        assertEquals("10", recorder.overlays[0].x);
    }

    @Test
    public void trackSelectionRules() throws Exception {
        runUntil("state true 3");
        // Type 2 is taken as the video track. Type 3 entries are the captions, which start out
        // selected as the next line checks.
        MediaTrack2 video = Arrays.stream(player.getTracks()).filter(t -> t.type == 2).findFirst().get();
        assertTrue(Arrays.stream(player.getSelectedTracks()).anyMatch(t -> t.type == 3));
        player.selectTracks(new MediaTrack2[] {MediaTrack2.DISABLE_CAPTIONS, video});
        // the only video track is the highest: its bitrate is saved with the HD step
        assertEquals(video.bitrate + 1000000, UserPreferences.getInstance().getSavedBitrate(context));
        // Caption deselection is awaited for up to 5 s rather than read once.
        assertTrue(Host.runUntil(() -> Arrays.stream(player.getSelectedTracks()).noneMatch(t -> t.type == 3), 5_000));
        assertTrue(player.isCaptionFallbackNeeded());
    }

    /** A media meta body that is not base64 comes out as the meta error 3100. */
    @Test
    public void aMetaBodyThatIsNotBase64GivesTheMetaError() throws Exception {
        runUntil("loaded");
        Files.write(new File(data.newFolder("a"), "bad").toPath(), "=not base64=".getBytes());
        StandInServer.start(data.getRoot());
        Recorder bad = new Recorder();
        // This player is built and released inside the test, since @After only releases the shared
        // one.
        HlsPlayer other = new HlsPlayer(context, new SurfaceContainer(context, null).surfaceView, null);
        other.addListener(bad);
        String meta = new String(Files.readAllBytes(new File("example/data/meta/hls1.json").toPath()));
        other.prepare(new PlayerApi.PlaybackConfig(MediaSource.createUnchecked("otp", "eyJ2aWRlb0lkIjoiYmFkIn0="), meta,
                null, 0, null, null, null, null, null, null, false, false, 1f, true));
        assertTrue("no error in " + bad.events, Host.runUntil(() -> bad.error != null, 10_000));
        assertEquals(3100, bad.error.code);
        other.stop();
        other.release();
        other.release2();
    }

    /** Where a load starts: the restore position over the source's, and from the start when 5 s or less would remain. */
    @Test
    public void theResumeChoice() throws Exception {
        // Source 1000 with restore 2500 gives 2500, because a nonzero restore wins. With restore 0
        // the source position 1000 is used. Starting at 4000 in the 8 s clip leaves only 4 s, not
        // more than 5 s, so playback starts at 0.
        assertEquals(2500, startPosition(1000, 2500), 100);
        assertEquals(1000, startPosition(1000, 0), 100);
        assertEquals(0, startPosition(4000, 0), 100);
    }

    /** Loads the 8 s clip paused, from a source position and a restore position, and reads where it stands. */
    private long startPosition(int sourcePosition, int restore) throws Exception {
        HlsPlayer paused = new HlsPlayer(context, new SurfaceContainer(context, null).surfaceView, null);
        String meta = new String(Files.readAllBytes(new File("example/data/meta/hls2.json").toPath()));
        MediaSource source = MediaSource.createUnchecked("otp", "eyJ2aWRlb0lkIjoiaGxzMiJ9").toBuilder()
                .setPosition(sourcePosition).build();
        paused.prepare(new PlayerApi.PlaybackConfig(source, meta, null, restore, null, null, null, null, null, null,
                false, false, 1f, false));
        assertTrue(Host.runUntil(() -> paused.getPlaybackState() == 3, 30_000));
        // Runs 300 ms more after state 3 so that the position settles before it is read.
        Host.runUntil(() -> false, 300);
        long position = paused.getCurrentPosition();
        paused.stop();
        paused.release();
        paused.release2();
        return position;
    }
}
