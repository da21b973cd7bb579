package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;

import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.player.Player;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.ui.view.CalvaRixControlView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.loader.AspectRatioFrameLayout;
import app.loader.PlayerDelegate;
import app.player.ActionSheetFragment;
import app.player2.PlaybackError;
import app.video.MediaSource;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import standin.CastStandIn;
import standin.StandInServer;
import testutil.Singletons;

/**
 * The player UI fragment in a host activity: initialisation (P1), settings sheets (P5), fullscreen
 * (P10), gestures (P11), audio focus and media buttons (P12), the switch to Cast and back (C2).
 */
@RunWith(RobolectricTestRunner.class)
public class CalvaRixUiFragmentTest {
    /**
     * Set by embedAndInitialise before each test; player is the one the fragment built, which the
     * FakePlayer tests bypass.
     */
    private ActivityController<PlayerHostActivity> host;
    private PlayerHostActivity activity;
    private CalvaRixUiFragment fragment;
    private Player player;
    private CalvaRixControlView controlView;

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void embedAndInitialise() {
        host = Robolectric.buildActivity(PlayerHostActivity.class).setup();
        activity = host.get();
        fragment = new CalvaRixUiFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // ready is read straight after initialize(), before the looper is idled, so success must
        // be reported during that call for player to be set.
        AtomicReference<Player> ready = new AtomicReference<>();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost playerHost, Player initialised, boolean wasRestored) {
                ready.set(initialised);
            }

            // A failure is ignored and leaves player null, which the first test's assertNotNull
            // reports.
            @Override
            public void onInitializationFailure(PlayerHost playerHost, PlaybackError error) {
            }
        });
        player = ready.get();
        // Found through the activity, since commitNow has already attached the fragment's views.
        controlView = activity.findViewById(R.id.control_view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forget() {
        Singletons.reset();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHostGetsTheReadyPlayerAndTheControlsShow() {
        assertNotNull(player);
        // The host activity's action bar is expected hidden while the player fragment is shown.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(controlView.isControllerVisible()); // controls start hidden
        controlView.performClick();
        assertTrue(controlView.isControllerVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_pause_button).getVisibility());
        // on a 360 dp phone, Cast shown too: the seek bar has room and every button shows whole
        activity.findViewById(R.id.cast_button).setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Doubling the seek bar width requires it to span at least half the control bar.
        assertTrue(activity.findViewById(R.id.seek_bar).getWidth() * 2 >= controlView.getWidth());
        int[] bar = new int[2];
        int[] button = new int[2];
        // Bar and buttons are both measured in window coordinates, so each button must have a
        // width and lie between the bar's left edge and left edge plus width; the button's
        // resource name labels a failing assert.
        controlView.getLocationInWindow(bar);
        for (int id : new int[] {R.id.play_pause_button, R.id.save_offline_button, R.id.cast_button, R.id.pip_button,
                R.id.settings_button, R.id.fullscreen_button}) {
            View shown = activity.findViewById(id);
            shown.getLocationInWindow(button);
            assertTrue(activity.getResources().getResourceEntryName(id), shown.getWidth() > 0 && button[0] >= bar[0]
                    && button[0] + shown.getWidth() <= bar[0] + controlView.getWidth());
        }
    }

    @Test
    public void fullscreenThenBackLeavesItFirstAndRotationResizes() {
        List<Boolean> fullscreenEvents = new ArrayList<>();
        fragment.setFullscreenListener(isFullscreen -> fullscreenEvents.add(isFullscreen));
        ViewGroup content = activity.findViewById(android.R.id.content);
        View block = activity.findViewById(R.id.fullscreen_container);

        // The controls are shown first, as a user would, before the fullscreen button is pressed.
        controlView.performClick();
        activity.findViewById(R.id.fullscreen_button).performClick();
        assertSame(content, ((View) block.getParent()).getParent()); // moved into a holder over the content
        // FLAG_FULLSCREEN is tested as one bit, since other window flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // no video size yet: a ratio below 1 locks portrait
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // Back while fullscreen is used to leave fullscreen: the block returns inline, the flag
        // clears, the listener sees true then false, and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertSame(activity.findViewById(R.id.inline_container), block.getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(List.of(true, false), fullscreenEvents);
        assertFalse(activity.isFinishing());

        // a host that handles rotation itself passes the new configuration on
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // Only the orientation differs from the current configuration; it is passed in directly,
        // as to a host that handles rotation itself.
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        View playerView = activity.findViewById(R.id.player_fragment);
        // After the landscape change the player view is expected to fill the height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.getLayoutParams().height);

        activity.getOnBackPressedDispatcher().onBackPressed(); // not fullscreen: back goes to the activity
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowDisplaySurfaceView.class)
    public void doubleTapSeeksPinchZoomsAndTapTogglesControls() throws Exception {
        playPausedClip();
        // The position where the seeks start; both seek asserts allow 100 ms either way.
        long at = player.getCurrentPosition();
        int width = controlView.getWidth();
        int height = controlView.getHeight();
        // a double tap on the right third seeks 10 s on, on the left third 10 s back
        tap(width * 5 / 6f, height / 2f);
        tap(width * 5 / 6f, height / 2f);
        // Each tap() idles 100 ms, so the two taps fall close enough together to count as one
        // double tap.
        assertEquals("+10 Seconds", ((TextView) activity.findViewById(R.id.overlay_title)).getText().toString());
        assertEquals(at + 10_000, player.getCurrentPosition(), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the seek group ends
        tap(width / 6f, height / 2f);
        tap(width / 6f, height / 2f);
        // The backward seek's text is read from the subtitle view, not the title.
        assertEquals("-10 Seconds", ((TextView) activity.findViewById(R.id.overlay_subtitle)).getText().toString());
        assertEquals(at, player.getCurrentPosition(), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        AspectRatioFrameLayout video = (AspectRatioFrameLayout) activity.findViewById(R.id.player_fragment);
        // Two fingers spread from 180 to 300 px apart at the centre, then close from 300 back to
        // 180.
        pinch(width / 2f, height / 2f, 180, 300);
        assertEquals(4, video.getResizeMode()); // zoomed to fill
        pinch(width / 2f, height / 2f, 300, 180);
        assertEquals(0, video.getResizeMode()); // back to fit

        // None of the gestures so far has left the controls showing.
        assertFalse(controlView.isControllerVisible());
        tap(width / 2f, height / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no second tap follows
        assertTrue(controlView.isControllerVisible());
    }

    /** P9, P14: the video area takes the video's shape, and the media's overlays show over it. */
    @Test
    @Config(shadows = ShadowDisplaySurfaceView.class)
    public void theVideoAreaTakesTheVideosShapeAndShowsItsOverlays() throws Exception {
        playPausedClip();
        ViewGroup video = activity.findViewById(R.id.player_fragment);
        // 16:9 is tested by cross-multiplying whole numbers, e.g. 320 × 9 == 180 × 16, so no
        // division is rounded; the wait lasts up to 5 s.
        assertTrue(Host.runUntil(() -> video.getHeight() > 0 && video.getWidth() * 9 == video.getHeight() * 16, 5_000));

        // Child 1 of the video area holds the overlays, one TextView for each rtext entry in the
        // media's annotations, in order.
        ViewGroup overlays = (ViewGroup) video.getChildAt(1);
        assertEquals(2, overlays.getChildCount());
        TextView first = (TextView) overlays.getChildAt(0);
        TextView second = (TextView) overlays.getChildAt(1);
        // The first overlay keeps its text, alpha 0.6, size 12 and position 10, 20 as given, and
        // its colour 0xFFFF00 gains a full alpha byte to give 0xFFFFFF00.
        assertEquals(List.of("viewer@example.test", 0xFFFFFF00, 0.6f, 12f, 10f, 20f),
                List.of(first.getText().toString(), first.getCurrentTextColor(), first.getAlpha(), first.getTextSize(), first.getX(), first.getY()));
        // The second has no alpha, so 1 is expected, and its x of "random" is expected to come out
        // as 0 here.
        assertEquals(List.of("id 42", 0xFF00FFFF, 1f, 16f, 0f, 40f),
                List.of(second.getText().toString(), second.getCurrentTextColor(), second.getAlpha(), second.getTextSize(), second.getX(), second.getY()));
    }

    @Test
    public void settingsSheetsListTheMediasSpeedsChaptersAndTracks() {
        FakePlayer media = loadMedia();
        // Row 2, 1x, carries the check icon as the current speed; row 4 (1.5x) is then picked.
        assertEquals(List.of("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"), openSetting("Playback speed"));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.icon).getVisibility()); // the current speed
        assertEquals(View.INVISIBLE, row(4).findViewById(R.id.icon).getVisibility());
        pick(4);
        assertEquals(List.of("Opening • 0:00 ", "Scene two • 0:30 "), openSetting("Chapters"));
        // Row 1 is the chapter at 0:30, giving seekTo 30000.
        pick(1);
        assertEquals(List.of("Auto", "360p, 500 kbps", "720p, 1500 kbps"), openSetting("Quality"));
        // Right after loading, the selection is adaptive, so Auto carries the icon.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon).getVisibility()); // adaptive: Auto
        pick(1);
        openSetting("Quality");
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.icon).getVisibility()); // the quality chosen
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.icon).getVisibility());
        // Picking the same quality row again sends selectTracks 1 a second time; the call is not
        // skipped as a repeat.
        pick(1);
        assertEquals(List.of("Off", "English"), openSetting("Captions"));
        pick(1);
        // Calls in order: speed from row 4, the seek from the second chapter, the two picks of
        // quality row 1, and English from the captions sheet as index 3.
        assertEquals(List.of("setPlaybackSpeed 1.5", "seekTo 30000", "selectTracks 1", "selectTracks 1", "selectTracks 3"), media.calls);
    }

    @Test
    public void audioFocusFollowsPlayingAndTheMediaSessionIsTheActivitys() {
        FakePlayer media = loadMedia();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // report(true, 3) is the first report that playing has started, and it must take the audio
        // focus.
        media.report(true, 3);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest()); // playing takes the focus

        // the media session that takes the media buttons is the activity's
        assertNotNull(MediaControllerCompat.getMediaController(activity));

        // report(false, 4) must give the focus up again.
        media.report(false, 4);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest()); // the end drops it
    }

    @Test
    public void aNewLoadReleasesTheMediaSessionOfTheOneBefore() {
        FakePlayer media = loadMedia();
        MediaControllerCompat first = MediaControllerCompat.getMediaController(activity);
        assertNotNull(first.getPlaybackState());
        // A second load of the same source; the first session must be released even though the
        // media is the same.
        media.loaded(MediaSource.createUnchecked("otp", "cGxheWJhY2tJbmZv"));
        shadowOf(Looper.getMainLooper()).idle();
        // The old controller's playback state goes null once its session is released, while the
        // activity's current controller has one.
        assertNull(first.getPlaybackState()); // released
        assertNotNull(MediaControllerCompat.getMediaController(activity).getPlaybackState());
    }

    /**
     * Plays a 24 s on-demand clip (the 160x90 test card six times, with two watermark overlays)
     * from a data folder of its own and pauses it after its first second.
     */
    private void playPausedClip() throws Exception {
        // The folder path gives the clip its place under media/clip, where the playback info's URL
        // points.
        File clip = data.newFolder("media", "clip");
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        // Twelve 2 s segments make 24 s; they alternate seg0 and seg1, and a discontinuity tag
        // comes before each even segment after the first, so each pair starts afresh.
        for (int i = 0; i < 12; i++) {
            playlist.append(i > 0 && i % 2 == 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:2.0,\nseg").append(i % 2).append(".ts\n");
        }
        Files.write(new File(clip, "index.m3u8").toPath(), playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
        for (String segment : List.of("seg0.ts", "seg1.ts")) {
            // The two segments are copied from example/data, a path taken from the working
            // directory.
            Files.copy(Paths.get("example/data/media/hls1", segment), clip.toPath().resolve(segment));
        }
        Files.write(data.newFolder("meta").toPath().resolve("clip.json"), "{\"tech\":[\"hlse\"],\"posters\":[],\"captions\":[]}".getBytes());
        // Two rtext overlays; the second has no alpha and asks for a "random" x.
        JSONArray overlays = new JSONArray()
                .put(new JSONObject().put("type", "rtext").put("text", "viewer@example.test").put("color", "0xFFFF00")
                        .put("alpha", 0.6).put("size", 12).put("x", "10").put("y", "20"))
                .put(new JSONObject().put("type", "rtext").put("text", "id 42").put("color", "0x00FFFF").put("size", 16)
                        .put("x", "random").put("y", "40"));
        // Under a/clip the playback info is stored Base64-encoded: URL, id, title, duration and
        // the overlays as one JSON string.
        Files.write(data.newFolder("a").toPath().resolve("clip"), Base64.getEncoder().encode(new JSONObject()
                .put("url", "https://dev.player.example/media/clip/index.m3u8").put("id", "clip").put("title", "Clip")
                .put("duration", "24").put("annotations", overlays.toString()).toString().getBytes()));
        // Decoders are installed before the server starts and the source is set.
        Decoders.install();
        StandInServer.start(data.getRoot());
        player.setSource(MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiY2xpcCJ9"));
        // Waits up to 30 s for playback to pass its first second, then pauses.
        assertTrue(Host.runUntil(() -> player.getCurrentPosition() > 1000, 30_000));
        player.setPlaying(false);
        // Waits until the paused player reports state 3 and not audio only, so tests start from a
        // paused video.
        assertTrue(Host.runUntil(() -> player.getPlaybackState() == 3 && !player.isAudioOnly(), 10_000));
    }

    /** The host hands the fragment a player with a loaded media, as the player fragment does. */
    private FakePlayer loadMedia() {
        FakePlayer media = new FakePlayer();
        // The fragment's real player fragment is passed as the PlayerHost, so only the Player is
        // replaced.
        PlayerHost playerFragment = (PlayerHost) fragment.getChildFragmentManager().findFragmentById(R.id.player_fragment);
        // The listener is called directly, so the fragment takes the FakePlayer as if it had just
        // been initialised.
        fragment.playerInitListener.onInitializationSuccess(playerFragment, media, false);
        media.loaded(MediaSource.createUnchecked("otp", "cGxheWJhY2tJbmZv"));
        shadowOf(Looper.getMainLooper()).idle();
        return media;
    }

    /** Opens the settings sheet, picks the setting and gives the rows of the sheet it opens. */
    private List<String> openSetting(String title) {
        // Shows the controls and opens the settings sheet afresh on every call, so it can follow a
        // pick.
        controlView.performClick();
        activity.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown title gives index -1; getChildAt then returns null and pick throws.
        pick(rows().indexOf(title));
        return rows();
    }

    private RecyclerView sheetList() {
        // The sheet is found by its class name tag in the fragment's child manager, so only one
        // shown sheet is read.
        Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag(ActionSheetFragment.class.getName());
        return sheet.requireView().findViewById(R.id.options_list);
    }

    private View row(int position) {
        return sheetList().getChildAt(position);
    }

    /**
     * Counts attached child views, not adapter items, so only the rows laid out are listed.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < sheetList().getChildCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.text_title)).getText().toString());
        }
        return rows;
    }

    private void pick(int position) {
        row(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DOWN and UP 50 ms apart at one point; the 100 ms idle that follows is short enough for a
     * second tap() right away to form a double tap.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        controlView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        controlView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Two fingers about (x, y) moving from spanFrom to spanTo apart. */
    private void pinch(float x, float y, float spanFrom, float spanTo) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        controlView.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 1, properties, x, y, 0));
        // Shifting 1 into the pointer index bits marks pointer 1 as the one going down; pointer 0
        // stays.
        controlView.dispatchTouchEvent(event(down, down + 10,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, x, y, spanFrom));
        for (int step = 1; step <= 5; step++) {
            controlView.dispatchTouchEvent(event(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, properties,
                    x, y, spanFrom + (spanTo - spanFrom) * step / 5));
        }
        controlView.dispatchTouchEvent(event(down, down + 130,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, x, y, spanTo));
        controlView.dispatchTouchEvent(event(down, down + 140, MotionEvent.ACTION_UP, 1, properties, x, y, 0));
        // The 400 ms idle lets any pending tap handling run out before the next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static MotionEvent event(long down, long time, int action, int count,
                                     MotionEvent.PointerProperties[] properties, float x, float y, float span) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // With a count of 1 only the first pointer is used, so its span must be 0 to put that lone
        // finger at x.
        coords[0].x = x - span / 2;
        coords[0].y = y;
        coords[1].x = x + span / 2;
        coords[1].y = y;
        for (MotionEvent.PointerCoords c : coords) {
            c.pressure = 1;
            c.size = 1;
            c.touchMajor = 10;
            c.touchMinor = 10;
        }
        // No meta or button state, precision 1 on both axes, and device, edge flags, source and
        // flags all 0.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The cast bar, updated again and again with no media on the receiver, observes one status only. */
    @Test
    @Config(shadows = {CastStandIn.ShadowGoogleApiAvailabilityLight.class, CastStandIn.ShadowCastContext.class,
            CastStandIn.ShadowSessionManager.class, CastStandIn.ShadowSession.class, CastStandIn.ShadowCastSession.class,
            CastStandIn.ShadowRemoteMediaClient.class})
    public void theCastBarObservesTheLatestStatusOnly() {
        CastConnectView bar = activity.findViewById(R.id.cast_view);
        MutableLiveData<String> before = new MutableLiveData<>("Connecting");
        MutableLiveData<String> now = new MutableLiveData<>("Casting");
        // The same arguments but a different LiveData each time; the asserts below require the
        // first one to be left with no observer.
        bar.update(true, "cGxheWJhY2tJbmZv", before);
        bar.update(true, "cGxheWJhY2tJbmZv", now);
        assertFalse(before.hasObservers());
        assertTrue(now.hasObservers());
    }

    /** C1, C2: the UI moves the playing media to a cast session at its position, and back; the expanded controls open. */
    @Test
    @Config(shadows = {ShadowDisplaySurfaceView.class, CastStandIn.ShadowGoogleApiAvailabilityLight.class,
            CastStandIn.ShadowCastContext.class, CastStandIn.ShadowSessionManager.class, CastStandIn.ShadowSession.class,
            CastStandIn.ShadowCastSession.class, CastStandIn.ShadowRemoteMediaClient.class})
    public void theMediaMovesToTheCastSessionAtItsPositionAndBack() throws Exception {
        Decoders.install();
        // Serves the example data directly instead of a temporary folder.
        StandInServer.start(new File("example/data"));
        player.setSource(MediaSource.createUnchecked("example-otp", "eyJ2aWRlb0lkIjoiaGxzMiJ9"));
        // Waits up to 30 s for local playback to pass 1.5 s, the least position the cast load must
        // carry.
        assertTrue(Host.runUntil(() -> player.getCurrentPosition() > 1500, 30_000));
        // the Cast button opens the device chooser; the stand-in's session stands for the viewer's pick
        View castButton = activity.findViewById(R.id.cast_button);
        assertEquals(View.VISIBLE, castButton.getVisibility());
        castButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
        ShadowDialog.getLatestDialog().dismiss();

        CastStandIn.startSession("Living Room TV");
        // Waits up to 20 s for the receiver to exist and to have a load request.
        assertTrue(Host.runUntil(() -> CastStandIn.receiver() != null && !CastStandIn.receiver().loads.isEmpty(), 20_000));
        CastStandIn.ShadowRemoteMediaClient receiver = CastStandIn.receiver();
        MediaLoadRequestData load = receiver.loads.get(0);
        assertEquals("https://dev.player.example/media/hls2/index.m3u8", load.getMediaInfo().getContentId());
        // The cast load starts at least where local playback had reached.
        assertTrue(load.getCurrentTime() >= 1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cast_view).getVisibility());
        // While casting, the cast bar is shown and the local control view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.control_view).getVisibility());
        // the expanded controls that the cast options name open on the media being cast
        AppCompatActivity expanded = Robolectric.buildActivity(Class.forName(CastContext.getSharedInstance().getCastOptions()
                .getCastMediaOptions().getExpandedControllerActivityClassName()).asSubclass(AppCompatActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The expanded controls show the title and the connected device's name.
        assertEquals("Test card twice (HLS)", expanded.getSupportActionBar().getTitle());
        assertEquals("Casting to Living Room TV",
                ((TextView) expanded.findViewById(com.google.android.gms.cast.framework.R.id.status_text)).getText().toString());

        // the receiver's remote seeks back; the session ends and the local player goes on from where the
        // receiver last reported (it resumes there while more than 5 s of the 8 s clip remain)
        CastContext.getSharedInstance().getSessionManager().getCurrentCastSession().getRemoteMediaClient()
                .seek(new MediaSeekOptions.Builder().setPosition(1000).build());
        // The 1.1 s idle gives the seek's status time to arrive before the session ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        CastStandIn.endSession();
        assertTrue(Host.runUntil(() -> player.getPlaybackState() == 3 && player.getCurrentPosition() > 0, 30_000));
        // The position handed back to the local player; the range starts at the 1000 ms seek.
        int carried = ((PlayerDelegate) player).getPlaybackInfo().options.position;
        assertTrue("from " + carried, carried >= 1000 && carried < 2600);
        assertTrue(player.getCurrentPosition() >= carried);
        // The receiver got exactly one load and one seek, in that order.
        assertEquals(List.of("load", "seek 1000"), receiver.requests);
        // With the session over, the local controls are back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view).getVisibility());
    }
}
