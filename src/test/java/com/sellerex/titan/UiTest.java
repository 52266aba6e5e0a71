/*
 * Drives the game's engine-facing UI helpers from a started GameApp and checks both the screen and
 * the engine log. It covers queued alert dialogs and their button results, share choosers, a timed
 * info box that can be swiped away, the text-input keyboard dialog, and JPG and PNG screenshots.
 * Most steps call a static helper and then run the main looper, so that posted UI work has landed
 * before the assertions.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Jobs 18, 19, 20 and 22: native dialogs and sharing, info box, keyboard, screenshots. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private GameApp game;

    @Before
    public void start() {
        game = Robolectric.buildActivity(GameApp.class).setup().get();
    }

    /**
     * The dialog and keyboard fields are static, so without this reset a dialog, a queue entry or
     * an input mode left by one test would carry into the next; setMaxTextLength(-1, 1) keeps the
     * five-character cap and the ASCII-only mode from the keyboard test from lingering.
     */
    @After
    public void clear() {
        NativeDialogManager.currentDialog = null;
        NativeDialogManager.pendingDialogs.clear();
        VirtualKeyboardHandler.sm_keyboardDialog = null;
        VirtualKeyboardHandler.visible = false;
        VirtualKeyboardHandler.setMaxTextLength(-1, 1);
    }

    /**
     * Runs every task queued on the main looper, so work that the helpers post from any thread has
     * happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsShowOneAtATimeAndReportTheirButton() throws Exception {
        // The second request arrives while the first is still up, so it must wait in the queue
        // rather than replace the first dialog.
        int first = NativeDialogManager.ShowDialog("Clan war", "Join the war?", "Later", "Join", "Never");
        int second = NativeDialogManager.ShowDialog("Shop", "New offers", "OK", "", "");
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Join the war?", shadowOf(shown).getMessage().toString());
        assertEquals(1, NativeDialogManager.pendingDialogs.size());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New offers", shadowOf(next).getMessage().toString());
        // Empty button labels leave those buttons hidden, so the second dialog offers its neutral
        // button only.
        assertEquals(View.GONE, next.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        next.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Each result carries the id that ShowDialog returned, so the engine can match it to its
        // request: here the positive button reports 1 and the neutral one 0.
        assertEquals(List.of("GameApp.dialogDismissed(" + first + ", 1)", "GameApp.dialogDismissed(" + second + ", 0)"),
                engine.lines().stream().filter(l -> l.startsWith("GameApp.dialogDismissed")).toList());
        assertFalse(NativeDialogManager.isDialogVisible());

        // The engine asks from its own thread: the second request still waits for the first.
        ExecutorService engineThread = Executors.newSingleThreadExecutor();
        // Waiting on the future makes sure both requests have reached the manager from the worker
        // thread before the looper runs.
        engineThread.submit(() -> {
            NativeDialogManager.ShowDialog("A", "a", "OK", "", "");
            NativeDialogManager.ShowDialog("B", "b", "OK", "", "");
        }).get();
        idle();
        assertEquals(1, NativeDialogManager.pendingDialogs.size());
        // The total stays at the two earlier results, so dismissing all of them closes the showing
        // dialog and empties the queue without reporting either dialog to the engine.
        NativeDialogManager.nativeDialogDismissAll();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(NativeDialogManager.pendingDialogs.isEmpty());
        assertEquals(2, engine.count("GameApp.dialogDismissed"));
        engineThread.shutdown();
    }

    @Test
    public void sharingHandsTextUrlsAndFilesToTheChooser() throws Exception {
        NativeDialogManager.ShowPostDialog("I reached arena 7!", "Share with");
        NativeDialogManager.ShowPostURLDialog("https://example.com/replay/1", "Share with", "Watch my replay");
        File one = new File(game.getFilesDir(), "replay.bin");
        File two = new File(game.getCacheDir(), "deck.png");
        assertTrue(one.createNewFile() && two.createNewFile());
        NativeDialogManager.ShowShareFilesDialog("Share files", new String[]{one.getPath(), two.getPath()});
        List<Intent> chosen = new ArrayList<>();
        // Each popped chooser is put at the front of the list; the assertions below expect the
        // text post at 0, the URL post at 1 and the files at 2.
        for (Intent chooser; (chooser = shadowOf(game).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            chosen.add(0, chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        assertEquals("I reached arena 7!", chosen.get(0).getStringExtra(Intent.EXTRA_TEXT));
        // In a URL post the address travels as the subject and the message as the text.
        assertEquals("https://example.com/replay/1", chosen.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Watch my replay", chosen.get(1).getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = chosen.get(2).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Files from both the files and the cache directory are shared as content URIs under the
        // app's file-provider authority, not as raw paths.
        assertEquals("com.example.game.nativesharing.fileprovider", files.get(0).getAuthority());
        assertTrue(files.get(1).getPath().endsWith("deck.png"));
    }

    @Test
    public void infoBoxShowsFadesAndSwipesAway() throws Exception {
        // Frames follow the clock, so the fades take their time.
        ShadowChoreographer.setPaused(true);
        List<View> clicks = new ArrayList<>();
        ScInfoBox box = ScInfoBox.make("Clan joined", 3000, "Open", clicks::add);
        box.show();
        idle();
        CoordinatorLayout overlay = game.findViewById(ScInfoBox.LAYOUT_ID);
        assertEquals(1, overlay.getChildCount());
        assertEquals("Clan joined", ((TextView) box.mInfoBoxView.findViewById(R.id.infoBoxText)).getText().toString());
        Button button = box.mInfoBoxView.findViewById(R.id.infoBoxButton);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertEquals(1, clicks.size());
        // Advances time in 20 ms steps: up to 3000 ms the overlay must still be attached, and by
        // 3400 ms, after the fade, it must be gone.
        for (int ms = 0; ms < 3400; ms += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertTrue(ms >= 3000 || game.findViewById(ScInfoBox.LAYOUT_ID) != null);
        }
        assertNull(game.findViewById(ScInfoBox.LAYOUT_ID));

        // With empty text, an empty button label and no listener, both the text and the button are
        // hidden.
        ScInfoBox plain = ScInfoBox.make("", 3000, "", null);
        plain.show();
        idle();
        assertEquals(View.GONE, plain.mInfoBoxView.findViewById(R.id.infoBoxText).getVisibility());
        assertEquals(View.GONE, plain.mInfoBoxView.findViewById(R.id.infoBoxButton).getVisibility());
        // A finger drags the box a few hundred pixels sideways: it is swiped away long before it fades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int[] at = new int[2];
        plain.mInfoBoxView.getLocationInWindow(at);
        // The touch point is the box's centre in window coordinates, and the events go through the
        // decor view, so the real dispatch path reaches the box.
        float x = at[0] + plain.mInfoBoxView.getWidth() / 2f, y = at[1] + plain.mInfoBoxView.getHeight() / 2f;
        View window = game.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 25 px every 16 ms carry the finger 250 px to the right in 160 ms; the lift
        // follows at 176 ms.
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x + step * 25, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x + 250, y, 0));
        // After 600 ms, far short of the 3000 ms display time, the overlay has already been
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(game.findViewById(ScInfoBox.LAYOUT_ID));
    }

    @Test
    public void keyboardFiltersTextAndReportsEachKeyOnce() {
        // A limit of 5 cuts the appended "warrior" to "warri", and the selection after it is
        // reported as 5, 5.
        VirtualKeyboardHandler.setMaxTextLength(5, 1);
        VirtualKeyboardHandler.showKeyboard(true, "");
        idle();
        KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        assertTrue(dialog.isShowing() && VirtualKeyboardHandler.visible);
        dialog.editText.append("warrior");
        idle();
        assertEquals("warri", dialog.editText.getText().toString());
        assertTrue(engine.lines().contains("VirtualKeyboardHandler.inputTextChanged(\"warri\")"));
        assertTrue(engine.lines().contains("VirtualKeyboardHandler.inputSelectionChanged(5, 5)"));
        // Each key is sent as a down event and an up event; the counts of one show that a press is
        // reported once, not once per event.
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE}) {
            dialog.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
        assertEquals(1, engine.count("VirtualKeyboardHandler.inputOkPressed"));
        assertEquals(1, engine.count("VirtualKeyboardHandler.inputEscPressed"));

        // Set by the engine: not echoed back. The caret is told in UTF-8 bytes.
        VirtualKeyboardHandler.setText("Adé".getBytes(StandardCharsets.UTF_8));
        idle();
        assertEquals("Adé", dialog.editText.getText().toString());
        assertFalse(engine.lines().contains("VirtualKeyboardHandler.inputTextChanged(\"Adé\")"));
        // The letter é takes two bytes in UTF-8, so the three characters of "Adé" put the caret at
        // byte 4.
        assertTrue(engine.lines().contains("VirtualKeyboardHandler.inputSelectionChanged(4, 4)"));

        // ASCII only: a non-ASCII insertion is refused whole.
        VirtualKeyboardHandler.setMaxTextLength(-1, 0);
        idle();
        // The accented insertion is dropped entirely while the plain one is kept, and with -1 no
        // length cap cuts the resulting seven characters.
        dialog.editText.append("café");
        dialog.editText.append("cafe");
        assertEquals("Adécafe", dialog.editText.getText().toString());

        // The user closes it: the engine is told; the engine's own hide is not reported back.
        dialog.cancel();
        idle();
        assertEquals(1, engine.count("VirtualKeyboardHandler.inputKeyboardDismissed"));
        assertFalse(VirtualKeyboardHandler.visible);
        // Hiding twice more from the engine side clears the dialog reference but adds no second
        // dismissal report.
        VirtualKeyboardHandler.showKeyboard(false, "");
        idle();
        VirtualKeyboardHandler.hideKeyboard();
        idle();
        assertNull(VirtualKeyboardHandler.sm_keyboardDialog);
        assertEquals(1, engine.count("VirtualKeyboardHandler.inputKeyboardDismissed"));
    }

    @Test
    public void screenshotsOfTheGameViewAsJpgAndPng() throws Exception {
        ExecutorService engineThread = Executors.newSingleThreadExecutor();
        for (Callable<byte[]> shot : List.<Callable<byte[]>>of(AndroidScreenshotUtility::takeScreenshotJPG, AndroidScreenshotUtility::takeScreenshotPNG)) {
            Future<byte[]> bytes = engineThread.submit(shot);
            // Future.get() alone would not run main-looper tasks, so the loop keeps idling the
            // looper until the capture completes.
            while (!bytes.isDone()) {
                idle();
                Thread.sleep(5);
            }
            assertNotNull(bytes.get());
            // The decoded image is as wide as the game view, so neither format changes the width.
            assertEquals(game.getView().getWidth(), BitmapFactory.decodeByteArray(bytes.get(), 0, bytes.get().length).getWidth());
        }
        engineThread.shutdown();
    }
}
