/*
 * Runs the plug-in in a Flutter engine attached to a Robolectric activity, with a StandInServer
 * started on example/data, and plays the Dart side of the channels. showPlayerView must run first:
 * it creates player view 2, waits for its creation notice and sends listen on the event channel.
 * call then sends a method on the view's method channel and waits for the reply envelope.
 * Meanwhile the handlers record every call and event the plug-in sends towards Dart.
 */
package calvarix.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.player.ui.PlayerHostActivity;
import example.Decoders;
import example.Host;
import example.ShadowDisplaySurfaceView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import standin.StandInServer;
import testutil.Singletons;

/** The plug-in as the engine loads it: a player view that Dart drives over its channels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
public class CalvaRixPluginTest {

    /**
     * Written by the channel handlers and read by the test while it waits, so a copy-on-write list
     * keeps those reads clear of concurrent changes.
     */
    private final List<String> dart = new CopyOnWriteArrayList<>();
    private FlutterEngine engine;

    @After
    public void detach() {
        // Destroys the engine and resets shared singletons so the next test starts from fresh
        // player state.
        engine.destroy();
        Singletons.reset();
    }

    /** Sends a method call as Dart does and returns the reply envelope (null: not implemented). */
    private Object call(String method, Object arguments) throws InterruptedException {
        // "none" marks that no reply has arrived yet, since null is itself a valid reply meaning
        // the method is not implemented.
        Object[] reply = {"none"};
        engine.getDartExecutor().sendFromDart("com.ralronia.flutter.calvarix_2", new MethodCall(method, arguments),
                answer -> reply[0] = answer);
        // Waits up to 30 seconds; if no reply comes in that time, the marker "none" is returned.
        Host.runUntil(() -> !"none".equals(reply[0]), 30_000);
        return reply[0];
    }

    @Test
    public void thePlayerViewActsOnDartsCallsAndRepliesAndItsEventsReachDart() throws Exception {
        PlatformView view = showPlayerView();

        Map<String, Object> embedInfo = new HashMap<>();
        embedInfo.put("otp", "example-otp");
        embedInfo.put("playbackInfo", "eyJ2aWRlb0lkIjoiaGxzMSJ9");
        Map<String, Object> load = new HashMap<>();
        load.put("restore", false);
        load.put("embedInfo", embedInfo);
        // A successful reply is a one-element list holding the result, here the loaded media's
        // info map.
        Object loaded = ((List<?>) call("load", load)).get(0);
        assertEquals("Test card (HLS)", ((Map<?, ?>) loaded).get("title"));

        // Methods with no result reply with a list holding just null.
        assertEquals(Arrays.asList((Object) null), call("setPlaybackSpeed", 1.5));
        assertEquals(Arrays.asList((Object) null), call("seek", 1000));
        assertEquals(4000L, ((List<?>) call("getDuration", null)).get(0));
        Map<?, ?> positions = (Map<?, ?>) ((List<?>) call("getPlaybackAndBufferedPositions", null)).get(0);
        // Only a lower bound is checked, since playback may already have moved past the seek
        // target.
        assertTrue((Long) positions.get("position") >= 1000);
        // An unknown method gets a null envelope.
        assertNull(call("noSuchMethod", null));

        // The speed change reaches Dart asynchronously as an event, so the test waits for it.
        // Event records start with "event ", hence contains, while onLoaded arrives as a method
        // call whose record starts with its name.
        assertTrue(Host.runUntil(() -> dart.stream().anyMatch(e -> e.contains("onPlaybackSpeedChanged")), 10_000));
        assertTrue(dart.stream().anyMatch(e -> e.startsWith("onLoaded")));
        assertTrue(dart.stream().anyMatch(e -> e.contains("onTracksChanged")));
        view.dispose();
    }

    /** A load whose media has no meta is answered with the load error. */
    @Test
    public void aLoadThatFailsIsAnsweredWithTheError() throws Exception {
        PlatformView view = showPlayerView();
        Map<String, Object> load = new HashMap<>();
        load.put("restore", false);
        load.put("embedInfo", Map.of("otp", "example-otp", "playbackInfo", "eyJ2aWRlb0lkIjoibm9uZSJ9"));
        Object reply = call("load", load);
        // A failed load replies with a three-element envelope instead of a one-element list. The
        // assertion message shows the reply if it is anything else.
        assertTrue(String.valueOf(reply), reply instanceof List && ((List<?>) reply).size() == 3);
        view.dispose();
    }

    private PlatformView showPlayerView() throws Exception {
        Decoders.install();
        StandInServer.start(new File("example/data"));
        // setup() runs create, start and resume, leaving a resumed activity for the engine to
        // attach to.
        PlayerHostActivity activity = Robolectric.buildActivity(PlayerHostActivity.class).setup().get();
        engine = new FlutterEngine(activity);
        engine.addPlugin(new CalvaRixPlugin());
        engine.attachToActivity(activity);
        // Both handlers are installed before the view is created, so the creation notice is
        // caught. A method-channel record is the method name plus its arguments; an event record
        // is "event" plus the message's first element.
        engine.getDartExecutor().setDartHandler("com.ralronia.flutter.calvarix_2",
                (message, reply) -> dart.add(((MethodCall) message).method + " " + ((MethodCall) message).arguments));
        engine.getDartExecutor().setDartHandler("com.ralronia.flutter.calvarix.events_2",
                (message, reply) -> dart.add("event " + ((List<?>) message).get(0)));

        Map<String, Object> creation = new HashMap<>();
        creation.put("showControls", false);
        creation.put("aspectRatio", 1.5);
        // View id 2 is why the channel names end in _2 and why the creation notice reads
        // "onPlatformPlayerCreated 2".
        PlatformView view = engine.createView(activity, "com.ralronia.flutter.calvarix", 2, creation);
        activity.setContentView(view.getView());
        assertTrue(Host.runUntil(() -> dart.contains("onPlatformPlayerCreated 2"), 10_000));
        // Sends listen on the event channel, as Dart would, only after creation has been
        // confirmed.
        engine.getDartExecutor().sendFromDart("com.ralronia.flutter.calvarix.events_2", new MethodCall("listen", null), null);
        return view;
    }
}
