/*
 * Registers two platform-view factories with the Flutter engine. The PDF view is registered as
 * soon as the engine attaches. The player view is registered only when an activity attaches, since
 * its factory is built with that activity. The engine binding is kept in between so that the
 * activity callback can reach the registry and messenger.
 */
package calvarix.flutter;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import pdfview.PdfViewFactory;

/**
 * The plug-in the Flutter engine loads: registers the player view ("com.ralronia.flutter.calvarix",
 * which needs the host activity) and the PDF view ("com.ralronia.flutter.pdfview").
 */
public class CalvaRixPlugin implements FlutterPlugin, ActivityAware {

    private FlutterPluginBinding pluginBinding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The activity callback reads this field, so it must be set here first; Flutter attaches a
        // plugin to the engine before giving it an activity.
        pluginBinding = binding;
        binding.getPlatformViewRegistry().registerViewFactory("com.ralronia.flutter.pdfview",
                new PdfViewFactory(binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        pluginBinding.getPlatformViewRegistry().registerViewFactory("com.ralronia.flutter.calvarix",
                new CalvaRixViewFactory(pluginBinding.getBinaryMessenger(), null, binding.getActivity()));
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
