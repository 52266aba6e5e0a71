/*
 * Flutter embedding stand-in (Flutter is not served): the "flutter/platform" channel. Dart's
 * platform calls (JSON method calls) go to the platform message handler; the answer goes back as a
 * JSON array holding the result.
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PlatformChannel {
    public static final String CHANNEL = "flutter/platform";

    public enum SoundType { CLICK, ALERT }

    public enum HapticFeedbackType { STANDARD, LIGHT_IMPACT, MEDIUM_IMPACT, HEAVY_IMPACT, SELECTION_CLICK }

    public enum ClipboardContentFormat { PLAIN_TEXT }

    public enum SystemUiOverlay { TOP_OVERLAYS, BOTTOM_OVERLAYS }

    public enum SystemUiMode { LEAN_BACK, IMMERSIVE, IMMERSIVE_STICKY, EDGE_TO_EDGE }

    public static class SystemChromeStyle {
    }

    public static class AppSwitcherDescription {
        public final int color;
        public final String label;

        public AppSwitcherDescription(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    public interface PlatformMessageHandler {
        void playSystemSound(SoundType soundType);

        void vibrateHapticFeedback(HapticFeedbackType feedbackType);

        void setPreferredOrientations(int androidOrientation);

        void setApplicationSwitcherDescription(AppSwitcherDescription description);

        void showSystemOverlays(List<SystemUiOverlay> overlays);

        void showSystemUiMode(SystemUiMode mode);

        void setSystemUiChangeListener();

        void restoreSystemUiOverlays();

        void setSystemUiOverlayStyle(SystemChromeStyle systemUiOverlayStyle);

        default void setFrameworkHandlesBack(boolean frameworkHandlesBack) {
        }

        void popSystemNavigator();

        CharSequence getClipboardData(ClipboardContentFormat format);

        void setClipboardData(String text);

        boolean clipboardHasStrings();

        void share(String text);
    }

    private PlatformMessageHandler handler;

    public PlatformChannel(DartExecutor dartExecutor) {
        dartExecutor.setMessageHandler(CHANNEL, (message, reply) -> {
            Object result = null;
            try {
                byte[] bytes = new byte[message.remaining()];
                message.duplicate().get(bytes);
                JSONObject call = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                result = handle(call.getString("method"), call.opt("args"));
            } catch (JSONException | IllegalArgumentException e) {
                result = null;
            }
            byte[] answer = new JSONArray().put(result == null ? JSONObject.NULL : result).toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocateDirect(answer.length);
            buffer.put(answer);
            buffer.flip();
            reply.reply(buffer);
        });
    }

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.handler = handler;
    }

    private static String constant(Object args) {
        String name = String.valueOf(args);
        return name.substring(name.indexOf('.') + 1).replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
    }

    private Object handle(String method, Object args) throws JSONException {
        if (handler == null) {
            return null;
        }
        switch (method) {
            case "SystemSound.play":
                handler.playSystemSound(SoundType.valueOf(constant(args)));
                return null;
            case "HapticFeedback.vibrate":
                handler.vibrateHapticFeedback(args == null || args == JSONObject.NULL
                        ? HapticFeedbackType.STANDARD : HapticFeedbackType.valueOf(constant(args)));
                return null;
            case "Clipboard.setData":
                handler.setClipboardData(((JSONObject) args).getString("text"));
                return null;
            case "Clipboard.getData": {
                CharSequence text = handler.getClipboardData(ClipboardContentFormat.PLAIN_TEXT);
                return text == null ? null : new JSONObject().put("text", text.toString());
            }
            case "Clipboard.hasStrings":
                return new JSONObject().put("value", handler.clipboardHasStrings());
            case "Share.invoke":
                handler.share(String.valueOf(args));
                return null;
            case "SystemNavigator.pop":
                handler.popSystemNavigator();
                return null;
            case "SystemNavigator.setFrameworkHandlesBack":
                handler.setFrameworkHandlesBack(Boolean.TRUE.equals(args));
                return null;
            // Here, orientation, system UI, app switcher and any other unlisted methods get a null
            // result and never reach the handler. Flutter passes them on, or answers
            // not-implemented for unknown methods.
            default:
                return null;
        }
    }
}
