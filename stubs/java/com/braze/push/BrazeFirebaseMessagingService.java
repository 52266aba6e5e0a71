/*
 * Stand-in for Braze's push handling (Braze's service can't be had here). A push is Braze's when
 * its data holds "_ab" = "true"; Braze then shows it, with the title "t" and the text "a".
 */
package com.braze.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class BrazeFirebaseMessagingService {
    public static final String CHANNEL_ID = "com_appboy_default_notification_channel";

    private BrazeFirebaseMessagingService() {
    }

    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"true".equals(data.get("_ab"))) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Braze", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(String.valueOf(data.get("a")).hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.get("t"))
                .setContentText(data.get("a"))
                .setAutoCancel(true)
                .build());
        return true;
    }
}
