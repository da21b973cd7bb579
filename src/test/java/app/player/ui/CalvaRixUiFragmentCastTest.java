package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.ralronia.aegis.R;
import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.PlayerHost;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.player2.PlaybackError;
import app.video.MediaSource;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import standin.CastStandIn;
import standin.StandInServer;
import testutil.Singletons;

/** The player UI's switch to a cast session and back (C2), with the local player playing the example's clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDisplaySurfaceView.class, CastStandIn.ShadowGoogleApiAvailabilityLight.class,
        CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class, CastStandIn.ShadowSession.class,
        CastStandIn.ShadowCastSession.class, CastStandIn.ShadowRemoteMediaClient.class})
public class CalvaRixUiFragmentCastTest {

    @After
    public void forget() {
        Singletons.reset();
    }

    @Test
    public void theMediaMovesToTheCastSessionAtItsPositionAndBack() throws Exception {
        Decoders.install();
        StandInServer.start(new File("example/data"));
        PlayerHostActivity activity = Robolectric.buildActivity(PlayerHostActivity.class).setup().get();
        CalvaRixUiFragment fragment = new CalvaRixUiFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        AtomicReference<Player> ready = new AtomicReference<>();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost playerHost, Player initialised, boolean wasRestored) {
                ready.set(initialised);
            }

            @Override
            public void onInitializationFailure(PlayerHost playerHost, PlaybackError error) {
            }
        });
        Player local = ready.get();
        local.setSource(MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiaGxzMiJ9"));
        assertTrue(Host.runUntil(() -> local.getCurrentPosition() > 1500, 30_000));

        CastStandIn.startSession("Living Room TV");
        assertTrue(Host.runUntil(() -> CastStandIn.receiver() != null && !CastStandIn.receiver().loads.isEmpty(), 20_000));
        CastStandIn.ShadowRemoteMediaClient receiver = CastStandIn.receiver();
        MediaLoadRequestData load = receiver.loads.get(0);
        assertEquals("https://dev.player.example/media/hls2/index.m3u8", load.getMediaInfo().getContentId());
        assertTrue(load.getCurrentTime() >= 1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cast_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.control_view).getVisibility());

        // the receiver's remote seeks back; the session ends and the local player goes on from where the
        // receiver last reported (it resumes there while more than 5 s of the 8 s clip remain)
        CastContext.getSharedInstance().getSessionManager().getCurrentCastSession().getRemoteMediaClient()
                .seek(new MediaSeekOptions.Builder().setPosition(1000).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        CastStandIn.endSession();
        assertTrue(Host.runUntil(() -> local.getPlaybackState() == 3 && local.getCurrentPosition() > 0, 30_000));
        assertTrue("at " + local.getCurrentPosition(), local.getCurrentPosition() >= 1000 && local.getCurrentPosition() < 2600);
        assertEquals(List.of("load", "seek 1000"), receiver.requests);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view).getVisibility());
    }
}
