package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.video.MediaSource;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import standin.StandInServer;
import testutil.Singletons;

/** Widevine DASH playback of the example's clip: its licence request goes to the stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class DashPlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DashPlayer player;

    @After
    public void release() {
        // Stop, release and release2 run in that order, then Singletons.reset clears shared state
        // for the next test.
        player.stop();
        player.release();
        player.release2();
        Singletons.reset();
    }

    @Test
    public void theRefusedLicenceComesOutAsTheCodesErrorAndText() throws Exception {
        Decoders.install();
        StandInServer server = StandInServer.start(new File("example/data"));
        // Baseline request count, so the final check only sees requests this test caused.
        int seen = server.requests().size();
        Recorder recorder = new Recorder();
        player = new DashPlayer(context, new SurfaceContainer(context, null).surfaceView, null);
        player.addListener(recorder);
        String meta = new String(Files.readAllBytes(new File("example/data/meta/dash1.json").toPath()));
        MediaSource source = MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiZGFzaDEifQ==");
        player.prepare(new PlayerApi.PlaybackConfig(source, meta, null, 0, null, null, null, null, null, null,
                false, false, 1f, true));

        // Waits up to 30 s, and on failure the message lists the recorder's events.
        assertTrue("no error in " + recorder.events, Host.runUntil(() -> recorder.error != null, 30_000));
        assertEquals(2005, recorder.error.code);
        assertEquals("licence refused by the stand-in server", recorder.error.message);
        // The licence call is found by its path prefix, and its body must contain token.
        assertTrue(server.requests().subList(seen, server.requests().size()).stream()
                .anyMatch(r -> r.path.startsWith("/license") && r.body.contains("token")));
    }
}
