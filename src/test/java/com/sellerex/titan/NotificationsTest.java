/*
 * Covers local notifications from scheduling to display, and the intents and provider around them.
 * The static GameApp calls create or cancel notifications and schedule AlarmManager alarms.
 * Stopping the activity saves the pending list as a JSON array in preferences and arms the alarms.
 * Firing an alarm posts the notification and logs a delivery line, and resuming clears shown
 * notifications and disarms the alarms. Taps, server and chronos intents, and deep links are all
 * delivered through newIntent, and the asset provider is read through a content URI.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** Jobs 4, 10, 11 and 21: local notifications, taps, deep links and the assets provider. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Collects the game's engine calls as text lines of the form Class.method(args), which tests
     * filter by prefix or count with count.
     */
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        // Runs AsyncTask work inline on the calling thread, so background work started by the
        // activity has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void clear() {
        // Both collections are static and outlive the activity, so entries left by one test would
        // otherwise show up in the next.
        GameApp.pendingAlarms.clear();
        GameApp.pendingAlarmTimes.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a scheduled alarm by the request code of its PendingIntent, the int that
     * createNotification returned. It returns null when none matches, which is how the tests check
     * that an alarm was disarmed.
     */
    private PendingIntent alarmFor(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm.operation;
            }
        }
        return null;
    }

    private String saved() {
        // The pending list is saved as a JSON array string under "localNotifications"; an empty
        // string means nothing is saved.
        return game.preferencesTitan.getString("localNotifications", "");
    }

    @Test
    public void alarmFiresWhileStoppedAndPostsTheNotification() throws Exception {
        String image = "file://" + game.getCacheDir() + "/troops.png";
        // The first call fills colour, image, channel and sound so that the saved JSON can be
        // checked field by field; the second leaves all of these empty.
        int first = GameApp.createNotification("u1", "Your troops are ready", 60, 0, 0xFF2E7D32, "Barracks",
                image, "events", "Events", "Event news", "res/notification.wav", "");
        int second = GameApp.createNotification("u2", "", 120, 0, 0, "Mine", "", "", "", "", "", "");
        assertEquals(2, engine.count("GameApp.notificationScheduled"));

        // The saved list and the alarms are only checked after stop, because alarms are armed on
        // stop and disarmed again on resume.
        controller.pause().stop();
        JSONArray stored = new JSONArray(saved());
        assertEquals(2, stored.length());
        assertEquals("Events", stored.getJSONObject(0).getString("channelName"));
        assertEquals(0xFF2E7D32, stored.getJSONObject(0).getInt("color"));
        assertEquals(image, stored.getJSONObject(0).getString("imageURL"));
        assertTrue(alarmFor(first) != null && alarmFor(second) != null);

        // send fires the alarm's PendingIntent as AlarmManager would, and idle then lets the
        // receiver post the notification.
        alarmFor(first).send();
        idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Barracks", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your troops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("events", shown.getChannelId());
        // The channel id and name passed to createNotification produce a channel with default
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("events").getImportance());
        // Exactly one delivery line is logged for u1, so firing the alarm once must report it
        // once.
        assertEquals(1, engine.lines().stream().filter(l -> l.startsWith("GameApp.notificationDelivered(")
                && l.contains("notificationId=u1") && l.contains("source=3")).count());
        // Delivered, so no longer pending: only the second is left in the saved list.
        assertEquals(1, new JSONArray(saved()).length());

        // Back to the game: shown notifications are cleared, the alarms disarmed until the next stop.
        controller.restart().start().resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Resuming disarmed the remaining alarm, and the next stop below arms it again from the
        // pending entry.
        assertNull(alarmFor(second));
        controller.pause().stop();
        assertTrue(alarmFor(second) != null);

        // Cancel: the saved entry is rebuilt and cancelled, and the engine told.
        GameApp.cancelNotification(second);
        assertNull(alarmFor(second));
        // With the last pending entry cancelled, the saved list is reset to the empty string
        // rather than to an empty JSON array.
        assertEquals("", saved());
        assertTrue(engine.lines().stream().anyMatch(l -> l.startsWith("GameApp.notificationCanceled(") && l.contains("notificationId=u2")));
    }

    @Test
    public void pastTimesFireAtOnceAndUnknownIdsCancelNothing() {
        int id = GameApp.createNotification("late", "Too late", 0, 1, 0, "Late", "", "", "", "", "", "");
        // A notification whose time has already passed returns 0 instead of a counter id, and it
        // never enters pendingAlarms. One alarm is still scheduled so that it fires at once.
        assertEquals(0, id);
        assertTrue(GameApp.pendingAlarms.isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());

        int kept = GameApp.createNotification("k", "Kept", 60, 0, 0, "Kept", "", "", "", "", "", "");
        controller.pause().stop();
        String before = saved();
        int canceledBefore = (int) engine.count("GameApp.notificationCanceled");
        // kept + 1000 is an id that no call has returned, so the saved list, the canceled count
        // and the pending map must all stay as they were.
        GameApp.cancelNotification(kept + 1000);
        assertEquals(before, saved());
        assertEquals(canceledBefore, engine.count("GameApp.notificationCanceled"));
        assertEquals(1, GameApp.pendingAlarms.size());

        // Cancelling everything empties the pending map and the saved list, and it disarms the
        // alarm that stop armed for kept.
        GameApp.cancelAllNotifications();
        assertTrue(GameApp.pendingAlarms.isEmpty());
        assertEquals("", saved());
        assertNull(alarmFor(kept));
    }

    @Test
    public void tapReportsTheNotificationWithItsSource() throws Exception {
        GameApp.createNotification("u9", "Chest unlocked", 0, 1, 0, "Chest", "", "", "", "", "", "");
        controller.pause().stop();
        // The static counter is the request code of the alarm just scheduled, which is why
        // alarmFor can find it.
        alarmFor(GameApp.notificationIdCounter).send();
        idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // getSavedIntent recovers the intent inside the content PendingIntent, and delivering it
        // through newIntent acts like a tap on the notification.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        controller.restart().start().resume().newIntent(tap);
        assertTrue(engine.lines().stream().anyMatch(l -> l.startsWith("GameApp.notificationReceived(")
                && l.contains("notificationId=u9") && l.contains("source=3") && l.contains("actionId=tap")));

        // Without a source: a chronos id makes it CHRONOS, else SERVER with a fresh id.
        controller.newIntent(new Intent().putExtra("msg", "m").putExtra("chronosPushNotificationId", "c1"));
        controller.newIntent(new Intent().putExtra("title", "t").putExtra("notificationUniqueId", "n1"));
        // Index 0 is the tap above; indexes 1 and 2 are the chronos and server intents, in the
        // order they were delivered.
        List<String> received = engine.lines().stream().filter(l -> l.startsWith("GameApp.notificationReceived(")).toList();
        assertTrue(received.get(1).contains("source=1") && received.get(1).contains("chronosEventId=c1"));
        assertTrue(received.get(2).contains("source=2") && received.get(2).contains("notificationId=n1"));

        assertTrue(GameApp.areNotificationsEnabled());
        // The settings intent must name this package in EXTRA_APP_PACKAGE so that the system opens
        // the game's own notification page.
        GameApp.openNotificationSettings();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.example.game", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void deepLinksReachTheEngineWhenAllowed() {
        // A link can arrive as VIEW intent data, here with a browser application id extra, or as a
        // "deeplink" extra. Only the first two pass the check; the unknown scheme and the empty
        // string log nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link-s2.examplegame.example/clan/42"))
                .putExtra("com.android.browser.application_id", "com.android.chrome"));
        controller.newIntent(new Intent().putExtra("deeplink", "examplegame-s2://shop"));
        controller.newIntent(new Intent().putExtra("deeplink", "evil://steal"));
        controller.newIntent(new Intent().putExtra("deeplink", ""));
        assertEquals(List.of("GameApp.handleDeeplinkURL(\"https://link-s2.examplegame.example/clan/42\")",
                "GameApp.handleDeeplinkURL(\"examplegame-s2://shop\")"),
                engine.lines().stream().filter(l -> l.startsWith("GameApp.handleDeeplinkURL")).toList());
        // Links are not notification taps.
        assertEquals(0, engine.count("GameApp.notificationReceived"));

        // The scheme check ignores case, since a mixed-case scheme is accepted; a URI with no
        // scheme and a null URI are rejected.
        assertTrue(TimeAlarm.isAllowedPushDeeplink(game, Uri.parse("ExampleGame-S2://x")));
        assertFalse(TimeAlarm.isAllowedPushDeeplink(game, Uri.parse("no-scheme")));
        assertFalse(TimeAlarm.isAllowedPushDeeplink(game, null));
    }

    @Test
    public void assetsProviderServesAssetsByContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider's authority is the package name plus ".assetprovider", and the URI path
        // names a file in the APK's assets.
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(
                Uri.parse("content://com.example.game.assetprovider/notification.ogg"), "r")) {
            assertEquals(context.getAssets().openFd("notification.ogg").getLength(), fd.getLength());
            assertTrue(fd.getLength() > 0);
        }
        // For a missing asset the resolver may either return null or throw FileNotFoundException,
        // and the test accepts both.
        try {
            assertNull(context.getContentResolver().openAssetFileDescriptor(
                    Uri.parse("content://com.example.game.assetprovider/missing.ogg"), "r"));
        } catch (java.io.FileNotFoundException expected) {
            // The provider has no descriptor for it.
        }
    }
}
