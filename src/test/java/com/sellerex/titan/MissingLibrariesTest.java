/*
 * Checks what the game shows when its native libraries fail to load. Before each test the activity
 * is built and the main looper drained, and the newest alert dialog is captured. One test checks
 * the dialog text and that the positive button only finishes the activity. The other checks that
 * the negative button opens this package's app details settings before finishing.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in a JVM whose library path holds no native libraries (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class MissingLibrariesTest {
    private GameApp game;
    private AlertDialog dialog;

    @Before
    public void start() {
        game = Robolectric.buildActivity(GameApp.class).setup().get();
        // The dialog is shown from work posted during setup, so the looper must run it before
        // getLatestAlertDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reinstallDialogNamesTheGameAndOkFinishes() {
        assertFalse(TitanApplication.nativeLibrariesLoaded);
        assertTrue(dialog.isShowing());
        assertEquals("Example Game could not start because some of its files are missing. "
                + "Please reinstall Example Game from Google Play.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // The positive button starts no activity; only the negative button, tested below, leads
        // anywhere.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void uninstallOpensTheAppDetailsThenFinishes() {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Draining the looper runs the click handler's posted work, so the settings intent and the
        // finishing state can be read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(game).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.game", details.getDataString());
        assertTrue(game.isFinishing());
    }
}
