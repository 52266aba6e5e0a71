/*
 * Receives Firebase Cloud Messaging pushes, obtains the device token and asks for notification
 * permission where Android requires it. Token requests go through requestPermission, which calls
 * getToken with the permission result, and every outcome is reported through
 * GameApp.queuePushNotificationValueUpdate with a status, token and error text. Each incoming
 * message is offered to Helpshift, Zendesk and Braze in turn, and the first that claims it ends
 * processing. Otherwise FcmPayloadHelpers merges the several payload shapes into one title, body
 * and data map, TimeAlarm shows the notification, and GameApp records it for tracking.
 */
package com.sellerex.titan;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.sellerex.titan.braze.BrazeKt;
import com.sellerex.titan.zendesk.ZendeskKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive Firebase Messages and extracts push data.
 */
public class PushMessageService extends FirebaseMessagingService {
    public static void register() {
        // The token arrives later through getToken, never as a return value.
        requestToken();
    }

    public static void onDestroy(GameApp context) {
    }

    public static void requestToken() {
        // Without an app instance the permission check and request would fail on a null context,
        // so the request is dropped quietly and no status is reported.
        if (GameApp.getInstance() == null) {
            return;
        }

        // The listener runs at once when permission is already held or not needed, and otherwise
        // later from ActivityEventListener once the system dialog is answered.
        requestPermission(PushMessageService::getToken);
    }

    // Status codes: 0 = token available, -1 = error, -2 = permission not granted
    public static void getToken(boolean has_permission) {
        if (has_permission) {
            try {
                // Probing the singleton first turns an uninitialized Firebase app, which throws
                // IllegalStateException, into a -1 status rather than a crash.
                FirebaseMessaging.getInstance();
            } catch (IllegalStateException e) {
                Log.w("FirebaseService", e.getMessage());
                GameApp.queuePushNotificationValueUpdate(-1, "", "Firebase not initialized");
                return;
            }

            // Token retrieval is asynchronous, so the status is queued from the completion
            // listener, and a failed task reports -1 with an empty token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    GameApp.queuePushNotificationValueUpdate(0, task.getResult(), "");
                } else {
                    Log.w("FirebaseService", "FCM Fetching registration token failed");
                    GameApp.queuePushNotificationValueUpdate(-1, "", "Fetching registration token failed");
                }
            });
        } else {
            GameApp.queuePushNotificationValueUpdate(-2, "", "Player didn't grant push notification permission");
        }
    }

    public static boolean shouldShowPermissionRationale() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never need
        // a rationale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A rationale is pointless once the permission is held, so this short-circuits before
            // asking the activity.
            if (isPermissionGranted())
                return false;
            return GameApp.getInstance().shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        }
        return false;
    }

    public static boolean hasPermissionBeenRequested() {
        Context context = GameApp.getInstance();
        // Reports false both when no app instance exists and when requestPermission has never
        // stored the flag.
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("titan_push_prefs", MODE_PRIVATE);
        return sharedPreferences.getBoolean("push_permission_requested", false);
    }

    public static boolean isPermissionGranted() {
        // Below API 33 notifications need no runtime grant, so they count as permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(GameApp.getInstance(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Result callbacks carry this code back, and ActivityEventListener ignores results with any
     * other code.
     */
    private static final int PUSH_NOTIFICATION_PERMISSION_REQUEST_ID = 980002;

    public static void requestPermission(RequestPermissionListener requestPermissionListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PushMessageService.isPermissionGranted()) {
                requestPermissionListener.onPermissionResult(true);
            } else {
                GameApp gameApp = GameApp.getInstance();

                SharedPreferences sharedPreferences = gameApp.getSharedPreferences("titan_push_prefs", MODE_PRIVATE);
                // The flag is stored before the dialog opens, so hasPermissionBeenRequested turns
                // true even if the user never answers; apply writes it asynchronously.
                sharedPreferences.edit().putBoolean("push_permission_requested", true).apply();

                // The listener is registered before the request so it is in place when the result
                // callback arrives.
                gameApp.addActivityEventListener(new ActivityEventListener(requestPermissionListener));
                gameApp.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_NOTIFICATION_PERMISSION_REQUEST_ID);
            }
        } else {
            requestPermissionListener.onPermissionResult(true);
        }
    }

    /**
     * Adapts the activity's permission result callback to a RequestPermissionListener for a single
     * request.
     */
    public static class ActivityEventListener implements GameApp.ActivityEventListener {
        public final RequestPermissionListener requestPermissionListener;

        public ActivityEventListener(RequestPermissionListener requestPermissionListener) {
            this.requestPermissionListener = requestPermissionListener;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == PUSH_NOTIFICATION_PERMISSION_REQUEST_ID) {
                GameApp gameApp = GameApp.getInstance();
                // An empty result array counts as a denial, as does any value in the first slot
                // other than PERMISSION_GRANTED.
                boolean permission_granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                requestPermissionListener.onPermissionResult(permission_granted);
                // The listener removes itself after reporting, so each request delivers its result
                // once.
                gameApp.removeActivityEventListener(this);
            }
        }
    }

    public static boolean tryConsumeWithBraze(Context context, RemoteMessage message) {
        try {
            // Invoked reflectively; any failure counts as not consumed
            Class<?> kClass = BrazeKt.class;
            // The method is looked up by name with a Context and RemoteMessage signature and
            // invoked statically with a null receiver.
            java.lang.reflect.Method m = kClass.getMethod("tryConsumePushNotification", Context.class, RemoteMessage.class);
            Object result = m.invoke(null, context, message);
            // Only a Boolean true claims the message, and a null or non-Boolean result falls
            // through to false.
            if (result instanceof Boolean && ((Boolean) result)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Finds the class of the launcher activity for this package so a notification can open it.
     */
    public final Class getGameClass() {
        try {
            final String ourPackageName = getApplicationContext().getPackageName();
            // When the package has no launch intent, this chain throws, and the catch turns that
            // into a null result, as it does for a class name that fails to load.
            final String launchClassName = getApplicationContext().getPackageManager().getLaunchIntentForPackage(ourPackageName).getComponent().getClassName();
            final Class gameActivityClass = Class.forName(launchClassName);
            return gameActivityClass;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Helpers for collapsing multiple FCM payload shapes into values used for notifications.
     */
    public abstract static class FcmPayloadHelpers {

        /**
         * Copies the data map, then overlays {@code fcmV1Message.message.data} and the JSON in {@code data};
         * later sources overwrite existing keys.
         */
        public static Map<String, String> buildEffectiveDataMap(Map<String, String> extras) {
            // The copy leaves the message's own map untouched. For example, extras {title: "A",
            // data: "{\"title\":\"B\"}"} yield title "B", while the raw "data" and "fcmV1Message"
            // strings stay in the result unless a merged key replaces them.
            HashMap<String, String> effective = new HashMap<>(extras);
            JSONObject fcmV1 = parseObject(extras.get("fcmV1Message"));
            if (fcmV1 != null) {
                JSONObject inner = fcmV1.optJSONObject("message");
                if (inner != null) {
                    mergeDataIntoMap(inner.optJSONObject("data"), effective);
                }
            }
            // Merged last, so keys from the "data" JSON beat both the raw extras and the FCM v1
            // data.
            mergeDataIntoMap(parseObject(extras.get("data")), effective);
            return effective;
        }

        // Copies scalar values only; nested objects and arrays are skipped
        public static void mergeDataIntoMap(JSONObject dataObject, Map<String, String> target) {
            if (dataObject == null) {
                return;
            }
            // A failure on one key is swallowed so the remaining keys are still copied.
            for (Iterator<String> iterator = dataObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    Object v = dataObject.get(key);
                    if (v instanceof String) {
                        target.put(key, (String) v);
                    } else if (v != null && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                        // Numbers and booleans are stored as their text, so 5 becomes "5" and true
                        // becomes "true".
                        target.put(key, String.valueOf(v));
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        public static JSONObject parseObject(String jsonString) {
            // Null, empty, whitespace-only and non-object JSON all yield null, so callers need
            // only a null check.
            if (jsonString == null || jsonString.isEmpty()) {
                return null;
            }
            String trimmed = jsonString.trim();
            try {
                return new JSONObject(trimmed);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Turns empty strings into null so they can be treated as absent by firstNonEmpty and the
         * other callers.
         */
        public static String nonEmpty(String s) {
            if (s == null || s.isEmpty()) {
                return null;
            }
            return s;
        }

        /**
         * Returns the first candidate that is neither null nor empty, in argument order, and null
         * when none qualifies or no candidates are given.
         */
        public static String firstNonEmpty(String... candidates) {
            for (String c : candidates) {
                String ne = nonEmpty(c);
                if (ne != null) {
                    return ne;
                }
            }
            return null;
        }

        /**
         * Returns a non-empty text value for the key, so a number such as 3 becomes "3", while a
         * missing key, a nested object or array, or an empty string gives null.
         */
        public static String stringAt(JSONObject o, String key) {
            if (o == null || !o.has(key)) {
                return null;
            }
            try {
                Object v = o.get(key);
                if (v instanceof String) {
                    return nonEmpty((String) v);
                }
                if (v == null || v instanceof JSONObject || v instanceof JSONArray) {
                    return null;
                }
                return nonEmpty(String.valueOf(v));
            } catch (JSONException e) {
                return null;
            }
        }

        public static String resolveTitle(
                RemoteMessage.Notification platform,
                JSONObject fcmV1Notification,
                JSONObject extrasNotification,
                Map<String, String> effectiveData) {
            // Priority runs from the platform notification down to the merged data map, so a
            // platform title "Hi" wins over an FCM v1 title "Hello".
            return firstNonEmpty(
                    platform != null ? platform.getTitle() : null,
                    stringAt(fcmV1Notification, "title"),
                    stringAt(extrasNotification, "title"),
                    effectiveData.get("title"));
        }

        public static String resolveBody(
                RemoteMessage.Notification platform,
                JSONObject fcmV1Notification,
                JSONObject extrasNotification,
                Map<String, String> effectiveData) {
            // The body falls back to data.title last, so a payload carrying only a title still
            // produces a body and is shown.
            return firstNonEmpty(
                    platform != null ? platform.getBody() : null,
                    stringAt(fcmV1Notification, "body"),
                    stringAt(extrasNotification, "body"),
                    effectiveData.get("body"),
                    effectiveData.get("title")); // data.title is the last fallback for the body text
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        final Map<String, String> data = remoteMessage.getData();

        // The equals call on the literal also guards against a null origin value.
        if (data.containsKey("origin") && "helpshift".equals(data.get("origin"))) {
            GameApp gameApp = GameApp.getInstance();
            if (gameApp == null) {
                Log.w("FirebaseService", "Cannot handle Helpshift push message, GameApp instance is null");
                return;
            }

            // Helpshift credentials come from string resources rather than the payload.
            String apiKey = getResources().getString(R.string.helpshift_apiKey);
            String domain = getResources().getString(R.string.helpshift_domain);
            String appId = getResources().getString(R.string.helpshift_appId);

            // Helpshift is started before the push is handed over, and handlePush is posted to the
            // UI thread without waiting for it.
            HelpshiftTitan.start(apiKey, domain, appId, 0);
            gameApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Helpshift.handlePush(data);
                }
            });
            HelpshiftTitan.requestNotificationCount();
            return;
        }

        // Zendesk is asked first and is told whether the app is in the foreground, and Braze is
        // tried only when Zendesk declines.
        if (ZendeskKt.tryConsumePushNotification(this, remoteMessage.getData(), TitanApplication.isInForeground())) {
            return;
        } else if (tryConsumeWithBraze(getApplicationContext(), remoteMessage)) {
            return;
        }

        if (!data.isEmpty()) {
            data.toString();
        }

        // The merged map is the source for every custom field below, so the "data" JSON overrides
        // top-level keys of the same name.
        Map<String, String> effectiveData = FcmPayloadHelpers.buildEffectiveDataMap(data);

        String fcmV1Message = data.get("fcmV1Message");
        JSONObject fcmV1Root = FcmPayloadHelpers.parseObject(fcmV1Message);
        // Each nested lookup uses opt and null checks, so a missing or malformed layer leaves the
        // later values null.
        JSONObject fcmV1Message_message = (fcmV1Root != null) ? fcmV1Root.optJSONObject("message") : null;
        JSONObject fcmV1Message_notification = (fcmV1Message_message != null)
                ? fcmV1Message_message.optJSONObject("notification")
                : null;

        // A "notification" entry in the data is a JSON string, parsed separately from the platform
        // notification object.
        JSONObject extrasNotification = FcmPayloadHelpers.parseObject(data.get("notification"));

        RemoteMessage.Notification platformNotification = remoteMessage.getNotification();

        String message = FcmPayloadHelpers.resolveBody(platformNotification, fcmV1Message_notification, extrasNotification, effectiveData);
        String title = FcmPayloadHelpers.resolveTitle(platformNotification, fcmV1Message_notification, extrasNotification, effectiveData);

        String sound = null;
        // The sound comes only from the platform notification, never from the data.
        if (remoteMessage.getNotification() != null)
            sound = remoteMessage.getNotification().getSound();

        String userId = effectiveData.get("userId");
        String channelId = effectiveData.get("channelId");
        String channelName = effectiveData.get("channelName");
        String channelDescription = effectiveData.get("channelDesc");
        String largeIconUrl = effectiveData.get("imageURL");
        String color = effectiveData.get("color");
        String iconResourceName = effectiveData.get("iconResourceName");
        String chronosEventId = effectiveData.get("chronosPushNotificationId");
        String notificationUniqueId = effectiveData.get("notificationUniqueId");
        // Only source and deeplink are normalized, so other fields may still hold empty strings.
        String origin = FcmPayloadHelpers.nonEmpty(effectiveData.get("source"));
        String deeplinkUrl = FcmPayloadHelpers.nonEmpty(effectiveData.get("deeplink"));
        // A generated UUID gives every notification an id for the tracking calls at the end.
        if (notificationUniqueId == null || notificationUniqueId.isEmpty()) {
            notificationUniqueId = UUID.randomUUID().toString();
        }

        // A "social" source, in any letter case, takes precedence over a chronos id, and a payload
        // with neither is treated as coming from the server.
        int notificationSource = GameApp.NotificationSource.SERVER.code;
        if (origin != null && origin.equalsIgnoreCase("social")) {
            notificationSource = GameApp.NotificationSource.SOCIAL.code;
        } else if ((FcmPayloadHelpers.nonEmpty(chronosEventId)) != null) {
            notificationSource = GameApp.NotificationSource.CHRONOS.code;
        }

        // An unparsable color keeps the default of 0
        int resourceIntColor = 0;
        // A data color is read as a decimal integer, for example "-65536", while the platform
        // color uses parseColor form, for example "#FF0000". A bad data color does not fall back
        // to the platform color.
        if (color != null) {
            try {
                resourceIntColor = Integer.parseInt(color);
            } catch (NumberFormatException e) {
            }
        } else {
            final RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                String colorStr = notification.getColor();
                if (colorStr != null) {
                    try {
                        resourceIntColor = Color.parseColor(colorStr);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Nothing is shown without body text, but the title may still be null at this point.
        if (message != null && !message.isEmpty()) {
            Context context = getApplicationContext();
            Class gameActivityClass = getGameClass();
            Bitmap largeIconBitmap = null;

            TimeAlarm.createNotification(
                    context,
                    message,
                    title,
                    sound,
                    userId,
                    largeIconUrl,
                    channelId,
                    channelName,
                    channelDescription,
                    iconResourceName,
                    resourceIntColor,
                    notificationSource,
                    chronosEventId,
                    notificationUniqueId,
                    deeplinkUrl,
                    gameActivityClass,
                    largeIconBitmap
            );
        }

        // Tracking runs even when no notification was shown. Text fields default to empty strings,
        // but chronosEventId may stay null.
        GameApp.NotificationData notificationData = new GameApp.NotificationData();
        notificationData.message = message != null ? message : "";
        notificationData.title = title != null ? title : "";
        notificationData.notificationId = notificationUniqueId;
        notificationData.channelId = channelId != null ? channelId : "";
        notificationData.source = notificationSource;
        notificationData.chronosEventId = chronosEventId;

        GameApp.trackNotificationReceivedOnly(notificationData);
        GameApp.addDisplayedNotificationForCancelTracking(notificationData);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A rotated token is reported with status 0, the same path getToken uses on success.
        GameApp.queuePushNotificationValueUpdate(0, token, "");
    }
}
