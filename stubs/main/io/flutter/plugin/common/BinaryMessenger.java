package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's plug-in API (the engine can't be had here): the platform side
 * of the message pipe between the app's Dart code and its plug-ins. Messages are passed as objects
 * within the process.
 */
public interface BinaryMessenger {

    /** Handles a message from Dart on one channel. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Takes the answer to one message; null means the other side had no handler. */
    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message to Dart on a channel; callback may be null. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or with null removes) the handler of the channel's messages from Dart. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
