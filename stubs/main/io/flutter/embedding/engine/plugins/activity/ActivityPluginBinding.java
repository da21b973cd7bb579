package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's plug-in API: what the engine hands an activity-aware plug-in.
 */
public interface ActivityPluginBinding {

    /**
     * Flutter's binding also takes result and permission listeners; this one only gives the
     * activity.
     */
    Activity getActivity();
}
