/*
 * Turns an alarm broadcast into a system notification. onReceive looks up the app's launch
 * activity and starts a CreateNotificationTask with the intent and that activity class. The
 * three-argument handleLocalNotification reads the intent extras, records delivery through
 * GameApp, builds the notification with createNotification only while the game is absent or
 * stopped, and then cancels the scheduled entry. createNotification chooses the icon, channel,
 * notification id and sound, and attaches a tap intent that relaunches the activity carrying the
 * same data as extras. It loads a large icon with readFileContent or downloadContent, both of
 * which drain a stream through readStream.
 */
package com.sellerex.titan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;

public class TimeAlarm extends BroadcastReceiver {
    public static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Extra keys read by the three-argument handleLocalNotification and, for a subset of them,
     * written onto the tap intent by createNotification.
     */
    public static final String NOTIFICATION_DEEPLINK = "deeplink";
    public static final String NOTIFICATION_MESSAGE = "msg";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_ID = "id";
    public static final String NOTIFICATION_SOUND = "sound";
    public static final String NOTIFICATION_USER_ID = "userId";
    public static final String NOTIFICATION_IMAGE_URL = "imageURL";
    public static final String NOTIFICATION_CHANNEL_ID = "channelId";
    public static final String NOTIFICATION_CHANNEL_NAME = "channelName";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "channelDesc";
    public static final String NOTIFICATION_COLOR = "color";
    public static final String NOTIFICATION_ICON_RESOURCE_NAME = "iconResourceName";
    public static final String NOTIFICATION_CHRONOS_ID = "chronosPushNotificationId";
    public static final String NOTIFICATION_UNIQUE_ID = "notificationUniqueId";
    public static final String NOTIFICATION_SOURCE = "source";

    @Override
    public void onReceive(Context context, Intent intent) {
        // handleLocalNotification catches every Exception thrown while it resolves the activity or
        // starts the task, so none of them leaves onReceive.
        handleLocalNotification(context, intent);
    }

    /**
     * Only reached under the SDK_INT >= O check, because NotificationChannel exists only from API
     * 26.
     */
    private static NotificationChannel createChannel(final String channelId, final CharSequence channelName, final int level) {
        return new NotificationChannel(channelId, channelName, level);
    }

    /**
     * Builds and posts one notification, and returns with nothing shown when no
     * NotificationManager is available. The computed id is used both as the PendingIntent request
     * code and as the notification id. A later call that resolves to the same id therefore
     * replaces the shown notification, and FLAG_UPDATE_CURRENT refreshes the extras of its pending
     * intent.
     */
    public static void createNotification(final Context context,
                                          final String msg,
                                          final String title,
                                          final String sound,
                                          final String userId,
                                          final String imageUrl,
                                          final String channelId,
                                          final String channelName,
                                          final String channelDesc,
                                          final String iconResourceName,
                                          final int color,
                                          final int source,
                                          final String chronosId,
                                          final String uniqueId,
                                          final String deeplink,
                                          final Class<?> gameActivityClass,
                                          final Bitmap largeIconBitmap) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();
        final String appName = getApplicationName(context);

        // A null title is treated as empty, so it is neither shown nor used to derive the id.
        final String actualTitle = title == null ? "" : title;
        int actualIconRes = 0;
        // The small icon is looked up in three steps: the named drawable, then a drawable called
        // ic_notification, then the application icon. getIdentifier returns 0 when a name is not
        // found, which moves the lookup to the next step.
        if (iconResourceName != null && !iconResourceName.isEmpty()) {
            actualIconRes = resources.getIdentifier(iconResourceName, "drawable", context.getPackageName());
        }
        if (actualIconRes == 0) {
            actualIconRes = resources.getIdentifier("ic_notification", "drawable", packageName);
        }
        if (actualIconRes == 0) {
            actualIconRes = appInfo.icon;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing activity instance forward and
        // delivers the intent to it, instead of stacking a new instance.
        final Intent notificationIntent = new Intent(context, gameActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The deeplink becomes the intent data only when isAllowedPushDeeplink accepts its scheme;
        // otherwise a tap just opens the activity.
        if (deeplink != null && !deeplink.isEmpty()) {
            final Uri deeplinkUri = Uri.parse(deeplink);
            if (isAllowedPushDeeplink(context, deeplinkUri)) {
                notificationIntent.setData(deeplinkUri);
            }
        }
        notificationIntent.putExtra(NOTIFICATION_TITLE, actualTitle);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, msg);
        notificationIntent.putExtra(NOTIFICATION_SOURCE, source);
        if (chronosId != null && !chronosId.isEmpty()) {
            notificationIntent.putExtra(NOTIFICATION_CHRONOS_ID, chronosId);
        }
        if (uniqueId != null && !uniqueId.isEmpty()) {
            notificationIntent.putExtra(NOTIFICATION_UNIQUE_ID, uniqueId);
        }
        if (userId != null) {
            notificationIntent.putExtra(NOTIFICATION_USER_ID, userId);
        }
        if (channelId != null) {
            notificationIntent.putExtra(NOTIFICATION_CHANNEL_ID, channelId);
        }
        if (imageUrl != null) {
            notificationIntent.putExtra(NOTIFICATION_IMAGE_URL, imageUrl);
        }
        if (iconResourceName != null) {
            notificationIntent.putExtra(NOTIFICATION_ICON_RESOURCE_NAME, iconResourceName);
        }

        // The id is the hash of a non-empty userId, else of the title, else of the message;
        // Objects.hashCode gives 0 for a null message. For example, userId "a" yields 97. Two
        // notifications with the same title and no userId share an id and replace each other.
        int notifyId = 0;
        if (userId != null && !userId.isEmpty()) {
            notificationIntent.putExtra(NOTIFICATION_USER_ID, userId);
            notifyId = userId.hashCode();
        } else {
            if (!actualTitle.isEmpty()) {
                notifyId = actualTitle.hashCode();
            } else {
                notifyId = Objects.hashCode(msg);
            }
        }

        // An empty or missing channel id falls back to "default". Because the platform keeps an
        // existing channel's importance, IMPORTANCE_DEFAULT, which lets the notification's sound
        // play, only applies when the channel is first created.
        final String actualChannelId = (channelId == null || channelId.isEmpty()) ? DEFAULT_CHANNEL_ID : channelId;
        // The channel name falls back from channelName to the app name, then to the platform's
        // untitled string. Creating a channel that already exists is allowed; the platform may
        // update its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name;
            if (channelName != null && !channelName.isEmpty()) {
                name = channelName;
            } else if (appName != null) {
                name = appName;
            } else {
                name = context.getString(android.R.string.untitled);
            }
            final NotificationChannel channel = createChannel(actualChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            if (channelDesc != null) {
                channel.setDescription(channelDesc);
            }
            manager.createNotificationChannel(channel);
        }

        // FLAG_IMMUTABLE is paired with UPDATE_CURRENT, so the extras are refreshed when a request
        // code is reused, while the intent cannot be modified by whoever fires it.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Every notification posted here joins one group keyed by the package name, and
        // auto-cancel removes the notification when it is tapped.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, actualChannelId)
                .setContentIntent(contentIntent)
                .setSmallIcon(actualIconRes)
                .setGroup(context.getPackageName())
                .setAutoCancel(true);

        // Load image from the given URL or file if available and set it as large icon.
        boolean largeIconSet = false;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                byte[] bytes = null;
                final String imageUrlLower = imageUrl.toLowerCase();
                // Only http, https and file URLs are fetched, and the prefix is matched without
                // regard to case. Any other form leaves bytes null and falls through to the
                // bundled icon, and an IOException is only logged.
                if (imageUrlLower.startsWith("http://") || imageUrlLower.startsWith("https://")) {
                    bytes = downloadContent(imageUrl);
                } else if (imageUrlLower.startsWith("file://")) {
                    bytes = readFileContent(imageUrl);
                }

                if (bytes != null) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    largeIconSet = true;
                }
            } catch (IOException e) {
                Log.w("TimeAlarm", "Could not download image from " + imageUrl + ". Error: " + e.getLocalizedMessage());
            }
        }

        // The fallback large icon is a drawable named ic_icon, used only when the app has one.
        if (!largeIconSet) {
            try {
                final int largeIcon = resources.getIdentifier("ic_icon", "drawable", packageName);
                if (largeIcon != 0) {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIcon));
                }
            } catch (Resources.NotFoundException e) {
                // NOP
            }
        }

        if (!actualTitle.isEmpty()) {
            mBuilder.setContentTitle(actualTitle);
        }
        // The message fills the content text, the ticker and an expandable big-text style, so a
        // long message can be shown in full.
        if (msg != null && !msg.isEmpty()) {
            mBuilder.setContentText(msg);
            mBuilder.setTicker(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }
        String soundToPlay = sound;
        if (soundToPlay != null && !soundToPlay.isEmpty()) {
            soundToPlay = soundToPlay.replaceAll("res/", "");
            soundToPlay = soundToPlay.replaceAll("\\.wav", "\\.ogg");
            soundToPlay = soundToPlay.replaceAll("\\.caf", "\\.ogg");
            final String notificationSoundProvider = context.getPackageName() + ".assetprovider";
            final Uri notificationSoundUri = Uri.parse("content://" + notificationSoundProvider + "/" + soundToPlay);
            mBuilder.setSound(notificationSoundUri);
        }
        // 0 is what handleLocalNotification reads when the color extra is missing, so 0 means no
        // accent color.
        if (color != 0) {
            mBuilder.setColor(color);
        }
        final Notification notification = mBuilder.build();

        // Vibration and light defaults are added in every case, but the default sound only when no
        // custom URI was set. On Android O and later, the channel's settings govern these instead.
        if (soundToPlay == null || soundToPlay.isEmpty()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A SecurityException from posting is swallowed, so a refused post does not fail the
        // caller.
        try {
            manager.notify(notifyId, notification);
        } catch (final SecurityException se) {
            // Ignored.
        }
    }

    /**
     * Copies the stream into a byte array with 16 KiB reads until read returns -1; an empty stream
     * gives an empty array. The stream is not closed here; both callers close it with
     * try-with-resources.
     */
    @NonNull
    public static byte[] readStream(@NonNull final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            stream.write(data, 0, nRead);
        }
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Parses fileUrl as a URI and reads the file at its path. The FileInputStream is wrapped by
     * Sentry's file instrumentation factory, and a missing file surfaces as FileNotFoundException,
     * which is an IOException.
     */
    public static byte[] readFileContent(@NonNull final String fileUrl) throws IOException {
        final String path = Uri.parse(fileUrl).getPath();
        final File file = new File(path);
        try (final InputStream inputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file)) {
            return readStream(inputStream);
        }
    }

    /**
     * Performs a plain GET with 5-second connect and read timeouts. A timeout, or an error status
     * reported by getInputStream, surfaces as an IOException, which createNotification logs.
     */
    public static byte[] downloadContent(@NonNull final String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        try (InputStream inputStream = urlConnection.getInputStream()) {
            return readStream(inputStream);
        }
    }

    /**
     * Finds this package's launcher activity through the package manager and loads its class by
     * name. Any exception, including the one raised when the package has no launch intent, is
     * dropped and no notification is shown.
     */
    public static void handleLocalNotification(Context context, Intent intent) {
        try {
            final String packageName = context.getPackageName();
            final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            final String className = launchIntent.getComponent().getClassName();
            final Class<?> gameActivityClass = Class.forName(className);

            new CreateNotificationTask(context, intent, gameActivityClass).execute();

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Does nothing when the intent has no extras. A missing int extra reads as 0, and a missing
     * source reads as NOT_SET.
     */
    public static void handleLocalNotification(Context context, Intent intent, Class<?> gameActivityClass) {
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            String title = extras.containsKey(TimeAlarm.NOTIFICATION_TITLE) ? extras.getString(TimeAlarm.NOTIFICATION_TITLE) : null;
            String message = extras.getString(TimeAlarm.NOTIFICATION_MESSAGE);

            String soundName = extras.getString(TimeAlarm.NOTIFICATION_SOUND);
            int notificationIdentifier = extras.getInt(TimeAlarm.NOTIFICATION_ID);
            String userId = extras.getString(TimeAlarm.NOTIFICATION_USER_ID);
            String imageUrl = extras.getString(TimeAlarm.NOTIFICATION_IMAGE_URL);
            String channelId = extras.getString(TimeAlarm.NOTIFICATION_CHANNEL_ID);
            String channelName = extras.getString(TimeAlarm.NOTIFICATION_CHANNEL_NAME);
            String channelDesc = extras.getString(TimeAlarm.NOTIFICATION_CHANNEL_DESCRIPTION);
            int color = extras.getInt(TimeAlarm.NOTIFICATION_COLOR);
            String iconResourceName = extras.getString(TimeAlarm.NOTIFICATION_ICON_RESOURCE_NAME);

            final int sourceCode = extras.getInt(TimeAlarm.NOTIFICATION_SOURCE, GameApp.NotificationSource.NOT_SET.code);
            final GameApp.NotificationSource source = GameApp.NotificationSource.fromCode(sourceCode);

            // Track notification delivered
            GameApp.NotificationData trackingData = new GameApp.NotificationData();
            // Delivery is tracked even when the game is running and no notification is built;
            // without a userId, each delivery reports a fresh random id.
            trackingData.notificationId = userId != null ? userId : UUID.randomUUID().toString();
            trackingData.title = title != null ? title : "";
            trackingData.message = message != null ? message : "";
            trackingData.channelId = channelId != null ? channelId : "";
            trackingData.chronosEventId = "";
            trackingData.actionId = "";
            trackingData.source = source.code;
            GameApp.trackNotificationDelivered(trackingData);

            // Show the notification here when the game is not running.
            if (GameApp.getInstance() == null || GameApp.getInstance().isStopped()) {
                // chronosId, uniqueId and deeplink are passed as null, so notifications shown from
                // here never carry a deeplink.
                createNotification(context, message, title, soundName, userId, imageUrl, channelId, channelName, channelDesc, iconResourceName, color, source.code, null, null, null, gameActivityClass, null);
            }

            // Runs whether or not a notification was shown, using the id extra, which is 0 when
            // absent.
            GameApp.cancelNotification(notificationIdentifier);
        }
    }

    public static boolean isAllowedPushDeeplink(final Context context, final Uri deeplinkUri) {
        if (deeplinkUri == null) {
            return false;
        }

        final String scheme = deeplinkUri.getScheme();
        if (scheme == null || scheme.isEmpty()) {
            return false;
        }

        final Resources resources = context.getResources();
        final int allowedSchemesId = resources.getIdentifier("push_deeplink_allowed_schemes", "string", context.getPackageName());
        if (allowedSchemesId == 0) {
            return false;
        }

        final String[] allowedSchemes = resources.getString(allowedSchemesId).split(",");
        for (String allowed : allowedSchemes) {
            if (scheme.equalsIgnoreCase(allowed.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the name in order: a string resource named app_name, then the manifest label
     * resource, then the non-localized label.
     */
    public static String getApplicationName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final Resources resources = context.getResources();
        int appNameId = resources.getIdentifier("app_name", "string", context.getPackageName());

        if (appNameId == 0) {
            appNameId = applicationInfo.labelRes;
        }
        if (appNameId == 0) {
            return applicationInfo.nonLocalizedLabel.toString();
        }

        return context.getString(appNameId);
    }
}
