package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Stand-in for the Flutter engine, which can't be had here: it attaches plug-ins, makes the
 * platform views their factories register, and carries messages between the plug-ins and the
 * app's Dart side, which a host (the example, a test) plays through {@link #getDartExecutor()}.
 * Messages are delivered at once on the sending thread.
 */
public final class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public FlutterEngine(Context context) {
        // Unlike Flutter's engine, construction registers no plug-ins. No generated registrant
        // runs, so a plug-in is attached only through addPlugin.
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor,
                (viewType, factory) -> viewFactories.putIfAbsent(viewType, factory) == null);
    }

    public void addPlugin(FlutterPlugin plugin) {
        // Adding a plug-in of the same class twice attaches it twice here. Flutter's registry
        // skips a plug-in whose class is already added.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    /** The Flutter UI is shown in an activity: activity-aware plug-ins get it. */
    public void attachToActivity(Activity activity) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }

    /** Makes a platform view of a registered type, as the engine does when Dart shows one. */
    public PlatformView createView(Context context, String viewType, int viewId, Object creationArgs) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("no view factory registered for " + viewType);
        }
        return factory.create(context, viewId, creationArgs);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Both ends of the message pipe: the plug-ins' (BinaryMessenger) and Dart's. */
    public static final class DartExecutor implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
        private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

        @Override
        public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                platformHandlers.remove(channel);
            } else {
                platformHandlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(handler(dartHandlers, channel), message, callback);
        }

        /** Dart's side: listens to a channel's messages from the plug-ins. */
        public synchronized void setDartHandler(String channel, BinaryMessageHandler handler) {
            dartHandlers.put(channel, handler);
        }

        /** Dart's side: sends a message to the plug-in listening on the channel. */
        public void sendFromDart(String channel, Object message, BinaryReply callback) {
            deliver(handler(platformHandlers, channel), message, callback);
        }

        private synchronized BinaryMessageHandler handler(Map<String, BinaryMessageHandler> handlers, String channel) {
            return handlers.get(channel);
        }

        private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
            BinaryReply reply = callback != null ? callback : answer -> { };
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }
    }
}
