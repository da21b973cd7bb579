package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for the Flutter engine's plug-in API: a plug-in that needs the activity hosting the
 * Flutter UI.
 */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    /**
     * Flutter's interface also has the two config-change detach and reattach methods; this one
     * lacks them.
     */
    void onDetachedFromActivity();
}
