/*
 * Flutter embedding stand-in (Flutter is not served; there is no Dart VM). The executor is the
 * engine's messenger: messages from the platform to Dart go to the Dart-side handler set for their
 * channel (kept in "sentToDart" when none is), and what Dart would send arrives through
 * messageFromDart, routed by channel name to the platform's handler.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /** A message the platform sent to Dart. */
    public static class Sent {
        public final String channel;
        public final ByteBuffer message;
        public final BinaryReply reply;

        Sent(String channel, ByteBuffer message, BinaryReply reply) {
            this.channel = channel;
            this.message = message;
            this.reply = reply;
        }
    }

    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    public final List<Sent> sentToDart = new ArrayList<>();
    private DartEntrypoint entrypoint;
    private boolean lowMemory;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) {
            throw new IllegalStateException("The entrypoint already runs");
        }
        entrypoint = dartEntrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public void notifyLowMemoryWarning() {
        lowMemory = true;
    }

    public boolean hadLowMemoryWarning() {
        return lowMemory;
    }

    @Override
    public synchronized void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler dart = dartHandlers.get(channel);
        if (dart != null) {
            dart.onMessage(message, callback != null ? callback : reply -> { });
        } else {
            sentToDart.add(new Sent(channel, message, callback));
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** Stands for the Dart side listening on a channel. */
    public synchronized void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Stands for Dart sending a message on a channel; with no handler the reply is empty. */
    public void messageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = platformHandlers.get(channel);
        }
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
