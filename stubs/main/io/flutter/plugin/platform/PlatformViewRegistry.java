package io.flutter.plugin.platform;

/**
 * Stand-in for the Flutter engine's plug-in API: where a plug-in registers its view factories.
 */
public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
