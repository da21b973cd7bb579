/*
 * Checks PdfLinkHandler's link taps using a FlutterEngine whose Dart side is replaced by a handler
 * that records each method call's arguments. Every tap carries only a URI, never a page. The test
 * checks that no activity starts, both when no app resolves the URI and when one does but
 * setHandleInternally(true) is set. It also checks that each non-empty URI still reaches Dart
 * while an empty one does not.
 */
package pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.shockwave.pdfium.PdfDocument;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class PdfLinkHandlerTest {

    private static LinkTapEvent tap(Integer page, String uri) {
        // Only the link's page and uri matter here; the coordinates and rectangles are zeroed.
        return new LinkTapEvent(0, 0, 0, 0, new RectF(), new PdfDocument.Link(new RectF(), page, uri));
    }

    @Test
    public void uriLinksReachDartWhetherOrNotAnAppOpensThem() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        List<Object> dart = new ArrayList<>();
        engine.getDartExecutor().setDartHandler("links", (message, reply) -> dart.add(((MethodCall) message).arguments));
        PdfLinkHandler handler = new PdfLinkHandler(app, null, new MethodChannel(engine.getDartExecutor(), "links"), false);

        // no app can open it: nothing starts
        handler.handleLinkEvent(tap(null, "https://nowhere.example/"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // an app could open it, but the handler keeps links inside
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.player.example/a"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        // Registers a browser for this exact view intent, so an app able to open the link exists.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        handler.setHandleInternally(true);
        handler.handleLinkEvent(tap(null, "https://dev.player.example/a"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // a link with neither target is ignored
        handler.handleLinkEvent(tap(null, ""));
        // The empty link sent nothing, so Dart saw exactly the two URIs, in tap order.
        assertEquals(List.of("https://nowhere.example/", "https://dev.player.example/a"), dart);
    }
}
