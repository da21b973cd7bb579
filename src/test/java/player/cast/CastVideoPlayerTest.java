/*
 * Runs CastVideoPlayer against a cast session and receiver given by Robolectric shadows, with meta
 * served from files that each test writes. Setup starts the server, builds the player with a
 * Recorder as both event and availability listener, and opens a session. cast then sets a source
 * and waits until the receiver logs a new load request. The tests inspect that request for stream
 * choice, license data, tracks and start position. The first test also follows the controls, a
 * second player restoring the same session, the connect bar and the handover back to the local
 * side at disconnect.
 */
package player.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.Player;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
import app.player2.PlaybackError;
import app.video.MediaSource;
import resources.styles.Ids;
import standin.CastStandIn;
import standin.StandInServer;
import testutil.Loopers;

/**
 * These shadows take the place of the cast framework's context, session manager, sessions and
 * remote media client. CastStandIn.receiver() returns the remote media client shadow whose loads
 * and requests the tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class,
        CastStandIn.ShadowSession.class, CastStandIn.ShadowCastSession.class, CastStandIn.ShadowRemoteMediaClient.class})
public class CastVideoPlayerTest {

    // fr is the default caption and en is not; the tests below find en as track 1 and fr as track
    // 3.
    static final String CAPTIONS = "\"captions\":["
            + "{\"url\":\"https://dev.player.example/media/v1/en.vtt\",\"lang\":\"en\",\"label\":\"English\",\"isDefault\":false},"
            + "{\"url\":\"https://dev.player.example/media/v1/fr.vtt\",\"lang\":\"fr\",\"label\":\"Français\",\"isDefault\":true}]";
    // The license URL holds an :authToken placeholder, and the load must carry it filled in.
    static final String DASH = "\"dash\":{\"manifest\":\"https://dev.player.example/media/v1/manifest.mpd\","
            + "\"licenseServers\":{\"com.widevine.alpha\":\"https://dev.player.example/license/widevine?token=:authToken\"}}";
    static final String HLSE = "\"hlse\":{\"manifest\":\"https://dev.player.example/media/v1/master.m3u8\"}";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    // Shared by Recorder and takeEvents; the player's events land here in the order they fire.
    private final List<String> events = new ArrayList<>();
    private CastVideoPlayer player;

    /** Records the player's events and the session's coming and going, in order. */
    private final class Recorder implements Player.EventListener, CastAvailabilityListener {
        @Override public void onLoaded(MediaSource source) { events.add("loaded"); }
        @Override public void onLoadError(MediaSource source, PlaybackError error) { events.add("loadError " + error.code); }
        @Override public void onPlayerError(MediaSource source, PlaybackError error) { events.add("error " + error.code); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add("state " + playWhenReady + " " + state); }
        @Override public void onProgress(long positionMs) { events.add("progress " + positionMs); }
        @Override public void onBufferUpdate(long bufferedPositionMs) { events.add("buffer " + bufferedPositionMs); }
        @Override public void onPlaybackSpeedChanged(float speed) { events.add("speed " + speed); }
        @Override public void onTracksChanged(MediaTrack2[] tracks, MediaTrack2[] selected) { events.add("tracks"); }
        @Override public void onMediaEnded(MediaSource source) { events.add("ended"); }
        @Override public void onCastSessionStarted() { events.add("session started"); }
        @Override public void onCastSessionEnded() { events.add("session ended"); }
    }

    @Before
    public void castPlayerWithSession() throws Exception {
        StandInServer.start(data.getRoot());
        Recorder recorder = new Recorder();
        player = new CastVideoPlayer(app, CastContext.getSharedInstance(app));
        player.setAvailabilityListener(recorder);
        player.addListener(recorder);
        CastStandIn.startSession("Living Room TV");
        idle();
    }

    @After
    public void release() {
        player.release();
    }

    private void meta(String id, String json) throws Exception {
        File dir = new File(data.getRoot(), "meta");
        dir.mkdirs();
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes("UTF-8"));
    }

    // The preferred caption language travels in the builder's theme setting, which the track test
    // below relies on.
    private static MediaSource source(String id, int positionMs, String captionLanguage) {
        return new MediaSource.Builder().setToken("otp-1").setVideoId(id).setPosition(positionMs)
                .setTheme(captionLanguage).build();
    }

    /** Casts the source and returns the load request that reached the receiver. */
    private MediaLoadRequestData cast(MediaSource source) throws Exception {
        // Counting the loads before casting lets cast wait for a new one and return just that one,
        // even when earlier casts in the same test left loads behind.
        int loads = CastStandIn.receiver().loads.size();
        player.setSource(source);
        // The load follows a meta fetch, so the looper is turned until the receiver has one more
        // load; idle then drains what the load posted back.
        Loopers.idleMainUntil(() -> CastStandIn.receiver().loads.size() > loads, 20_000);
        idle();
        return CastStandIn.receiver().loads.get(loads);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each assertion on events sees just what happened since the last take.
    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void castsTheVideoMirrorsTheControlsAndCarriesThePosition() throws Exception {
        // The session opened in setup has already given these two events before any source is set.
        assertEquals(List.of("state true 1", "session started"), takeEvents());
        assertTrue(player.hasRemoteSession());
        meta("v1", "{\"title\":\"Big Buck\",\"duration\":90,\"tech\":[\"dash\",\"hlse\"]," + DASH + "," + HLSE + ","
                + "\"posters\":[{\"url\":\"https://dev.player.example/media/v1/p.jpg\",\"height\":360}]," + CAPTIONS + "}");

        // the local player stood at 30 s: the cast starts there
        MediaSource source = source("v1", 30_000, "en");
        MediaLoadRequestData load = cast(source);

        MediaInfo info = load.getMediaInfo();
        // Dash comes first in tech and a license server is present, so the DASH manifest is sent.
        assertEquals("https://dev.player.example/media/v1/manifest.mpd", info.getContentId());
        assertEquals("application/dash+xml", info.getContentType());
        assertEquals("Big Buck", info.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals("https://dev.player.example/media/v1/p.jpg", info.getMetadata().getImages().get(0).getUrl().toString());
        String license = info.getCustomData().getString("licenseUrl");
        assertTrue(license, license.startsWith("https://dev.player.example/license/widevine?token=")
                && !license.endsWith(":authToken"));
        List<MediaTrack> tracks = info.getMediaTracks();
        assertEquals(2, tracks.size());
        assertEquals("https://dev.player.example/media/v1/fr.vtt", tracks.get(1).getContentId());
        // The tracks keep the meta's caption order, and fr, the second, has id 3.
        assertEquals(3, tracks.get(1).getId());
        assertEquals(30_000, load.getCurrentTime());
        // After the load, the player reports loaded between two state changes.
        assertEquals(List.of("state true 2", "loaded", "state true 3"), takeEvents());
        assertEquals("Big Buck", player.getCurrentCues().title);

        CastConnectView bar = new CastConnectView(app, null);
        bar.setCastContext(CastContext.getSharedInstance());
        // The bar takes its title from the player's playback info for this video id, and its
        // device line ends with the session's device name.
        bar.update(true, source.videoId, player.getPlaybackInfoLiveData());
        assertEquals("Big Buck", ((TextView) bar.findViewById(Ids.statusText)).getText().toString());
        assertTrue(((TextView) bar.findViewById(Ids.deviceText)).getText().toString().endsWith("Living Room TV"));

        // a cast player made later (the fragment's resume) takes over what the receiver plays
        CastVideoPlayer resumed = new CastVideoPlayer(app, CastContext.getSharedInstance());
        // A source for another video is refused; the same source is taken over and its cues come
        // back.
        assertFalse(resumed.restoreIfMatching(source("v2", 0, null)));
        assertTrue(resumed.restoreIfMatching(source));
        assertEquals("Big Buck", resumed.getCurrentCues().title);
        // After this release, the first player still controls the receiver below.
        resumed.release();
        idle();

        player.setPlaying(false);
        idle();
        player.seekTo(60_000);
        idle();
        assertEquals(60_000, player.getCurrentPosition());
        player.setPlaying(true);
        idle();
        // Three seconds of looper time give one progress event per second, counting on from the 60
        // s seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("state false 3", "state true 3", "progress 61000", "progress 62000", "progress 63000"),
                takeEvents());

        // back to the local player: it reads the position, stops the cast and the session ends
        assertEquals(63_000, player.getCurrentPosition());
        player.stop();
        idle();
        CastStandIn.ShadowRemoteMediaClient receiver = CastStandIn.receiver();
        // Each control reached the receiver once, in call order, with requestStatus coming between
        // load and pause.
        assertEquals(List.of("load", "requestStatus", "pause", "seek 60000", "play", "stop"), receiver.requests);
        // Disconnecting from the bar ends the session, which the recorder reports as its only
        // event.
        bar.findViewById(Ids.disconnectButton).performClick();
        idle();
        assertEquals(List.of("session ended"), takeEvents());
        assertFalse(player.hasRemoteSession());
        // The last known position outlives the session.
        assertEquals(63_000, player.getCurrentPosition());
    }

    @Test
    public void dashWithAWidevineLicenceElseHlse() throws Exception {
        meta("drm", "{\"title\":\"DRM\",\"tech\":[\"dash\",\"hlse\"],\"posters\":[]," + DASH + "," + HLSE + "}");
        meta("clear", "{\"title\":\"Clear\",\"tech\":[\"dash\",\"hlse\"],\"posters\":[],"
                + "\"dash\":{\"manifest\":\"https://dev.player.example/media/v1/manifest.mpd\"}," + HLSE + "}");

        MediaInfo dash = cast(source("drm", 0, null)).getMediaInfo();
        MediaInfo hls = cast(source("clear", 0, null)).getMediaInfo();

        assertEquals("application/dash+xml", dash.getContentType());
        assertTrue(dash.getCustomData().has("licenseUrl"));
        assertEquals("application/x-mpegURL", hls.getContentType());
        assertEquals("https://dev.player.example/media/v1/master.m3u8", hls.getContentId());
        assertFalse(hls.getCustomData().has("licenseUrl"));
    }

    @Test
    public void theCaptionTrackIsThePreferredLanguageElseTheDefault() throws Exception {
        // Only HLSE is offered here, so every cast loads the same playlist and only the caption
        // choice differs.
        meta("v1", "{\"title\":\"Big Buck\",\"tech\":[\"hlse\"],\"posters\":[]," + HLSE + "," + CAPTIONS + "}");

        // the preferred language wins over the default; a preferred language not there gives none
        assertArrayEquals(new long[]{1}, cast(source("v1", 0, "en")).getActiveTrackIds());
        // With no preferred language, the default, fr, is made active.
        assertArrayEquals(new long[]{3}, cast(source("v1", 0, null)).getActiveTrackIds());
        assertNull(cast(source("v1", 0, "de")).getActiveTrackIds());
    }
}
