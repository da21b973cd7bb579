/*
 * Builds the native PDF platform views that Flutter asks for. Flutter decodes each view's creation
 * arguments with StandardMessageCodec. create casts them to a string-keyed map and passes them to
 * a new PdfPlatformView, along with the shared messenger and the view id.
 */
package pdfview;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PdfViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public PdfViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        final Map<String, Object> creationParams = (Map<String, Object>) args;
        return new PdfPlatformView(context, this.messenger, id, creationParams);
    }
}
