/*
 * Handles taps on links inside a PDFView page. A tapped URI is reported to Flutter over the method
 * channel as "onLinkHandler". Unless handleInternally is set, the URI is also launched with an
 * ACTION_VIEW intent. A link with only a target page index scrolls the view to that page instead.
 * handleInternally can be changed at runtime through setHandleInternally.
 */
package pdfview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

import io.flutter.plugin.common.MethodChannel;

public class PdfLinkHandler implements LinkHandler {

    Context context;
    PDFView pdfView;
    MethodChannel methodChannel;
    boolean handleInternally;

    public PdfLinkHandler(Context context, PDFView pdfView, MethodChannel methodChannel, boolean handleInternally) {
        this.context = context;
        this.pdfView = pdfView;
        this.methodChannel = methodChannel;
        this.handleInternally = handleInternally;
    }

    private void gotoPage(int page)
    {
        pdfView.jumpTo(page);
    }

    private void openLink(String link)
    {
        // When handleInternally is true, only Flutter hears about the link and no activity is
        // started.
        if(!handleInternally) {
            Uri uri = Uri.parse(link);
            Intent siteIntent = new Intent(Intent.ACTION_VIEW);
            siteIntent.setData(uri);
            // NEW_TASK lets the intent start from a Context that is not an Activity.
            siteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            siteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Launching only when some app resolves the URI avoids ActivityNotFoundException for
            // schemes that nothing on the device can open.
            if (siteIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(siteIntent, null);
            }
        }
        sendLinkToFlutter(link);
    }

    private void sendLinkToFlutter(String link)
    {
        methodChannel.invokeMethod("onLinkHandler", link);
    }

    // Links with a URI are opened and reported to Flutter; other links jump to their target page
    @Override
    public void handleLinkEvent(LinkTapEvent linkTapEvent) {
        String uri = linkTapEvent.getLink().getUri();
        Integer page = linkTapEvent.getLink().getDestPageIdx();
        // An empty URI counts as no URI, so the page index is used; if both are missing, the tap
        // is ignored.
        if (uri != null && !uri.isEmpty()) {
            openLink(uri);
        } else if (page != null) {
            gotoPage(page);
        }
    }


    public void setHandleInternally(boolean handleInternally)
    {
        this.handleInternally = handleInternally;
    }
}
