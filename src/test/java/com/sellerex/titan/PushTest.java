/*
 * Tests the push path from permission to displayed notification. PushMessageService's static calls
 * ask for POST_NOTIFICATIONS and fetch a token, and the outcome reaches the engine as
 * setPushNotificationValues(code, token, error). deliver starts the service with a Firebase
 * messaging-event intent, so each payload form can be routed. These forms are gcm.notification
 * extras, an fcmV1Message JSON, data-only fields, chronos ids, and messages meant for Helpshift,
 * Braze or Zendesk. FcmPayloadHelpers' field resolution is checked directly.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.helpshift.Helpshift;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Job 12: push permission, token and incoming messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;
    private NotificationManager notifications;

    @Before
    public void start() {
        // The tracking map is static, so it is emptied before each test so that earlier deliveries
        // cannot satisfy containsKey.
        GameApp.displayedNotificationsForCancelTracking.clear();
        // Android starts Firebase's provider with the app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.example.game.firebaseinitprovider");
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Firebase delivers a message to the app's service. */
    private static void deliver(Intent extras) {
        // The messaging-event action makes the service treat the extras as an incoming message.
        // Idling then runs whatever the service posts to the main thread.
        Robolectric.buildService(PushMessageService.class, extras.setAction(FirebaseMessaging.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);
        idle();
    }

    private List<String> pushValues() {
        return engine.lines().stream().filter(l -> l.startsWith("GameApp.setPushNotificationValues")).toList();
    }

    @Test
    public void permissionAndTokenReachTheEngine() {
        shadowOf(game).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PushMessageService.hasPermissionBeenRequested());
        PushMessageService.register();
        assertTrue(PushMessageService.hasPermissionBeenRequested());
        // The denial is fed in as the system would report it after the prompt. The engine gets -2,
        // an empty token and the reason text.
        game.onRequestPermissionsResult(980002, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(List.of("GameApp.setPushNotificationValues(-2, \"\", \"Player didn't grant push notification permission\")"), pushValues());

        shadowOf(game).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PushMessageService.isPermissionGranted());
        assertFalse(PushMessageService.shouldShowPermissionRationale());
        PushMessageService.requestToken();
        idle();
        String token = game.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getString("token", "");
        // The new token is saved in the firebase_messaging preferences and is 128 characters long.
        // It is reported with code 0 and an empty error.
        assertEquals(128, token.length());
        assertEquals("GameApp.setPushNotificationValues(0, \"" + token + "\", \"\")", pushValues().get(1));
        // The new token was handed to the app's service too.
        Intent newToken = shadowOf(game.getApplication()).getNextStartedService();
        // Passing the new-token intent to the service reports the same token again, so the third
        // line equals the second.
        Robolectric.buildService(PushMessageService.class, newToken).create().startCommand(0, 1);
        idle();
        assertEquals(3, pushValues().size());
        assertEquals(pushValues().get(1), pushValues().get(2));
    }

    @Test
    public void messagesBecomeNotificationsOrGoToTheirService() throws Exception {
        deliver(new Intent().putExtra("gcm.notification.title", "Chest ready").putExtra("gcm.notification.body", "Open it now")
                .putExtra("notificationUniqueId", "n-1").putExtra("gcm.notification.color", "#FF0000"));
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Chest ready", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it now", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xFFFF0000, plain.color);
        assertTrue(GameApp.displayedNotificationsForCancelTracking.containsKey("n-1"));
        assertTrue(engine.lines().stream().anyMatch(l -> l.startsWith("GameApp.notificationReceivedOnly(") && l.contains("notificationId=n-1") && l.contains("source=2")));

        // A v1 payload nests notification and data under "message". Its notification id is
        // userId's hashCode, and the channel comes from the data block.
        JSONObject v1 = new JSONObject().put("message", new JSONObject()
                .put("notification", new JSONObject().put("title", "War starts").put("body", "Prepare your troops"))
                .put("data", new JSONObject().put("userId", "war-1").put("channelId", "events")));
        deliver(new Intent().putExtra("fcmV1Message", v1.toString()));
        // A data-only message with a title is shown under the title's hashCode and reported with a
        // source of its own.
        deliver(new Intent().putExtra("title", "Friend request").putExtra("body", "Ada wants to be friends")
                .putExtra("source", "Social").putExtra("notificationUniqueId", "s-1"));
        // A chronos id alone has no body, so it is reported but not shown. That keeps the count of
        // shown notifications at three.
        deliver(new Intent().putExtra("chronosPushNotificationId", "c-9"));
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        Notification war = shadowOf(notifications).getNotification("war-1".hashCode());
        assertEquals("Prepare your troops", war.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("events", war.getChannelId());
        assertEquals("Ada wants to be friends", shadowOf(notifications).getNotification("Friend request".hashCode())
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(engine.lines().stream().anyMatch(l -> l.contains("notificationId=s-1") && l.contains("source=4")));
        assertTrue(engine.lines().stream().anyMatch(l -> l.contains("chronosEventId=c-9") && l.contains("source=1")));

        // Helpshift's go to Helpshift; its unread count reaches the game.
        deliver(new Intent().putExtra("origin", "helpshift").putExtra("alert", "Support answered"));
        assertEquals(1, Helpshift.getUnreadMessageCount());
        HelpshiftTitan.requestNotificationCount();
        assertEquals(1, HelpshiftTitan.getNotificationCount());
        // Braze's are shown by Braze.
        deliver(new Intent().putExtra("_ab", "true").putExtra("t", "Sale").putExtra("a", "50% off gems"));
        // Zendesk's, with the game in front, are consumed without a notification.
        deliver(new Intent().putExtra("conversationId", "conv-1").putExtra("message", "{\"text\":\"Hi\",\"name\":\"Ada\"}"));
        // Only the Braze message adds a notification, going from three to four; the Helpshift and
        // Zendesk messages add none.
        assertEquals(4, shadowOf(notifications).getAllNotifications().size());
        assertEquals("50% off gems", shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Sale".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).findFirst().get()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        long tracked = engine.count("GameApp.notificationReceivedOnly");
        // Four of the seven delivered messages reach notificationReceivedOnly.
        assertEquals(4, tracked);
    }

    @Test
    public void titleAndBodyComeFromTheFirstSourceThatHasThem() throws Exception {
        RemoteMessage.Notification none = null;
        Map<String, String> data = Map.of("title", "data title");
        JSONObject v1 = new JSONObject().put("title", "").put("body", 7);
        JSONObject extras = new JSONObject().put("title", "extras title").put("body", new JSONObject());
        // An empty string in v1 is skipped, so the extras title wins.
        assertEquals("extras title", PushMessageService.FcmPayloadHelpers.resolveTitle(none, v1, extras, data));
        // A number in v1 counts and is returned as text.
        assertEquals("7", PushMessageService.FcmPayloadHelpers.resolveBody(none, v1, extras, data));
        assertEquals("data title", PushMessageService.FcmPayloadHelpers.resolveBody(none, null, extras, data));
        // With no source holding a title, the result is null rather than an empty string.
        assertNull(PushMessageService.FcmPayloadHelpers.resolveTitle(none, null, null, Map.of()));
        // The merged map takes the outer entries and then the v1 data, which overrides "a". It
        // also parses the trimmed "data" string. Numbers and booleans become strings, and nested
        // objects are dropped.
        Map<String, String> merged = PushMessageService.FcmPayloadHelpers.buildEffectiveDataMap(Map.of(
                "a", "outer", "fcmV1Message", "{\"message\":{\"data\":{\"a\":\"v1\",\"n\":5,\"o\":{}}}}", "data", " {\"b\":true} "));
        assertEquals("v1", merged.get("a"));
        assertEquals("5", merged.get("n"));
        assertEquals("true", merged.get("b"));
        assertFalse(merged.containsKey("o"));
        // No body anywhere: nothing is shown, the message is still tracked.
        deliver(new Intent().putExtra("userId", "silent"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(1, engine.count("GameApp.notificationReceivedOnly"));
    }
}
