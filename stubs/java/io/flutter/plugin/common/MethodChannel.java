/*
 * Flutter embedding stand-in (Flutter is not served): a named channel of method calls over a
 * binary messenger, in the standard method format.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            Result result = new Result() {
                public void success(Object result) {
                    reply.reply(codec.encodeSuccessEnvelope(result));
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                public void notImplemented() {
                    reply.reply(null);
                }
            };
            // Flutter's MethodChannel also logs the exception and puts its stack trace in the
            // error envelope. Here the envelope carries only the message, and the details are
            // null.
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // A failing handler answers with an error, as Flutter's channels do.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(codec.decodeEnvelope(reply));
            } catch (StandardMethodCodec.FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
            }
        });
    }
}
