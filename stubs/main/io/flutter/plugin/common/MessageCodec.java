package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's plug-in API: how a channel's messages are encoded. The
 * stand-in engine passes messages as objects, so a codec only names the encoding.
 */
public interface MessageCodec<T> {
}
