// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor. Native code
// registers channel handlers on it and sends to Dart through it; whatever plays the Dart side
// (a test, the start) sets a DartSide to receive those messages and calls sendFromDart to reach
// the native handlers.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        if (dartSide != null) {
            dartSide.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /**
     * A message from Dart; with no handler on the channel the reply is null, as in Flutter. As in
     * Flutter, a reply from any thread but the main one throws.
     */
    public void sendFromDart(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, reply -> {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new RuntimeException("Replies must be sent on the main thread, not on "
                            + Thread.currentThread().getName());
                }
                callback.reply(reply);
            });
        }
    }

    public static class DartEntrypoint {
        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
        }
    }
}
