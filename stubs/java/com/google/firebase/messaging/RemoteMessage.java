/*
 * Stand-in for Firebase Messaging's RemoteMessage (Firebase is not served): made from the extras
 * that a message arrives with. "from" is the sender, "gcm.notification.<field>" the notification
 * part, and every other string extra the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // This stub leaves out only "from" and the gcm.notification. keys, while Firebase also
            // keeps keys starting with google. or gcm., and collapse_key and message_type, out of
            // the data.
            if (value instanceof String && !key.equals("from") && !key.startsWith(NOTIFICATION)) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification(extras);
            }
        }
        return null;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return extras.getString(NOTIFICATION + "body");
        }

        public String getSound() {
            return extras.getString(NOTIFICATION + "sound");
        }

        public String getColor() {
            return extras.getString(NOTIFICATION + "color");
        }
    }
}
