// Stand-in for the Flutter engine's DartExecutor: keeps the platform side's handler per channel and
// delivers to it what the Dart side (here the example and the tests) sends.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** A message from Dart on the channel, for the handler set for it. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        handlers.get(channel).onMessage(message, reply);
    }
}
