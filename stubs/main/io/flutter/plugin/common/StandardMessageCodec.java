package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's plug-in API: the standard encoding of Dart's null, bool,
 * numbers, strings, lists and maps.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    /**
     * Unlike Flutter's codec, this one has no encodeMessage or decodeMessage.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
