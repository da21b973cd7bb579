/*
 * Plays the Dart half of a Flutter app against the plug-in, in two stages that share one engine.
 * First it creates a player platform view, waits until the view reports it was created, subscribes
 * to its event channel, then sends method calls one at a time and waits for each reply. Then it
 * disposes of that view, writes a one-page PDF with a single link annotation, shows it in a PDF
 * platform view, waits for it to render and taps the link. Every incoming message is stored in
 * heard and printed, and the waits poll heard for marker words.
 */
package example;


import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.robolectric.Robolectric;

import app.video.MediaSource;
import calvarix.flutter.CalvaRixPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

/**
 * The Dart side of a Flutter app that uses the plug-in: it registers the plug-in with the engine
 * stand-in, shows a player view and drives it over its method channel, printing the replies and
 * the events that come back; then it shows a PDF view on a PDF it makes and taps its link.
 */
final class FlutterApp {

    private static final String PLAYER = "com.ralronia.flutter.calvarix_1";
    private static final String EVENTS = "com.ralronia.flutter.calvarix.events_1";
    private static final String PDF = "com.ralronia.flutter.pdfview_2";

    private final MediaSource source;
    /**
     * Incoming messages are appended by the channel handlers while the runUntil predicates stream
     * over the list; a copy-on-write list lets those streams iterate while lines are being added.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set in run before any call or showPdf uses it, and destroyed at the end of run.
     */
    private FlutterEngine engine;

    FlutterApp(MediaSource source) {
        this.source = source;
    }

    private static void print(String line) {
        System.out.println("[dart] " + line);
    }

    private void hear(String line) {
        heard.add(line);
        print(line);
    }

    /** Calls a method on the player view and waits for its reply. */
    private void call(String method, Object arguments) throws InterruptedException {
        // The reply slot starts as the sentinel "none". A reply of null still ends the wait,
        // because null is not equal to "none", and is printed as null. Only a missing reply prints
        // "no reply", after 30 s.
        Object[] reply = {"none"};
        engine.getDartExecutor().sendFromDart(PLAYER, new MethodCall(method, arguments), answer -> reply[0] = answer);
        Host.runUntil(() -> !"none".equals(reply[0]), 30_000);
        print(method + "(" + arguments + ") -> " + ("none".equals(reply[0]) ? "no reply" : reply[0]));
    }

    void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        engine = new FlutterEngine(activity);
        engine.addPlugin(new CalvaRixPlugin());
        engine.attachToActivity(activity);
        // The handler names end in _1 and _2, matching the view ids 1 and 2 passed to createView
        // below.
        engine.getDartExecutor().setDartHandler(PLAYER, (message, reply) ->
                hear("player view says " + ((MethodCall) message).method + " " + ((MethodCall) message).arguments));
        engine.getDartExecutor().setDartHandler(EVENTS, (message, reply) ->
                hear("player event " + (message == null ? "end" : ((List<?>) message).get(0))));

        Map<String, Object> creation = new HashMap<>();
        creation.put("showControls", false);
        // Written as 16 / 9.0 so the division is done in floating point, giving about 1.778; 16 /
        // 9 would be integer division and give 1.
        creation.put("aspectRatio", 16 / 9.0);
        PlatformView player = engine.createView(activity, "com.ralronia.flutter.calvarix", 1, creation);
        activity.setContentView(player.getView());
        // The event subscription is sent only after the view reports onPlatformPlayerCreated, so
        // the player view exists to receive it.
        Host.runUntil(() -> heard.stream().anyMatch(h -> h.contains("onPlatformPlayerCreated")), 10_000);
        engine.getDartExecutor().sendFromDart(EVENTS, new MethodCall("listen", null), null);

        Map<String, Object> embedInfo = new HashMap<>();
        // The media source's token travels as otp and its video id as playbackInfo.
        embedInfo.put("otp", source.token);
        embedInfo.put("playbackInfo", source.videoId);
        Map<String, Object> load = new HashMap<>();
        load.put("restore", false);
        load.put("embedInfo", embedInfo);
        call("load", load);
        // Sent with no reply callback and not awaited, unlike the calls made through call.
        engine.getDartExecutor().sendFromDart(PLAYER, new MethodCall("setPlayWhenReady", false), null);
        print("setPlayWhenReady(false) sent");
        call("seek", 1000);
        call("setPlaybackSpeed", 1.5);
        call("getPlaybackAndBufferedPositions", null);
        call("getDuration", null);
        call("setVideoTrack", 0);
        call("getPlayWhenReady", null);
        // The predicate never holds, so this simply runs the main looper for about 1 s of real
        // time to let late events arrive; the false result is ignored.
        Host.runUntil(() -> false, 1_000);
        // The player view is disposed before the PDF view is created; the engine stays alive for
        // the PDF stage and is destroyed afterwards.
        player.dispose();

        showPdf(activity);
        engine.destroy();
    }

    private void showPdf(ExampleActivity activity) throws Exception {
        File pdf = File.createTempFile("example", ".pdf");
        pdf.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDAnnotationLink link = new PDAnnotationLink();
            // The link rectangle spans x 50 to 250 and y 700 to 750 in PDF coordinates, where y
            // counts up from the bottom of the page; its centre is (150, 725).
            link.setRectangle(new PDRectangle(50, 700, 200, 50));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://dev.player.example/terms");
            link.setAction(uri);
            page.getAnnotations().add(link);
            document.save(pdf);
        }
        engine.getDartExecutor().setDartHandler(PDF, (message, reply) ->
                hear("PDF view says " + ((MethodCall) message).method + " " + ((MethodCall) message).arguments));
        Map<String, Object> creation = new HashMap<>();
        creation.put("filePath", pdf.getPath());
        creation.put("preventLinkNavigation", true);
        // The view is given an exact 595 x 842 size, the A4 size in points, and laid out, so it
        // has a size to render at before onRender is awaited.
        View view = engine.createView(activity, "com.ralronia.flutter.pdfview", 2, creation).getView();
        activity.setContentView(view, new ViewGroup.LayoutParams(595, 842));
        view.measure(View.MeasureSpec.makeMeasureSpec(595, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(842, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 595, 842);
        Host.runUntil(() -> heard.stream().anyMatch(h -> h.contains("onRender")), 10_000);

        print("tapping the PDF's link");
        long now = SystemClock.uptimeMillis();
        // The tap lands on the link's centre. View y counts down from the top, so PDF y 725
        // becomes 842 - 725 = 117. A down event followed by an up event 50 ms later at the same
        // point forms the tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 842 - 725, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 150, 842 - 725, 0));
        Host.runUntil(() -> heard.stream().anyMatch(h -> h.contains("onLinkHandler")), 10_000);
    }
}
