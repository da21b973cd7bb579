package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's plug-in API: one method call over a method channel.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    /**
     * Flutter's class also has argument(key) and hasArgument(key) lookups; this one has only the
     * two fields.
     */
    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
