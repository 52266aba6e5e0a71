package com.sellerex.titan;

/**
 * The game's side of Helpshift support: started with the app's Helpshift keys, it keeps the
 * number of unread support messages for the engine.
 */
public class HelpshiftTitan {
    public static volatile boolean started;
    public static volatile int notificationCount;

    public static synchronized void start(String apiKey, String domain, String appId, int flags) {
        started = true;
    }

    public static void requestNotificationCount() {
    }

    public static int getNotificationCount() {
        return notificationCount;
    }

    public static void onResume() {
        if (started) {
            requestNotificationCount();
        }
    }
}
