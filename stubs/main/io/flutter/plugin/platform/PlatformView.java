package io.flutter.plugin.platform;

import android.view.View;

/**
 * Stand-in for the Flutter engine's plug-in API: a native view shown inside the Flutter UI.
 */
public interface PlatformView {
    /**
     * Flutter's interface also has default hooks for attach, detach and input-connection locking;
     * this one has just these two.
     */
    View getView();

    void dispose();
}
