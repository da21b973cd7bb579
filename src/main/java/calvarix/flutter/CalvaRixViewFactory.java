/*
 * Creates one player platform view per Flutter request, sharing one messenger and activity.
 */
package calvarix.flutter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class CalvaRixViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final Activity activity;

    CalvaRixViewFactory(BinaryMessenger messenger, View containerView, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int id, Object arguments) {
        // Creation arguments are decoded by the standard codec; a null map makes the view use its
        // defaults.
        Map<String, Object> properties = (Map<String, Object>) arguments;
        return new CalvaRixPlatformView(context, id, messenger, properties, activity);
    }
}
