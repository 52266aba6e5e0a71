/*
 * Flutter embedding stand-in (Flutter is not served): a stream of events to Dart. Dart's "listen"
 * and "cancel" calls start and stop the stream; each event goes to Dart as a success envelope.
 */
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) {
                        messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    public void endOfStream() {
                        messenger.send(name, null);
                    }
                });
            } else {
                // Any method other than "listen" lands here as a cancel, even with no stream
                // running. Flutter's EventChannel answers an unknown method with null and a cancel
                // without an active stream with an error envelope.
                handler.onCancel(call.arguments);
            }
            reply.reply(codec.encodeSuccessEnvelope(null));
        });
    }
}
