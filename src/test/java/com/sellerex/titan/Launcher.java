/*
 * Simulates a launch under Robolectric: starts the androidx.startup and Firebase providers,
 * resolves the package's launch intent, sets up GameApp from it and runs posted main-thread work.
 * It then prints the application, its native-library and foreground flags, the activity's
 * lifecycle stage and the content view tree with sizes, plus the texts of any showing dialog and
 * all posted notifications. The window, and the dialog if shown, are saved as PNGs under target.
 * LazyApplication ON defers creating the application until the test first asks for it.
 */
package com.sellerex.titan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): taps the launcher icon as Android would, with Robolectric as the device,
 * and prints what the screen then holds. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launcher {
    @Test
    public void start() throws IOException {
        System.out.println("== tapping the launcher icon of com.example.game");
        Context context = RuntimeEnvironment.getApplication();
        // Android starts the app's start-up providers with it.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
        // Uses the manifest's launcher intent, the one a tap on the icon delivers.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class, launch).setup();
        // Runs main-thread work posted during start-up so that the printed state includes it.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();

        System.out.println("== screen");
        System.out.println("application: " + context.getClass().getName()
                + ", native libraries loaded: " + TitanApplication.nativeLibrariesLoaded
                + ", in foreground: " + TitanApplication.isInForeground());
        System.out.println("activity: " + activity.getClass().getName() + ", state: "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) + (activity.isFinishing() ? " (finishing)" : ""));
        View content = activity.findViewById(android.R.id.content);
        System.out.print(describe(content, ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is looked at, and only if it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()).trim());
            save(dialog.getWindow().getDecorView(), "start-dialog.png");
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        save(activity.getWindow().getDecorView(), "start-window.png");
    }

    private static String describe(View view, String indent) {
        StringBuilder s = new StringBuilder(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
                + " " + view.getWidth() + "x" + view.getHeight() + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return s.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView ends the walk; its text is followed by " | " as a separator.
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Hidden and gone children are skipped, so only visible text is joined.
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    s.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return s.toString();
    }

    private static void save(View view, String name) throws IOException {
        // At least 1x1, because a view not yet laid out has zero width or height and a bitmap
        // needs positive sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist for the
        // write to succeed.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + file.getPath());
    }
}
