package pdfview;

import android.content.Context;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.Map;

/**
 * Shows the PDF file named in the creation params ("filePath") in a PDFView. Link taps go through
 * PdfLinkHandler ("preventLinkNavigation" keeps them from opening an app); Dart hears
 * "onRender" with the page count once the document is open, or "onError".
 */
public class PdfPlatformView implements PlatformView {

    private final PDFView pdfView;
    private final MethodChannel methodChannel;

    public PdfPlatformView(Context context, BinaryMessenger messenger, int id, Map<String, Object> params) {
        pdfView = new PDFView(context, null);
        // The view id in the channel name gives each PDF view its own channel; the Dart side must
        // build the same name.
        methodChannel = new MethodChannel(messenger, "com.ralronia.flutter.pdfview_" + id);
        // A missing or non-Boolean value counts as false.
        boolean preventLinkNavigation = Boolean.TRUE.equals(params.get("preventLinkNavigation"));
        PdfLinkHandler linkHandler = new PdfLinkHandler(context, pdfView, methodChannel, preventLinkNavigation);
        // filePath must be present: the File constructor throws on null.
        pdfView.fromFile(new File((String) params.get("filePath")))
                .linkHandler(linkHandler)
                .onLoad(pages -> methodChannel.invokeMethod("onRender", pages))
                .onError(error -> methodChannel.invokeMethod("onError", String.valueOf(error.getMessage())))
                .load();
    }

    @Override
    public View getView() {
        return pdfView;
    }

    @Override
    public void dispose() {
        // Releases the rendered document once Flutter drops the view.
        pdfView.recycle();
    }
}
