// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host and is not served here):
// the platform side registers one handler per channel; the engine delivers Dart's messages to it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
