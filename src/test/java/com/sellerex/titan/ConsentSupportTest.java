/*
 * Tests the consent wrapper and the support-chat wrapper on a Robolectric GameApp, reading what
 * they report to the game from EngineLog's text. Setup empties AppInitializer's singleton and sets
 * up InitializationProvider again, so the startup initializers run afresh for each test. The
 * consent test answers the banner through its checklist and buttons, then splits each reported
 * consent out of the log to check its services and flags. The chat test initialises and logs in,
 * sets fields and tags, then sends a push while the activity is stopped and again while the chat
 * is shown.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.sellerex.titan.usercentrics.UsercentricsInitializer;
import com.sellerex.titan.usercentrics.UsercentricsSDK;
import com.sellerex.titan.zendesk.IMessagingSdkInitCallback;
import com.sellerex.titan.zendesk.IMessagingSdkLoginCallback;
import com.sellerex.titan.zendesk.ZendeskKt;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zendesk.android.Zendesk;
import zendesk.messaging.android.DefaultMessaging;
import zendesk.messaging.android.push.PushNotifications;

/** Jobs 25 and 26: consent and support chat. */
@RunWith(RobolectricTestRunner.class)
public class ConsentSupportTest {
    /**
     * Collects what the wrappers report to the game as log text and lines.
     */
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;

    @Before
    public void start() throws ReflectiveOperationException {
        // A new process: androidx.startup runs its initializers again.
        java.lang.reflect.Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        // The authority matches the app's startup provider, so its initializers run as at process
        // start.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.game.androidx-startup");
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100); // Usercentrics initialises on its own thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> consents() {
        // The consent JSON spans lines: one entry a call, white space folded.
        return java.util.Arrays.stream(engine.text().split("UsercentricsSDK.gotConsent\\(")).skip(1)
                .map(call -> call.substring(0, call.indexOf(")\n") + 1).replaceAll("\\s+", " ")).toList();
    }

    /**
     * Clicks item i only where checked[i] is true, then presses the button and idles, so answer(b)
     * with no flags presses b with nothing ticked.
     */
    private static void answer(int button, boolean... checked) throws InterruptedException {
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        ListView services = banner.getListView();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                shadowOf(services).performItemClick(i);
            }
        }
        banner.getButton(button).performClick();
        idle();
    }

    @Test
    public void consentIsAskedOnceThenReported() throws Exception {
        // Gets the component the initializer made, so the test uses that instance.
        UsercentricsSDK consent = AppInitializer.getInstance(game).initializeComponent(UsercentricsInitializer.class);
        consent.getConsentOrShowDialog(game, 0);
        idle();
        assertEquals(1, engine.count("UsercentricsSDK.popupShowing"));
        // Neutral with only the first service ticked, so its status comes out true and the second
        // one's false.
        answer(DialogInterface.BUTTON_NEUTRAL, true, false);
        assertEquals(1, engine.count("UsercentricsSDK.popupClosed"));
        String first = consents().get(0);
        assertTrue(first.contains("\"templateId\": \"S1_9Vsuj-Q\", \"status\": true"));
        assertTrue(first.contains("\"templateId\": \"BJz7qNsdj-7\", \"status\": false"));
        // Game Analytics went from not given to granted: an update.
        assertTrue(first.endsWith(", true, true)"));

        // Stored: no banner, the same consent again.
        consent.getConsentOrShowDialog(game, 2);
        idle();
        assertEquals(1, engine.count("UsercentricsSDK.popupShowing"));
        assertEquals(first.replace(", true, true)", ", false, true)"), consents().get(1));

        // Each layout shows the banner; granting the ad network is an update.
        for (int layout = 1; layout <= 3; layout++) {
            consent.showDialog(game, layout);
            idle();
            // Only layout 2 presses positive; the three answers are consents 2, 3 and 4.
            answer(layout == 2 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        List<String> all = consents();
        assertTrue(all.get(2).endsWith(", false, false)"));  // denied all: withdrawing is no update
        assertTrue(all.get(3).endsWith(", true, true)"));    // accepted all after denying
        assertTrue(all.get(4).endsWith(", false, false)"));

        // After reset nothing is stored, so the next call shows the banner: the fifth time after
        // one, then three, then this one.
        consent.reset();
        idle();
        consent.getConsentOrShowDialog(game, 0);
        idle();
        assertEquals(5, engine.count("UsercentricsSDK.popupShowing"));
    }

    @Test
    public void supportChatInitialisesLogsInAndConsumesItsPushes() throws Exception {
        // Results are asserted right after the calls, so the callbacks must have run by then.
        List<String> results = new ArrayList<>();
        ZendeskKt.initializeMessagingSdk(game, "channel-key", new IMessagingSdkInitCallback() {
            public void onSuccess() { results.add("init ok"); }
            public void onFailure() { results.add("init failed"); }
        });
        IMessagingSdkLoginCallback login = new IMessagingSdkLoginCallback() {
            public void onSuccess() { results.add("login ok"); }
            public void onFailure() { results.add("login failed"); }
        };
        // The three-part token logs in; "not-a-jwt" fails.
        ZendeskKt.login("eyJhbGciOi.eyJzdWIiOi.c2lnbmF0dXJl", login);
        ZendeskKt.login("not-a-jwt", login);
        assertEquals(List.of("init ok", "login ok", "login failed"), results);

        // Keys and values pair by index: level to 12, clan to Knights, then level to 13 replaces
        // 12; the fourth value has no key and is dropped.
        ZendeskKt.setMetadata(new String[]{"level", "clan", "level"}, new String[]{"12", "Knights", "13", "extra"});
        ZendeskKt.setTags(new String[]{"vip", "android"});
        DefaultMessaging messaging = (DefaultMessaging) Zendesk.getInstance().getMessaging();
        assertEquals(Map.of("level", "13", "clan", "Knights"), messaging.getFields());
        assertEquals(List.of("vip", "android"), messaging.getTags());
        ZendeskKt.setPushNotificationToken("push-token");
        assertEquals("push-token", PushNotifications.getPushNotificationToken());

        // A chat push while the game is in the background: a notification that opens the chat.
        controller.pause().stop();
        // The chat push's message field is JSON whose name becomes the title and whose text
        // becomes the body.
        Map<String, String> push = Map.of("conversationId", "conv-7", "message", "{\"text\":\"We refunded your gems\",\"name\":\"Ada\"}");
        // After pause and stop, consuming the push posts a notification; a map lacking the chat
        // fields is not consumed.
        assertTrue(ZendeskKt.tryConsumePushNotification(game, push, TitanApplication.isInForeground()));
        assertFalse(ZendeskKt.tryConsumePushNotification(game, Map.of("title", "Not for chat"), false));
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ada", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("We refunded your gems", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping opens the game deep link for the conversation, and the unread count is 1.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("game://zendesk?conversationId=conv-7", tap.getDataString());
        assertEquals(1, ZendeskKt.getUnreadMessageCount());
        // Bringing the activity back with the tap intent passes its URL to the game.
        controller.restart().start().resume().newIntent(tap);
        assertTrue(engine.lines().contains("GameApp.handleDeeplinkURL(\"game://zendesk?conversationId=conv-7\")"));

        // Showing the chat opens a dialog here and brings the unread count back to 0.
        ZendeskKt.showMessaging(game, "conv-7");
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, ZendeskKt.getUnreadMessageCount());
        // On screen: its pushes are taken without a notification.
        assertTrue(ZendeskKt.tryConsumePushNotification(game, push, false));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Clearing empties both the fields and the tags that the messaging object holds.
        ZendeskKt.clearMetadata();
        ZendeskKt.clearTags();
        assertTrue(messaging.getFields().isEmpty() && messaging.getTags().isEmpty());
    }
}
