/*
 * Builds a two-page A4 PDF with PDFBox and opens it through PdfViewFactory as platform view 7. The
 * first page holds a web link near its top and a link to page two near its bottom. The Dart side
 * of the view's channel is replaced by a handler that logs each call as method and arguments. The
 * view is laid out at 595 by 1684, two 595 by 842 point A4 pages stacked, and taps are placed in
 * PDF points measured from the top. idleUntil drives the main looper in small steps between
 * checks, because rendering and callbacks arrive through it.
 */
package pdfview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

@RunWith(RobolectricTestRunner.class)
public class PdfPlatformViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPdfOpensAndItsLinksOpenTheUriOrJumpToThePage() throws Exception {
        File pdf = folder.newFile("doc.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.A4);
            PDPage second = new PDPage(PDRectangle.A4);
            document.addPage(first);
            document.addPage(second);
            PDAnnotationLink web = new PDAnnotationLink();
            // PDF rectangles count from the bottom-left: this one spans x 50 to 250 and y 700 to
            // 750, near the top of the page.
            web.setRectangle(new PDRectangle(50, 700, 200, 50));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://dev.player.example/terms");
            web.setAction(uri);
            PDAnnotationLink toPage = new PDAnnotationLink();
            // Spans y 100 to 150, near the bottom of the first page.
            toPage.setRectangle(new PDRectangle(50, 100, 200, 50));
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(second);
            toPage.setDestination(destination);
            first.getAnnotations().add(web);
            first.getAnnotations().add(toPage);
            // The document is saved and closed before the view reads the file.
            document.save(pdf);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        List<String> dart = new ArrayList<>();
        engine.getDartExecutor().setDartHandler("com.ralronia.flutter.pdfview_7", (message, reply) -> {
            MethodCall call = (MethodCall) message;
            dart.add(call.method + " " + call.arguments);
        });
        Map<String, Object> params = new HashMap<>();
        params.put("filePath", pdf.getPath());
        // The id 7 matches the _7 suffix of the channel the handler above listens on.
        PlatformView view = new PdfViewFactory(engine.getDartExecutor()).create(activity, 7, params);
        PDFView pdfView = (PDFView) view.getView();
        activity.setContentView(pdfView, new ViewGroup.LayoutParams(595, 1684));
        pdfView.measure(View.MeasureSpec.makeMeasureSpec(595, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1684, View.MeasureSpec.EXACTLY));
        pdfView.layout(0, 0, 595, 1684);
        // The first Dart call is onRender with the page count, 2.
        idleUntil(() -> !dart.isEmpty());
        assertEquals(List.of("onRender 2"), dart);

        // a browser is installed: the web link opens in it, and Dart hears of it
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.player.example/terms"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser());
        // PDF y runs up from the bottom, so 842 - 725 = 117 from the top at x 150 hits the middle
        // of the web link's band, 700 to 750.
        tap(pdfView, 150, 842 - 725);
        idleUntil(() -> dart.size() == 2);
        assertEquals("onLinkHandler https://dev.player.example/terms", dart.get(1));
        // The started activity carries the tapped URI, so the link was opened as well as reported.
        assertEquals(browse.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        // the page link jumps to its page
        tap(pdfView, 150, 842 - 125);
        // The second tap, 842 - 125 = 717 down, falls in the page link's band, y 100 to 150; page
        // 1 is the zero-based second page.
        idleUntil(() -> pdfView.getCurrentPage() == 1);
        // The page link adds no Dart call.
        assertEquals(2, dart.size());
    }

    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.example";
        info.activityInfo.name = "browser.example.Browser";
        return info;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass advances the looper's clock 100 ms and sleeps 10 ms of real time, so work
            // on other threads can post back; the deadline is real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
