/*
 * Drives the Flutter panel that floats over the game activity under Robolectric, through a
 * DartExecutor whose sentToDart list records what reaches Dart and whose messageFromDart plays
 * messages back from Dart. Each test builds a GameApp, makes a FlutterSupport whose engine must be
 * the one cached as "scidEngine", and idles the main looper after every step that posts work. The
 * first test opens the panel with a hit rect and then checks touch routing, binary messages both
 * ways, the back key, the platform channel, memory pressure and closing. The second checks that
 * the panel survives recreation and that destroying the activity destroys the engine.
 */
package com.sellerex.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sellerex.titan.EngineLog;
import com.sellerex.titan.GameApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

/** Job 27: the Flutter panel over the game, as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPanelTest {
    /**
     * Collects the game-side calls as text lines, so asserts count them or match them exactly.
     */
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;
    private FlutterSupport support;
    private DartExecutor dart;

    @Before
    public void start() {
        // The idle after FlutterSupport is made runs its posted work before the cache is read;
        // assertSame ties dart to the very engine that support exposes.
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
        support = new FlutterSupport(42L, game);
        idle();
        FlutterEngine flutter = FlutterEngineCache.getInstance().get("scidEngine");
        assertSame(support.engine, flutter);
        dart = flutter.getDartExecutor();
    }

    private static void idle() {
        // Robolectric's main looper runs posted work only when idled, so opening, closing or
        // sending needs this before its effect can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ByteBuffer utf8(String text) {
        // flip sets position 0 and limit to the length, so the receiver reads exactly the encoded
        // bytes; "ping" gives a buffer with remaining() of 4.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    private static String text(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // Reading through a duplicate leaves the buffer's own position untouched, so the same
        // message can still be decoded afterwards.
        buffer.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** What Dart received on a channel, as text. */
    private List<String> toDart(String channel) {
        List<String> texts = new ArrayList<>();
        // Keeps send order and only the named channel, so comparing with a one-item list also
        // proves nothing else went there.
        for (DartExecutor.Sent sent : dart.sentToDart) {
            if (sent.channel.equals(channel)) {
                texts.add(text(sent.message));
            }
        }
        return texts;
    }

    private Object platformCall(String json) throws Exception {
        Object[] answer = new Object[1];
        // The lambda stores the reply in a one-slot array, which is read as soon as
        // messageFromDart returns; a JSON method codec success reply is an array whose element 0
        // is the result, and a null reply yields null.
        dart.messageFromDart("flutter/platform", utf8(json), reply -> answer[0] = reply == null ? null : text(reply));
        return answer[0] == null ? null : new JSONArray((String) answer[0]).get(0);
    }

    private FlutterPanel panel() {
        // Searches the views that were added to the activity's window manager; null means the
        // panel is not shown, which is how the close checks work.
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindowManager())).getViews()) {
            if (view instanceof FlutterPanel) {
                return (FlutterPanel) view;
            }
        }
        return null;
    }

    private static MotionEvent touch(float x, float y) {
        // A bare ACTION_DOWN stamped now with meta state 0 is enough for the routing to decide who
        // gets it.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void panelOpensRoutesTouchesAndMessagesAndCloses() throws Exception {
        assertTrue(dart.isExecutingDart());
        // The rect is given as fractions of the panel; after the 320x470 layout, 0.5 covers x 0 to
        // 160 and y 0 to 235.
        support.setWindowVisibility(true, new float[]{0f, 0f, 0.5f, 0.5f});
        idle();
        FlutterPanel panel = panel();
        assertNotNull(panel);
        panel.layout(0, 0, 320, 470);
        // Showing the panel sends the resumed state to Dart as a JSON string.
        assertTrue(toDart("flutter/lifecycle").contains("\"AppLifecycleState.resumed\""));

        // Inside the top-left quarter the panel keeps the touch; outside it goes to the game.
        panel.dispatchTouchEvent(touch(50, 50));
        assertEquals(0, engine.count("GameApp.nOnTouchEvent"));
        panel.dispatchTouchEvent(touch(300, 400));
        // The outside touch reaches the game exactly once, with the panel's own pixel coordinates.
        assertEquals(List.of("GameApp.nOnTouchEvent(300, 400, 0, 0)"),
                engine.lines().stream().filter(l -> l.startsWith("GameApp.nOnTouchEvent")).toList());

        // The game's engine talks to Dart, and Dart answers and calls back.
        support.setMessageHandler("scid/game", 99L);
        // The handler is registered under 99 and the message is sent with 77; it only lands in
        // sentToDart after the idle.
        support.sendMessage("scid/panel", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("open", "shop")), 77L);
        idle();
        DartExecutor.Sent sent = dart.sentToDart.stream().filter(s -> s.channel.equals("scid/panel")).findFirst().get();
        assertEquals("open", StandardMethodCodec.INSTANCE.decodeMethodCall(sent.message).method);
        // Dart answering the "open" call and Dart sending "ping" on the handled channel give one
        // binaryChannelReply and one binaryMessageHandler call that carries handle 99.
        sent.reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope("ok"));
        dart.messageFromDart("scid/game", utf8("ping"), reply -> { });
        assertEquals(1, engine.count("FlutterSupport.binaryChannelReply"));
        assertTrue(engine.lines().stream().anyMatch(l -> l.startsWith("FlutterSupport.binaryMessageHandler(99, ")));

        // Back pops Dart's route.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down and up pair produce a single popRoute, and nothing else reaches the navigation
        // channel.
        assertEquals(List.of("{\"method\":\"popRoute\",\"args\":null}"), toDart("flutter/navigation"));

        // The platform channel: clipboard, share, sound and haptics.
        platformCall("{\"method\":\"Clipboard.setData\",\"args\":{\"text\":\"clan code 77\"}}");
        // setData writes the system clipboard, which getData with "text/plain" and hasStrings then
        // read back.
        assertEquals("clan code 77", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("clan code 77", ((org.json.JSONObject) platformCall("{\"method\":\"Clipboard.getData\",\"args\":\"text/plain\"}")).getString("text"));
        assertEquals(true, ((org.json.JSONObject) platformCall("{\"method\":\"Clipboard.hasStrings\"}")).getBoolean("value"));
        platformCall("{\"method\":\"Share.invoke\",\"args\":\"Join my clan\"}");
        Intent share = shadowOf(game).getNextStartedActivity();
        // Share starts a chooser, so the text sits in the inner intent held in EXTRA_INTENT, not
        // in the started intent itself.
        assertEquals("Join my clan", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        platformCall("{\"method\":\"SystemSound.play\",\"args\":\"SystemSoundType.click\"}");
        platformCall("{\"method\":\"HapticFeedback.vibrate\",\"args\":\"HapticFeedbackType.heavyImpact\"}");
        // SystemSound is only checked not to fail; heavyImpact must show up on the panel view as
        // CONTEXT_CLICK.
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(panel).lastHapticFeedbackPerformed());

        // RUNNING_LOW counts as low memory: the executor records a warning and exactly one
        // memoryPressure message reaches Dart.
        support.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(dart.hadLowMemoryWarning());
        assertEquals(List.of("{\"type\":\"memoryPressure\"}"), toDart("flutter/system"));

        // Hiding needs no rects; after the idle the view is gone from the window manager.
        support.setWindowVisibility(false, null);
        idle();
        assertNull(panel());
    }

    @Test
    public void panelComesBackWhenTheActivityIsRecreatedAndGoesWithIt() {
        // An empty rect array opens the panel with no region that keeps touches.
        support.setWindowVisibility(true, new float[0]);
        idle();
        assertNotNull(panel());
        // Without hit rects every touch goes to the game.
        panel().layout(0, 0, 320, 470);
        panel().dispatchTouchEvent(touch(10, 10));
        assertEquals(1, engine.count("GameApp.nOnTouchEvent"));

        // recreate gives a new GameApp, so game is read again; the panel is added to the new
        // window while the cached engine stays alive.
        controller.recreate();
        game = controller.get();
        idle();
        assertNotNull(panel());
        assertFalse(FlutterEngineCache.getInstance().get("scidEngine").isDestroyed());

        // The engine stays in the cache after destroy, so its destroyed state can still be read,
        // and Dart is told detached.
        controller.pause().stop().destroy();
        idle();
        assertTrue(FlutterEngineCache.getInstance().get("scidEngine").isDestroyed());
        assertTrue(toDart("flutter/lifecycle").contains("\"AppLifecycleState.detached\""));
    }
}
